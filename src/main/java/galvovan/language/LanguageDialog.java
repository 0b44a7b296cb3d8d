/*
 * Shows the store's languages in a two-column table (the language and its default flag) and lets
 * the user create, edit, remove or make one the default. Loading runs in a SwingWorker whose
 * done() builds a fresh table model, selection model and listener and re-enables the actions. The
 * constructor must build the components, then the actions, then load, since each step uses what
 * the previous one made. The languages list field is shared by the table model and every handler,
 * and a selected table row is used directly as an index into it. Saves and removals run off the
 * event thread behind a progress dialog.
 */
package galvovan.language;

import galvovan.Application;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LanguageDialog extends UIDialog {

    /**
     * Loaded once when the class is initialised; every title, label and message in the dialog is
     * looked up by key here.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Null until the first load completes; its order is the table's row order, and removeLanguage
     * deletes entries from it directly.
     */
    private List<MTLanguage> languages;
    /**
     * Replaced on every reload; the listener and handlers read this field, so they always reach
     * the newest model.
     */
    private LanguageTableModel model;
    /**
     * Captured at construction; the worker in updateModel and createNewLanguage fetch the store
     * again instead of using this field.
     */
    private final MTStore store = ExtensionFramework.getStore();
    private Action createLanguageAction;

    private Action removeLanguageAction;

    private Action editLanguageAction;

    private JButton closeButton;

    private JScrollPane languageScrollPane;

    private JTable languageTable;

    private JToolBar tbRight;

    /**
     * Initializes the dialog
     */
    public LanguageDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // Must run before createActions, which casts tbRight, and that must run before
        // updateModel, which disables the actions.
        initComponents();
        createActions();

        setTitle(langBundle.getString("Languages"));

        // Until the asynchronous load finishes, the table shows the placeholder model set in
        // initComponents.
        updateModel();
    }

    /**
     * Updates the table model
     */
    private void updateModel() {
        // Everything is disabled while loading so no handler can read a null or stale languages
        // list; edit and remove stay disabled after the load until a row is selected.
        createLanguageAction.setEnabled(false);
        removeLanguageAction.setEnabled(false);
        editLanguageAction.setEnabled(false);
        languageTable.setEnabled(false);

        SwingWorker<List<MTLanguage>, Object> swingWorker = new SwingWorker<List<MTLanguage>, Object>() {

            @Override
            protected List<MTLanguage> doInBackground() throws Exception {
               // Runs off the event thread; the result reaches the dialog only through get() in
               // done().
               return ExtensionFramework.getStore().getCurrentLanguages();
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows a failed load as ExecutionException, caught below, in which
                    // case the table and all actions stay disabled.
                    languages = get();
                    createLanguageAction.setEnabled(true);
                    languageTable.setEnabled(true);

                    model = new LanguageTableModel();

                    languageTable.setModel(model);
                    // Column 1 holds the default-language checkbox and is capped at 150 pixels.
                    languageTable.getColumnModel().getColumn(1).setMaxWidth(150);
                    languageTable.getColumnModel().getColumn(1).setPreferredWidth(150);
                    // Applies to column 0, because getColumnClass reports MTLanguage there.
                    languageTable.setDefaultRenderer(MTLanguage.class, new LanguageTableCellRenderer());
                    // A new selection model on every reload drops the listener of the last one.
                    languageTable.setSelectionModel(new DefaultListSelectionModel());
                    languageTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    languageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                        @Override
                        public void valueChanged(ListSelectionEvent e) {
                            int index = languageTable.getSelectedRow();
                            // Remove needs at least two rows, so with a single language the button
                            // stays disabled even when that row is selected.
                            removeLanguageAction.setEnabled(model.getRowCount() > 1 && index != -1);
                            editLanguageAction.setEnabled(index != -1);
                        }
                    });
                    model.fireTableDataChanged();
                } catch (InterruptedException ex) {
                    Logger.getLogger(LanguageDialog.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ExecutionException ex) {
                    Logger.getLogger(LanguageDialog.class.getName()).log(Level.SEVERE, null, ex);
                }

            };

        };
        swingWorker.execute();
    }

    /**
     * Creates a new language
     */
    private void createNewLanguage() {
        // Creation is refused while the main frame's binder has unsaved changes.
        if (Application.getMainFrame().getBinder().hasUnsavedChanges()) {
            JOptionPane.showMessageDialog(this,
                    langBundle.getString("A_new_language_cannot_be_created_while_there_are_unsaved_changes"),
                    langBundle.getString("Unsaved_changes"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        CreateLanguageDialog dialog = new CreateLanguageDialog(this, true, this.languages);
        dialog.setLocationRelativeTo(Application.getMainFrame());

        int option = dialog.showDialog();

        if (option == JOptionPane.OK_OPTION) {
            String title = dialog.getLanguageName();
            MTLocale locale = dialog.getLanguageLocale();
            // The hyphenation dictionary is stored as null when the dialog's hyphenation option is
            // off.
            String hyphen = dialog.isHyphenated() ? dialog.getHyphenationDictionary() : null;
            final long copyFromID = dialog.getCopyFromLanguage().getID();
            final MTStore store = ExtensionFramework.getStore();
            final MTLanguage language = store.getCurrentRepository().createLanguage();
            language.setTitle(title);
            language.setLocale(locale);
            language.setHyphenationDictionary(hyphen);
            // The copy source is matched by ID against the store's current list, falling back to
            // the store's current language when no ID matches; with duplicate IDs the last match
            // wins.
            MTLanguage l = store.getCurrentLanguage();
            for (MTLanguage lang : store.getCurrentLanguages()) {
                if (lang.getID() == copyFromID)
                    l = lang;
            }
            final MTLanguage copyFrom = l;
            // The runnable handed to the progress dialog calls updateModel, reloading the list
            // from the store.
            final CreateLanguageProgress progress = new CreateLanguageProgress(this, true, new Runnable() {

                @Override
                public void run() {
                    updateModel();
                }
            });

            // The save runs on a plain thread, so any exception it throws is not reported back to
            // this dialog.
            new Thread() {
                @Override
                public void run() {
                    language.save(progress, copyFrom);
                }
            }.start();
        }
    }

    private void editLanguage() {
        // Safe as an index only because the edit action is enabled just when a row is selected and
        // rows follow the list order.
        final MTLanguage lang = languages.get(languageTable.getSelectedRow());
        CreateLanguageDialog dialog = new CreateLanguageDialog(this, true, this.languages);
        dialog.setLocationRelativeTo(Application.getMainFrame());

        int option = dialog.showDialogForEditing(lang);

        if (option == JOptionPane.OK_OPTION) {
            // The language object is changed in place only after OK; on cancel it is left
            // untouched.
            lang.setTitle(dialog.getLanguageName());
            lang.setLocale(dialog.getLanguageLocale());
            lang.setHyphenationDictionary(dialog.isHyphenated() ? dialog.getHyphenationDictionary() : null);

            final DefaultProgressBarMediator progressBar = new DefaultProgressBarMediator();

            ProgressBarDialog.createDialog(progressBar);

            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // The progress dialog is configured and shown from inside the worker thread.
                    progressBar.setDialogTitle(langBundle.getString("Edit_language"));
                    progressBar.setProgressText(langBundle.getString("Applying_changes..."));
                    progressBar.setIndeterminate(true);
                    progressBar.showDialog();
                    try {
                        lang.save();
                    } finally {
                        progressBar.hideDialog(true);
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // When the edited language is the store's current one, it is set as
                        // current again with the edited object.
                        if (lang.equals(store.getCurrentLanguage())) {
                            store.setCurrentLanguage(lang);
                        }
                        model.fireTableDataChanged();
                    } catch (Exception ex) {
                        // Any failure from the save is rethrown on the event thread wrapped in a
                        // RuntimeException.
                        throw new RuntimeException(ex);
                    }
                };

            } .execute();
        }
    }

    private void removeLanguage() {
        final MTLanguage lang = this.languages.get(this.languageTable.getSelectedRow());

        // Three refusals are checked in order: the current language, the default language, then
        // unsaved changes; each shows a message and returns.
        if (lang.equals(store.getCurrentLanguage())) {
            JOptionPane.showMessageDialog(this,
                    langBundle.getString("The_current_language_can_not_be_removed."),
                    langBundle.getString("Cannot_remove_language"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (lang.isDefaultLanguage()) {
            JOptionPane.showMessageDialog(this,
                    langBundle.getString("Cannot_remove_the_default_language"),
                    langBundle.getString("Cannot_remove_language"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (Application.getMainFrame().getBinder().hasUnsavedChanges()) {
            JOptionPane.showMessageDialog(this,
                    langBundle.getString("A_language_cannot_be_removed_while_there_are_unsaved_changes"),
                    langBundle.getString("Cannot_remove_language"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        int result = RemoveDialog.showDialog(this, langBundle.getString("Remove_language"),
                langBundle.getString("Remove_Language_Message") + " \"" + lang.getTitle() + "\"?", false);

        // Only a result of 1 from RemoveDialog proceeds; any other value leaves everything
        // unchanged.
        if (result == 1) {
            // All open pages are closed before the removal starts.
            Application.getMainFrame().getBinder().closeAllPages(false, null);
            
            final DefaultProgressBarMediator progressBar = new DefaultProgressBarMediator();

            ProgressBarDialog.createDialog(progressBar);

            new SwingWorker<Boolean, Void>() {

                @Override
                protected Boolean doInBackground() throws Exception {
                    try {
                        progressBar.setDialogTitle(langBundle.getString("Removing_language"));
                        progressBar.setProgressText(langBundle.getString("Removing_language_entries..."));
                        progressBar.setIndeterminate(true);
                        progressBar.showDialog();
                        // The boolean from remove decides in done() whether the local list is
                        // updated.
                        return lang.remove();
                    } finally {
                        progressBar.hideDialog(true);
                    }
                }

                @Override
                protected void done() {
                    try {
                        if (get()) {
                            // The entry is dropped from the local list rather than reloading from
                            // the store; when remove returned false the table stays as it was.
                            languages.remove(lang);
                            model.fireTableDataChanged();
                        }
                    } catch (InterruptedException ex) {
                        throw new RuntimeException(ex);

                    } catch (ExecutionException ex) {
                        throw new RuntimeException(ex);
                    }
                };

            } .execute();

        }
    }

    private void createActions() {
        // The cast needs tbRight to be the UIToolBar that initComponents creates.
        UIToolBar toolBar = (UIToolBar) tbRight;

        createLanguageAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/plus.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                createNewLanguage();
            }
        };
        createLanguageAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Create_new_language..."));
        // Starts disabled; updateModel enables create once the load succeeds, and the selection
        // listener handles edit and remove.
        createLanguageAction.setEnabled(false);
        toolBar.addTop(createLanguageAction);

        editLanguageAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/pencil.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                editLanguage();
            }
        };
        editLanguageAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Edit_language"));
        editLanguageAction.setEnabled(false);
        toolBar.addTop(editLanguageAction);

        removeLanguageAction = new AbstractAction("", new HiDpiIcon(URLS.createURL("icon:t24/delete.png"))) {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeLanguage();
            }
        };
        removeLanguageAction.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Remove_language"));
        removeLanguageAction.setEnabled(false);
        toolBar.addTop(removeLanguageAction);
    }

    private void initComponents() {

        languageScrollPane = new JScrollPane();
        languageTable = new JTable();
        closeButton = new JButton();
        tbRight = new UIToolBar(SwingConstants.VERTICAL);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // A four-by-four placeholder that only sizes the initial layout; updateModel's done()
        // replaces it with a LanguageTableModel.
        languageTable.setModel(new DefaultTableModel(
                new Object[][] { { null, null, null, null }, { null, null, null, null }, { null, null, null, null },
                { null, null, null, null }, },
                new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
        languageScrollPane.setViewportView(languageTable);

        closeButton.setText(langBundle.getString("Close"));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        tbRight.setFloatable(false);
        tbRight.setOrientation(SwingConstants.VERTICAL);
        tbRight.setRollover(true);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addComponent(languageScrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(tbRight, GroupLayout.PREFERRED_SIZE, 36,
                                                GroupLayout.PREFERRED_SIZE))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addGap(0, 386, Short.MAX_VALUE)
                                        .addComponent(closeButton)))
                        .addContainerGap()));
        // The table and toolbar share a row above the close button; the toolbar is 36 pixels wide.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                layout.createSequentialGroup().addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addComponent(tbRight, GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE)
                                .addComponent(languageScrollPane, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(closeButton)
                        .addContainerGap()));
        pack();
    }

    private void closeButtonActionPerformed(ActionEvent evt) {
        // With DISPOSE_ON_CLOSE set, the close button and the window's close box both dispose the
        // dialog.
        dispose();
    }

    /**
     * Rows come straight from the languages list; column 0 returns the language object and column
     * 1 its default flag as a Boolean, and only column 1 is editable.
     */
    private class LanguageTableModel extends AbstractTableModel  {

        @Override
        public int getRowCount() {
            // Needs languages to be non-null, which holds because done() assigns the list before
            // creating the model.
            return languages.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int aRow, int aColumn) {

            MTLanguage language = languages.get(aRow);

            if (aColumn == 0)
                return language;

            return language.isDefaultLanguage();
        }

        @Override
        public void setValueAt(Object aObject, int aRow, int aColumn) {
            final MTLanguage lang = languages.get(aRow);
            // Only a change from non-default to checked acts; unchecking the current default does
            // nothing, so the default can be moved to another language but never cleared.
            boolean def = (Boolean) aObject;
            if (!lang.isDefaultLanguage() && def) {
                // The wait cursor is restored as the first step of done(), so it is reset even
                // when get() throws.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                new SwingWorker<Void, Void>() {

                    @Override
                    protected Void doInBackground() throws Exception {
                        // The flag is set before saving, so the save writes the new default.
                        lang.setAsDefaultLanguage();
                        lang.save();
                        return null;
                    }

                    @Override
                    protected void done() {
                        try {
                            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            get();
                            // A full reload is needed because making one language default changes
                            // the flag shown on another row; the fire then applies to this model,
                            // which updateModel later replaces.
                            updateModel();
                            fireTableDataChanged();
                        } catch (ExecutionException | InterruptedException ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                } .execute();

            }
        };

        @Override
        public Class<?> getColumnClass(int aCol) {
            // Column 0 reports MTLanguage so the custom renderer draws it, and every other column
            // reports Boolean so it appears as a checkbox.
            if (aCol == 0)
                return MTLanguage.class;
            return Boolean.class;
        }

        @Override
        public boolean isCellEditable(int aRow, int aColumn) {
            // Only the default-language column is editable; edits reach setValueAt above.
            return aColumn == 1;
        }

        @Override
        public String getColumnName(int columnIndex) {
            // Column 0 is headed by the "Name" key and every other column by "Default_language".
            if (columnIndex == 0)
                return langBundle.getString("Name");
            return langBundle.getString("Default_language");
        }

    }
}
