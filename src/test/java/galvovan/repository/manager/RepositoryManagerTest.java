/*
 * Exercises the repository manager window through its actions: repositories and folders are
 * created, renamed, removed and opened, folders hidden, workspaces edited, a debug SQL query run,
 * and repositories backed up and restored. The extension framework starts once under its own
 * temporary home. Each test opens a new manager with user.home set to a fresh folder, so every
 * test starts from an empty tree. act fires an action and answers the question or file chooser it
 * brings up; select waits for a tree row by name.
 */
package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.Ui;
import galvovan.repository.manager.RepositoryActions.ActionID;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

class RepositoryManagerTest {

    @TempDir
    static Path frameworkHome;

    @TempDir
    Path home;

    private RepositoryManager manager;
    private LocalRepositorySourceView view;
    private JTree tree;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", frameworkHome.toString());
        ExtensionFramework.start();
    }

    @BeforeEach
    void open() {
        // Set before the manager is built, so its repositories come from this test's folder.
        System.setProperty("user.home", home.toString());
        Ui.edt(() -> {
            manager = new RepositoryManager();
            manager.setVisible(true);
        });
        view = (LocalRepositorySourceView) manager.getCurrentView();
        // The current view is a LocalRepositorySourceView, and the tests wait until it is active
        // before touching its tree.
        Ui.waitFor(view::isActive);
        tree = Ui.find(view, JTree.class, t -> true);
    }

    @AfterEach
    void close() {
        Ui.edt(manager::dispose);
    }

    @Test
    void repositoriesAreCreatedRenamedRemovedAndOpened() {
        act(ActionID.NEW_REPOSITORY, "A");
        act(ActionID.NEW_FOLDER, "F");
        select("F");
        // B goes into the selected folder F, so only A is a root repository, while both are among
        // all repositories.
        act(ActionID.NEW_REPOSITORY, "B");
        assertEquals(Arrays.asList("A", "B"), names(view.getModel().getAllRepositories()));
        assertEquals(Arrays.asList("A"), names(view.getModel().getRootRepositories()));

        select("A");
        act(ActionID.RENAME_REPOSITORY, "A2");
        select("A2");
        act(ActionID.REMOVE_REPOSITORIES, null);
        assertEquals(Arrays.asList("B"), names(view.getModel().getAllRepositories()));

        select("B");
        act(ActionID.OPEN_REPOSITORY, null);
        // Opening closes the manager and connects the store to B.
        Ui.waitFor(() -> !manager.isDisplayable());
        assertEquals("B", ExtensionFramework.getStore().getConnection().getName());
    }

    @Test
    void foldersFollowTheRulesOfUpdateActionsAndCanBeHidden() {
        act(ActionID.NEW_FOLDER, "G");
        // repositories is the tree's root node, on which folder rename and remove are disabled.
        select("repositories");
        assertTrue(enabled(ActionID.NEW_FOLDER));
        assertFalse(enabled(ActionID.RENAME_FOLDER));
        assertFalse(enabled(ActionID.REMOVE_FOLDER));
        select("G");
        act(ActionID.NEW_REPOSITORY, "In G");
        select("G");
        act(ActionID.RENAME_FOLDER, "H");
        // The rename moves the folder on disk together with the repository inside it.
        assertTrue(new File(view.getModel().getSourceDirectory(), "H/In G/repository.properties").isFile());

        // Hiding folders hides the root and lists the repository at row 0, and no folder can be
        // created while they are hidden.
        act(ActionID.TOGGLE_FOLDERS, null);
        Ui.waitFor(() -> !tree.isRootVisible());
        assertEquals("In G", tree.getPathForRow(0).getLastPathComponent().toString());
        assertFalse(enabled(ActionID.NEW_FOLDER));
        act(ActionID.TOGGLE_FOLDERS, null);
        Ui.waitFor(tree::isRootVisible);

        select("H");
        act(ActionID.REMOVE_FOLDER, null);
        assertFalse(new File(view.getModel().getSourceDirectory(), "H").exists());
    }

    @Test
    void workspacesAreListedAddedAndRemoved() throws Exception {
        MTRepository repository = view.getModel().createRepository(view.getModel().getSourceDirectory(), "W").getRepository();
        // An empty event-thread call runs after events already queued, so the tree shows the
        // repository created off that thread before it is selected.
        Ui.edt(() -> { });
        select("W");
        act(ActionID.WORKSPACES, null);
        JDialog dialog = Ui.window(WorkspacesDialog.class, d -> true);
        SwingUtilities.invokeLater(Ui.find(dialog, JButton.class, b -> "Add...".equals(b.getText()))::doClick);
        // Types the workspace name into the Add question and confirms it.
        Ui.answer("Review", 0).join();
        JList<?> list = Ui.find(dialog, JList.class, l -> true);
        Ui.waitFor(() -> list.getModel().getSize() == 1);
        assertEquals(Arrays.asList("Review"), repository.getWorkspaces());
        // Selecting and removing in one event-thread call lets the next assertion see the removal
        // without waiting.
        Ui.edt(() -> {
            list.setSelectedIndex(0);
            Ui.find(dialog, JButton.class, b -> "Remove".equals(b.getText())).doClick();
        });
        assertTrue(repository.getWorkspaces().isEmpty());
        Ui.edt(dialog::dispose);
    }

    @Test
    void debugSqlShowsTheRowsOfAQuery() throws Exception {
        view.getModel().createRepository(view.getModel().getSourceDirectory(), "S");
        Ui.edt(() -> { });
        select("S");
        // The debug SQL action is reached through the view's action map, not the action list that
        // act uses.
        SwingUtilities.invokeLater(() -> view.getActionMap().get("debugSQL").actionPerformed(null));
        JDialog dialog = Ui.window(JDialog.class, d -> Ui.find(d, JTextArea.class, a -> true) != null);
        Ui.edt(() -> {
            Ui.find(dialog, JTextArea.class, a -> true).setText("select TITLE, IS_DEFAULT from LANGUAGES");
            Ui.find(dialog, JButton.class, b -> "Run".equals(b.getText())).doClick();
        });
        JTable rows = Ui.find(dialog, JTable.class, t -> true);
        assertEquals(1, rows.getRowCount());
        // Column 1 is IS_DEFAULT, true for the one language of a new repository.
        assertEquals(true, rows.getValueAt(0, 1));
        Ui.edt(dialog::dispose);
    }

    @Test
    void backupIsRestoredUnderANewNameWhereOneExists() throws Exception {
        LocalRepositorySourceModel model = view.getModel();
        File zip = new File(home.toFile(), "backup.zip");
        model.createRepository(model.getSourceDirectory(), "R1");
        model.createRepository(model.getSourceDirectory(), "R2");
        File folder = new File(model.getSourceDirectory(), "F");
        folder.mkdir();
        model.createRepository(folder, "G");
        act(ActionID.BACKUP_REPOSITORIES, null, zip);
        // Waits for the message shown after the backup, so the zip is complete before it is read.
        Ui.window(JDialog.class, d -> Ui.find(d, JOptionPane.class, p -> true) != null);
        try (ZipFile written = new ZipFile(zip)) {
            assertTrue(written.getEntry("F/G/" + MTLocalRepositoryConnection.PROPERTIES) != null);
        }
        Ui.answer(null, 0).join();
        // With R2 deleted, restore puts R2 back under its own name. R1 and F/G already exist, so
        // each asks for a new name, F/G first.
        se.pelrabex.mt.tools.file.FileUtil.deltree(new File(model.getSourceDirectory(), "R2"));

        act(ActionID.RESTORE_REPOSITORIES, null, zip);
        Ui.answer("F/G copy", 0).join();
        Ui.answer("R1 copy", 0).join();
        // getAllRepositories also lists repositories inside folders, here G and G copy.
        Ui.waitFor(() -> names(model.getAllRepositories()).equals(Arrays.asList("G", "G copy", "R1", "R1 copy", "R2")));
        ExtensionFramework.getStore().setDataSourceConnection(new MTLocalRepositoryConnection(
                new File(model.getSourceDirectory(), "R1 copy")));
        // The restored copy has the single language of a new repository.
        assertEquals(1, ExtensionFramework.getStore().getCurrentLanguages().size());

        act(ActionID.RESTORE_DEMO_REPOSITORY, null);
        Ui.waitFor(() -> names(model.getRootRepositories()).contains("Demo"));
        ExtensionFramework.getStore().setDataSourceConnection(new MTLocalRepositoryConnection(
                new File(model.getSourceDirectory(), "Demo")));
        // The demo repository is expected to hold two languages.
        assertEquals(2, ExtensionFramework.getStore().getCurrentLanguages().size());
    }

    private boolean enabled(ActionID id) {
        return view.getActions().getAction(id).isEnabled();
    }

    /**
     * Fires the action, answering the question it asks with input or the chooser it opens with file.
     */
    private void act(ActionID id, String input, File... file) {
        // Fails at once, naming the action, when it is disabled.
        assertTrue(enabled(id), id.toString());
        // Fired later on the event thread, so a question or chooser it opens does not block the
        // test thread.
        SwingUtilities.invokeLater(() -> view.getActions().getAction(id).actionPerformed(null));
        if (file.length > 0) {
            Ui.choose(file[0]).join();
        } else if (id != ActionID.OPEN_REPOSITORY && id != ActionID.TOGGLE_FOLDERS && id != ActionID.WORKSPACES
                && id != ActionID.RESTORE_DEMO_REPOSITORY) {
            // Every other action that is given no file asks one question, answered with input by
            // picking the first option.
            Ui.answer(input, 0).join();
        }
        // Waits until the events caused by the action have been handled.
        Ui.edt(() -> { });
    }

    private void select(String name) {
        // Retries until a row with that name shows, because the tree may still be updating.
        Ui.waitFor(() -> {
            for (int row = 0; row < tree.getRowCount(); row++) {
                if (tree.getPathForRow(row).getLastPathComponent().toString().equals(name)) {
                    tree.setSelectionRow(row);
                    return true;
                }
            }
            return false;
        });
    }

    private static List<String> names(List<MTLocalRepositoryConnection> repositories) {
        List<String> names = new ArrayList<>();
        repositories.forEach(repository -> names.add(repository.getName()));
        return names;
    }
}
