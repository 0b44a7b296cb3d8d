/*
 * Restores repositories from a zip the user picks into the given directory. It first collects
 * every archive directory that holds a MTLocalRepositoryConnection.PROPERTIES file. Then, for each
 * one, it copies every file under that directory into directory/name. The name is the archive
 * path, unless that path is in existing or already on disk; then the user is asked for another
 * name, and cancelling skips that repository. An IOException stops the restore and is shown; once
 * a file is chosen, model.reload runs whether or not the restore succeeded.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

/**
 * Restores the repositories of a backup zip, each found by its repository.properties, in the folder
 * it was backed up from. A repository whose place is taken is asked for a new name, and left out
 * when the question is cancelled.
 */
public class RestoreDialog {

    public static void showRestoreDialog(Frame parent, LocalRepositorySourceModel model, String directory,
            List<String> existing) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        String title = langBundle.getString("galvovan.repository.viewer.menu.restore");
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileFilter(new FileNameExtensionFilter("zip", "zip"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try (ZipFile zip = new ZipFile(chooser.getSelectedFile())) {
            List<String> repositories = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // The leading "/" means the file must sit in a subdirectory, so an archive path
                // "team/alpha/" plus PROPERTIES gives "team/alpha".
                if (entry.getName().endsWith("/" + MTLocalRepositoryConnection.PROPERTIES)) {
                    repositories.add(entry.getName().substring(0, entry.getName().lastIndexOf('/')));
                }
            }
            for (String repository : repositories) {
                // On a clash the prompt suggests the old name plus " 2"; a cancelled prompt leaves
                // name null, so the copy loop below copies nothing.
                String name = !existing.contains(repository) && !new File(directory, repository).exists() ? repository
                        : JOptionPane.showInputDialog(parent,
                                String.format(langBundle.getString("%s_exists_new_name"), repository), repository + " 2");
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (name != null && !entry.isDirectory() && entry.getName().startsWith(repository + "/")) {
                        // Strips the repository prefix and its slash, so "team/alpha/data/x"
                        // restored as "beta" lands at directory/beta/data/x.
                        Path target = Paths.get(directory, name, entry.getName().substring(repository.length() + 1));
                        // Directory entries are skipped, so parent folders are made per file.
                        Files.createDirectories(target.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            // Without copy options, Files.copy throws if the target exists, and
                            // that IOException ends the whole restore.
                            Files.copy(in, target);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(RestoreDialog.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(parent, ex.getMessage(), title, JOptionPane.ERROR_MESSAGE);
        }
        // Runs after a failure too, so partly restored repositories appear.
        model.reload();
    }
}
