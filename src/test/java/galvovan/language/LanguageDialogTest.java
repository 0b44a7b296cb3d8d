/*
 * Drives the running program's language dialog through creating, removing, editing and setting the
 * default language, and checks the store after each step. openRepository starts the GUI, closes
 * the repository manager and connects the store to the repository named Repo under the local
 * repository path. The single test then works on that repository's languages, which start as one
 * default language.
 */
package galvovan.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.Application;
import galvovan.ApplicationProfileManager;
import galvovan.Ui;
import galvovan.repository.manager.RepositoryManager;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

class LanguageDialogTest {

    @TempDir
    static Path home;

    private final MTStore store = ExtensionFramework.getStore();
    private LanguageDialog dialog;
    private JTable table;

    @BeforeAll
    static void openRepository() throws Exception {
        System.setProperty("user.home", home.toString());
        Application.runGUI();
        Ui.edt(Ui.window(RepositoryManager.class, manager -> true)::dispose);
        File repository = new File(ApplicationProfileManager.instance().getLocalRepositoryPath(), "Repo");
        ExtensionFramework.getStore().setDataSourceConnection(MTLocalRepositoryConnection.create(repository));
    }

    @Test
    void languagesAreCreatedEditedRemovedAndMadeDefault() throws Exception {
        // The first menu's second item opens the language dialog; invokeLater keeps the test
        // thread from waiting on the click.
        SwingUtilities.invokeLater(Application.getMainFrame().getJMenuBar().getMenu(0).getItem(1)::doClick);
        dialog = Ui.window(LanguageDialog.class, d -> true);
        table = Ui.find(dialog, JTable.class, t -> true);
        // Column 1 holds the default flag, so this waits until the single starting language is
        // loaded and marked default.
        Ui.waitFor(() -> table.getColumnCount() == 2 && table.getRowCount() == 1 && (Boolean) table.getValueAt(0, 1));

        create("Deutsch");
        select(1);
        click("Remove language");
        // Confirms the removal by picking the question's first option.
        Ui.answer(null, 0).join();
        Ui.waitFor(() -> table.getRowCount() == 1);
        assertEquals(1, store.getCurrentLanguages().size());

        create("Dansk");
        // Ticking the default column on the second row must clear it on the first, so only one
        // language stays default.
        Ui.edt(() -> table.setValueAt(true, 1, 1));
        Ui.waitFor(() -> !(Boolean) table.getValueAt(0, 1));
        assertTrue(store.getCurrentLanguages().get(1).isDefaultLanguage());
        assertFalse(store.getCurrentLanguages().get(0).isDefaultLanguage());

        select(1);
        click("Remove language");
        // Neither the new default nor the current language may be removed, so the count stays at
        // two.
        assertEquals("The default language cannot be removed.", Ui.answer(null, 0).join());
        select(0);
        click("Remove language");
        assertEquals("The current language cannot be removed.", Ui.answer(null, 0).join());
        assertEquals(2, store.getCurrentLanguages().size());

        click("Edit language");
        CreateLanguageDialog edit = Ui.window(CreateLanguageDialog.class, d -> true);
        confirm(edit, "Edited");
        Ui.waitFor(() -> "Edited".equals(store.getCurrentLanguages().get(0).getTitle()));

        // A title longer than the column fails the save, and its progress dialog closes all the same.
        CompletableFuture<Throwable> failed = new CompletableFuture<>();
        // The failed save surfaces as an uncaught exception on another thread, which this handler
        // captures.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> failed.complete(ex));
        select(0);
        click("Edit language");
        CreateLanguageDialog tooLong = Ui.window(CreateLanguageDialog.class, d -> true);
        confirm(tooLong, "x".repeat(256));
        // The store's MTAccessException is expected two causes deep in what was thrown.
        assertTrue(failed.get(20, TimeUnit.SECONDS).getCause().getCause() instanceof MTAccessException);
        Ui.waitFor(() -> Arrays.stream(Window.getWindows())
                .noneMatch(w -> w instanceof ProgressBarDialog && w.isShowing()));
    }

    private void create(String title) {
        click("Create new language...");
        CreateLanguageDialog create = Ui.window(CreateLanguageDialog.class, d -> true);
        confirm(create, title);
        // Each create happens while one language exists, so the new one becomes the second row and
        // the first stays default.
        Ui.waitFor(() -> table.getRowCount() == 2);
        List<MTLanguage> languages = store.getCurrentLanguages();
        assertEquals(title, languages.get(1).getTitle());
        assertTrue(languages.get(0).isDefaultLanguage());
    }

    private static void confirm(CreateLanguageDialog dialog, String title) {
        Ui.edt(() -> {
            Ui.find(dialog, JTextField.class, field -> true).setText(title);
            Ui.find(dialog, JButton.class, button -> "OK".equals(button.getText())).doClick();
        });
    }

    private void select(int row) {
        Ui.edt(() -> table.setRowSelectionInterval(row, row));
    }

    /**
     * Waits for the button, found by its tooltip, to be enabled. It is then clicked later on the
     * event thread, so a dialog it opens does not block the test.
     */
    private void click(String tip) {
        JButton button = Ui.find(dialog, JButton.class, b -> tip.equals(b.getToolTipText()));
        Ui.waitFor(button::isEnabled);
        SwingUtilities.invokeLater(button::doClick);
    }
}
