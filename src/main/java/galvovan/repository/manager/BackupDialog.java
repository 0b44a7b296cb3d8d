/*
 * Lets the user pick a zip file and writes every regular file of the given repositories into it.
 * showBackupDialog asks for the file with a save dialog, adds .zip when it is missing, walks each
 * repository's directory and stores each file under its path relative to the local repository
 * folder. An I/O error is logged and shown and ends the backup; on success the dialog reports the
 * file it wrote.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProfileManager;
import galvovan.language.Babel;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

/**
 * Backs up repositories into one zip file, each entry's path relative to the local repository
 * folder.
 */
public class BackupDialog {

    public static void showBackupDialog(Frame parent, List<MTLocalRepositoryConnection> repositories) {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        String title = langBundle.getString("galvovan.repository.viewer.menu.backup");
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileFilter(new FileNameExtensionFilter("zip", "zip"));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File zip = chooser.getSelectedFile();
        // The check ignores case, so backup.ZIP is kept as it is, while backup becomes backup.zip.
        if (!zip.getName().toLowerCase().endsWith(".zip")) {
            zip = new File(zip.getPath() + ".zip");
        }
        Path base = Paths.get(ApplicationProfileManager.instance().getLocalRepositoryPath());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (MTLocalRepositoryConnection repository : repositories) {
                List<Path> files;
                // The paths are collected into a list first, so the walk's stream is closed before
                // any zip entry is written.
                try (Stream<Path> stream = Files.walk(repository.getDirectory().toPath())) {
                    files = stream.filter(Files::isRegularFile).collect(Collectors.toList());
                }
                for (Path file : files) {
                    // Relativizing keeps the folder nesting, so <local repository
                    // folder>/Team/Demo/a/b.txt becomes Team/Demo/a/b.txt. Zip entry names use '/'
                    // whatever the platform's separator.
                    out.putNextEntry(new ZipEntry(base.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(BackupDialog.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(parent, ex.getMessage(), title, JOptionPane.ERROR_MESSAGE);
            // The early return skips the success message.
            return;
        }
        JOptionPane.showMessageDialog(parent, String.format(langBundle.getString("Backup_written_to_%s"), zip), title,
                JOptionPane.INFORMATION_MESSAGE);
    }
}
