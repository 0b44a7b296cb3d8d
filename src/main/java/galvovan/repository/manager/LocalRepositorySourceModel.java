/*
 * Models the local repository folders and notifies listeners about changes to them. The source
 * directory comes from ApplicationProfileManager and is created when asked for. collect walks its
 * sub folders in name order, treating a folder with the properties file as a repository and
 * descending into the other folders only for getAllRepositories. Creating or restoring a
 * repository calls reload, which fires "repositories" so that views read the disk again.
 * setShowFolders fires "showFolders" with the effective value, which also depends on the
 * foldersEnabled setting.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProfileManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.server.DatabaseUpdater;

/**
 * The local repositories on disk: every folder under the source directory that holds
 * repository.properties is a repository, any other folder is a folder. Fires "showFolders" when
 * the folder view is switched and "repositories" when the repositories should be read again.
 */
public class LocalRepositorySourceModel {

    /**
     * Listeners register by property name, so "repositories" and "showFolders" listeners are
     * notified separately.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final MTStore store;
    private boolean showFolders = true;

    public LocalRepositorySourceModel(MTStore store) {
        this.store = store;
    }

    public MTStore getStore() {
        return store;
    }

    public File getSourceDirectory() {
        File directory = new File(ApplicationProfileManager.instance().getLocalRepositoryPath());
        // mkdirs runs on every call, so callers can list the directory even before the first
        // repository exists.
        directory.mkdirs();
        return directory;
    }

    public boolean isFoldersEnabled() {
        return ApplicationProfileManager.instance().isFoldersEnabled();
    }

    public boolean isShowFolders() {
        // The effective value: the user's choice counts only while the foldersEnabled setting is
        // true.
        return showFolders && isFoldersEnabled();
    }

    public void setShowFolders(boolean show) {
        // Old and new are both effective values. With folders disabled both are false, and
        // PropertyChangeSupport sends no event for equal non-null values.
        boolean old = isShowFolders();
        showFolders = show;
        changes.firePropertyChange("showFolders", old, isShowFolders());
    }

    public static boolean isRepository(File directory) {
        // A folder counts as a repository only when its properties file is a regular file; a
        // directory with that name does not count.
        return new File(directory, MTLocalRepositoryConnection.PROPERTIES).isFile();
    }

    /**
     * The sub folders of a directory, sorted by name.
     */
    static List<File> listFolders(File directory) {
        // listFiles gives null when the directory cannot be read or is not a directory; an empty
        // list is returned in that case.
        File[] folders = directory.listFiles(File::isDirectory);
        if (folders == null) {
            return new ArrayList<>();
        }
        // File sorts by path, which for sibling folders means name order; whether case matters
        // follows the platform.
        Arrays.sort(folders);
        return Arrays.asList(folders);
    }

    public List<MTLocalRepositoryConnection> getAllRepositories() {
        List<MTLocalRepositoryConnection> repositories = new ArrayList<>();
        collect(getSourceDirectory(), repositories, true);
        return repositories;
    }

    public List<MTLocalRepositoryConnection> getRootRepositories() {
        List<MTLocalRepositoryConnection> repositories = new ArrayList<>();
        collect(getSourceDirectory(), repositories, false);
        return repositories;
    }

    /**
     * A repository folder is never descended into, so a repository inside another one is not
     * found. With deep false only the direct children of the directory are checked.
     */
    private void collect(File directory, List<MTLocalRepositoryConnection> repositories, boolean deep) {
        for (File folder : listFolders(directory)) {
            if (isRepository(folder)) {
                repositories.add(new MTLocalRepositoryConnection(folder));
            } else if (deep) {
                collect(folder, repositories, true);
            }
        }
    }

    /**
     * Creates a repository with the given name in the given folder.
     */
    public MTLocalRepositoryConnection createRepository(File folder, String name) throws MTAccessException {
        // reload runs only when create succeeds, because a thrown MTAccessException leaves the
        // method before it.
        MTLocalRepositoryConnection created = MTLocalRepositoryConnection.create(new File(folder, name));
        reload();
        return created;
    }

    /**
     * Creates the demo repository, named Demo or, when that is taken, Demo 2, Demo 3 and so on.
     */
    public void restoreDemoRepository() {
        File directory = new File(getSourceDirectory(), "Demo");
        // Tries Demo, then Demo 2, Demo 3 and so on until a name is free. Numbering starts at 2 so
        // that the first copy keeps the plain name.
        for (int i = 2; directory.exists(); i++) {
            directory = new File(getSourceDirectory(), "Demo " + i);
        }
        try {
            MTLocalRepositoryConnection demo = MTLocalRepositoryConnection.create(directory);
            // Runs the /sql/demo_h2.sql script on the new repository's database through
            // DbUpdateTask. Try-with-resources closes the JDBC connection afterwards.
            try (Connection conn = demo.getRepository().getDataSource().getConnection()) {
                new DatabaseUpdater.DbUpdateTask(DatabaseUpdater.VERSION, DatabaseUpdater.VERSION, "/sql/demo_h2.sql").run(conn);
            }
        } catch (MTAccessException | SQLException | IOException ex) {
            // Failures are only logged. reload still runs afterwards, so a repository created
            // before the failure still shows up.
            Logger.getLogger(LocalRepositorySourceModel.class.getName()).log(Level.SEVERE, "Could not restore the demo repository", ex);
        }
        reload();
    }

    /**
     * Tells the views to read the repositories from disk again.
     */
    public void reload() {
        // The old value is null, so the event always fires, even when the directory is the same as
        // before.
        changes.firePropertyChange("repositories", null, getSourceDirectory());
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(property, listener);
    }

    /**
     * A folder of repositories; the source directory itself is the root folder.
     */
    public static class Folder {

        private final File directory;
        private final boolean root;

        Folder(File directory, boolean root) {
            this.directory = directory;
            this.root = root;
        }

        public File getDirectory() {
            return directory;
        }

        public boolean isRoot() {
            return root;
        }

        @Override
        public String toString() {
            // The name alone, so a list or tree shows the folder's name rather than its path.
            return directory.getName();
        }
    }
}
