/*
 * Shows the local repositories as a Swing tree in a card panel and runs create, open, rename,
 * remove and folder actions on whatever the tree has selected. The model's "showFolders" and
 * "repositories" changes rebuild the tree. Each rebuild and each change of the tree's selection
 * makes a new Selection and fires "selection", so listeners see a selection that matches the
 * current tree. File actions run through perform, which logs any exception and shows its message.
 * The actions that change the disk then call model.reload. A create or open asked for while the
 * view is inactive is remembered and replayed by createOnActivate or openOnActivate.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.dialog.RemoveDialog;

/**
 * A tab of the repository manager: a tool bar over cards, the "tree" of repositories and the views
 * a subclass adds. A change of the tree's selection fires "selection" with the new Selection.
 */
abstract class RepositorySourceView extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final LocalRepositorySourceModel model;
    private final RepositoryActions actions;
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JTree tree = new JTree(new DefaultTreeModel(null));
    /**
     * Starts empty, so getSelection and the actions have a Selection to work on before the tree is
     * first built.
     */
    private Selection selection = new Selection(Collections.emptyList());
    /**
     * The "tree" card is added first in activate, so CardLayout shows it until setCurrentView
     * picks another name.
     */
    private String currentView = "tree";
    /**
     * Set by activate and cleared by dispose; createRepository and openRepository act only while
     * it is true.
     */
    private boolean active;
    /**
     * Set when a create is asked for before activation, and cleared when createOnActivate replays
     * it.
     */
    private boolean createPending;
    /**
     * Set when an open is asked for before activation, and cleared when openOnActivate replays it.
     */
    private boolean openPending;

    RepositorySourceView(LocalRepositorySourceModel model, RepositoryActions actions) {
        super(new BorderLayout());
        this.model = model;
        this.actions = actions;
        // Both changes alter what the tree must show, so each one discards the tree model and
        // rebuilds it whole.
        model.addPropertyChangeListener("showFolders", e -> rebuildTree());
        model.addPropertyChangeListener("repositories", e -> rebuildTree());
        tree.addTreeSelectionListener(e -> select());
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Opens on a left double click only when exactly one repository and no folder is
                // selected.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && selection.isSingleRepository()) {
                    openRepository();
                }
            }
        });
        // WHEN_IN_FOCUSED_WINDOW makes ctrl shift D work anywhere in this window, not only while
        // the panel has focus.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl shift D"), "debugSQL");
        getActionMap().put("debugSQL", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                debugSQL();
            }
        });
    }

    abstract boolean isTemplatesEnabled();

    abstract boolean canCreateTemplate();

    abstract String getTitle();

    /**
     * Returns the extra cards with their names; activate adds them after the "tree" card, so
     * setCurrentView can show them by those names.
     */
    abstract Map<JComponent, String> createViews();

    /**
     * Called after a right click has selected the clicked row, so the menu is built for the
     * updated selection.
     */
    abstract JPopupMenu getPopupMenu(Selection selection);

    abstract void backupRepositories();

    abstract void restoreDemoRepository();

    abstract void restoreRepositories();

    abstract void debugSQL();

    public LocalRepositorySourceModel getModel() {
        return model;
    }

    RepositoryActions getActions() {
        return actions;
    }

    Selection getSelection() {
        return selection;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Lays out the tool bar and the views and reads the repositories.
     */
    void activate() {
        // The panel is empty only before the first activate, so the tool bar and cards are added
        // once even if the view is activated again after dispose.
        if (getComponentCount() == 0) {
            add(createToolBar(), BorderLayout.NORTH);
            cardPanel.add(new JScrollPane(tree), "tree");
            createViews().forEach((view, name) -> cardPanel.add(view, name));
            add(cardPanel, BorderLayout.CENTER);
            revalidate();
        }
        active = true;
        // The rebuild also makes a new Selection and fires "selection", so listeners are brought
        // up to date on every activation.
        rebuildTree();
    }

    void dispose() {
        // Only clears the flag; the components and listeners stay, and a later activate reuses
        // them.
        active = false;
    }

    /**
     * activate places whatever this returns at the top of the panel; subclasses can override it.
     */
    UIToolBar createToolBar() {
        return new UIToolBar();
    }

    String getCurrentView() {
        return currentView;
    }

    void setCurrentView(String view) {
        currentView = view;
        cards.show(cardPanel, view);
    }

    Frame getParentFrame() {
        return (Frame) SwingUtilities.getWindowAncestor(this);
    }

    void createOnActivate() {
        if (createPending) {
            createPending = false;
            // The flag is cleared before the call, so a pending create runs at most once.
            createRepository();
        }
    }

    void openOnActivate() {
        if (openPending) {
            openPending = false;
            openRepository();
        }
    }

    void createRepository() {
        if (!active) {
            createPending = true;
            return;
        }
        // askName returns null on cancel or blank input, and then nothing is created.
        String name = askName("galvovan.repository.viewer.menu.new", "");
        if (name != null) {
            perform(() -> model.createRepository(targetFolder(), name));
        }
    }

    void createFolder() {
        String name = askName("galvovan.repository.viewer.menu.newFolder", "");
        if (name != null) {
            perform(() -> {
                File folder = new File(targetFolder(), name);
                // mkdir returns false if the folder exists or cannot be made; the exception's
                // message is then shown by perform and reload is skipped.
                if (!folder.mkdir()) {
                    throw new IllegalArgumentException(String.format(langBundle.getString("Could_not_create_%s"), folder));
                }
                model.reload();
            });
        }
    }

    /**
     * Opens the selected repository in the store, so the main window shows it, and closes the
     * manager.
     */
    void openRepository() {
        if (!active) {
            openPending = true;
            return;
        }
        // The connection is read before perform, so only the store switch and the window close are
        // covered by its error handling.
        if (selection.isSingleRepository()) {
            MTLocalRepositoryConnection connection = selection.getRepositories().get(0).getConnection();
            perform(() -> {
                model.getStore().setDataSourceConnection(connection);
                // Runs only after the store accepted the connection; if setDataSourceConnection
                // throws, the manager window stays open.
                SwingUtilities.getWindowAncestor(this).dispose();
            });
        }
    }

    void renameRepository() {
        // Takes the first selected repository, so at least one must be selected or get(0) throws.
        rename("galvovan.repository.viewer.menu.rename", selection.getRepositories().get(0).getConnection().getDirectory());
    }

    void renameFolder() {
        rename("galvovan.repository.viewer.menu.renameFolder", selection.getFolders().get(0).getFolder().getDirectory());
    }

    void removeRepositories() {
        List<File> directories = new ArrayList<>();
        // Collects every selected repository, so a single confirmation covers them all.
        for (Node node : selection.getRepositories()) {
            directories.add(node.getConnection().getDirectory());
        }
        remove("galvovan.repository.viewer.menu.remove", directories);
    }

    void removeFolder() {
        remove("galvovan.repository.viewer.menu.removeFolder",
                Collections.singletonList(selection.getFolders().get(0).getFolder().getDirectory()));
    }

    /**
     * No view of this program has templates (see isTemplatesEnabled), so there is none to convert.
     */
    void setTemplate(boolean template) {
    }

    /**
     * No view of this program has a dashboard, so the repositories are read again instead.
     */
    void reloadDashboard() {
        reload();
    }

    void reload() {
        model.reload();
    }

    void editWorkspaces() {
        // Uses the first selected repository; the caller must make sure one is selected.
        MTRepository repository = selection.getRepositories().get(0).getRepository();
        WorkspacesDialog dialog = new WorkspacesDialog(getParentFrame(), repository);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    void toggleFolderView() {
        // Inverts the model's flag; the constructor's "showFolders" listener rebuilds the tree
        // when the model reports the change.
        model.setShowFolders(!model.isShowFolders());
    }

    private File targetFolder() {
        // A single selected folder receives new items; any other selection, such as a repository
        // or several nodes, falls back to the source root.
        return selection.isSingleFolder() ? selection.getFolders().get(0).getFolder().getDirectory()
                : model.getSourceDirectory();
    }

    private String askName(String titleKey, String current) {
        Object name = JOptionPane.showInputDialog(this, langBundle.getString("Name"), langBundle.getString(titleKey),
                JOptionPane.QUESTION_MESSAGE, null, null, current);
        // Returns the trimmed text, or null for cancel or blank input; for example "  Sales "
        // gives "Sales" and "   " gives null.
        return name == null || name.toString().trim().isEmpty() ? null : name.toString().trim();
    }

    private void rename(String titleKey, File directory) {
        String name = askName(titleKey, directory.getName());
        if (name != null) {
            perform(() -> {
                File renamed = new File(directory.getParentFile(), name);
                // An existing target is refused before renameTo is tried; the renamed directory
                // keeps its old parent.
                if (renamed.exists() || !directory.renameTo(renamed)) {
                    throw new IllegalArgumentException(String.format(langBundle.getString("Could_not_rename_%s"), directory));
                }
                model.reload();
            });
        }
    }

    private void remove(String titleKey, List<File> directories) {
        List<String> names = new ArrayList<>();
        directories.forEach(directory -> names.add(directory.getName()));
        // The message names every directory, for example "Alpha, Beta" for two repositories.
        String message = String.format(langBundle.getString("Remove_%s?"), String.join(", ", names));
        if (RemoveDialog.showDialog(this, langBundle.getString(titleKey), message, false) == 1) {
            perform(() -> {
                for (File directory : directories) {
                    // Deletes in list order; if deltree throws, the rest are left and reload is
                    // skipped.
                    FileUtil.deltree(directory);
                }
                model.reload();
            });
        }
    }

    private void perform(Task task) {
        try {
            task.run();
        } catch (Exception ex) {
            // Any exception is logged at SEVERE and its message is shown under the view's title;
            // the caller simply carries on.
            Logger.getLogger(RepositorySourceView.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void popup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            // Right clicking an unselected row selects it first, which fires select, so the menu
            // matches the clicked node. Right clicking inside a multi-selection keeps the
            // selection. Right clicking empty space uses the current selection.
            if (path != null && !tree.isPathSelected(path)) {
                tree.setSelectionPath(path);
            }
            getPopupMenu(selection).show(tree, e.getX(), e.getY());
        }
    }

    private void select() {
        List<Node> nodes = new ArrayList<>();
        TreePath[] paths = tree.getSelectionPaths();
        // getSelectionPaths returns null when nothing is selected, which gives an empty Selection.
        if (paths != null) {
            for (TreePath path : paths) {
                nodes.add((Node) path.getLastPathComponent());
            }
        }
        Selection old = selection;
        selection = new Selection(nodes);
        // Selection does not override equals and each call makes a new object, so the event is
        // fired on every call.
        firePropertyChange("selection", old, selection);
    }

    /**
     * Reads the repositories into the tree: the folders with their repositories, or, with folders
     * hidden, a flat list of every repository.
     */
    private void rebuildTree() {
        File directory = model.getSourceDirectory();
        // The root is a Folder for the source directory, flagged true; it is shown only in folder
        // mode, so in flat mode the repositories appear as top-level rows.
        Node root = new Node(new LocalRepositorySourceModel.Folder(directory, true));
        if (model.isShowFolders()) {
            addFolder(root, directory);
        } else {
            model.getAllRepositories().forEach(connection -> root.add(new Node(connection)));
        }
        tree.setModel(new DefaultTreeModel(root));
        tree.setRootVisible(model.isShowFolders());
        // Expanding a row adds rows below it, so getRowCount is read again each pass and every
        // folder ends up open.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        // The old paths belong to the old model, so select rebuilds the Selection against the new
        // tree.
        select();
    }

    private void addFolder(Node parent, File directory) {
        // Depth first: a repository folder becomes a leaf with a new connection and is not
        // searched inside, and any other folder becomes a Folder node and is searched in turn.
        for (File folder : LocalRepositorySourceModel.listFolders(directory)) {
            if (LocalRepositorySourceModel.isRepository(folder)) {
                parent.add(new Node(new MTLocalRepositoryConnection(folder)));
            } else {
                Node child = new Node(new LocalRepositorySourceModel.Folder(folder, false));
                parent.add(child);
                addFolder(child, folder);
            }
        }
    }

    private interface Task {
        /**
         * Lets perform take bodies that throw checked exceptions.
         */
        void run() throws Exception;
    }

    /**
     * A node of the tree: a folder or a repository.
     */
    static class Node extends DefaultMutableTreeNode {

        Node(Object folderOrRepository) {
            super(folderOrRepository);
        }

        boolean isFolder() {
            // Any user object that is not a Folder is treated as a repository; getFolder and
            // getConnection cast and throw ClassCastException on the wrong kind.
            return getUserObject() instanceof LocalRepositorySourceModel.Folder;
        }

        LocalRepositorySourceModel.Folder getFolder() {
            return (LocalRepositorySourceModel.Folder) getUserObject();
        }

        MTLocalRepositoryConnection getConnection() {
            return (MTLocalRepositoryConnection) getUserObject();
        }

        MTRepository getRepository() {
            return getConnection().getRepository();
        }
    }

    /**
     * The selected folders and repositories.
     */
    static class Selection {

        private final List<Node> folders = new ArrayList<>();
        private final List<Node> repositories = new ArrayList<>();

        Selection(List<Node> nodes) {
            // Sorts nodes into the two lists in selection order; the root Folder node counts as a
            // folder.
            for (Node node : nodes) {
                (node.isFolder() ? folders : repositories).add(node);
            }
        }

        boolean isEmpty() {
            return folders.isEmpty() && repositories.isEmpty();
        }

        boolean isSingleFolder() {
            return folders.size() == 1 && repositories.isEmpty();
        }

        boolean isSingleRepository() {
            return repositories.size() == 1 && folders.isEmpty();
        }

        boolean isRepositories() {
            // True for one or more repositories with no folder, for example two repositories, but
            // not for a repository plus a folder.
            return !repositories.isEmpty() && folders.isEmpty();
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        List<Node> getFolders() {
            return folders;
        }

        List<Node> getRepositories() {
            return repositories;
        }
    }
}
