package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Restores the repositories of a backup zip. A repository whose name is taken is asked for a new
 * name, and left out when the question is cancelled.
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
        Map<String, String> names = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(chooser.getSelectedFile().toPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                String[] parts = entry.getName().split("/", 2);
                if (!names.containsKey(parts[0])) {
                    names.put(parts[0], !existing.contains(parts[0]) ? parts[0] : JOptionPane.showInputDialog(parent,
                            String.format(langBundle.getString("%s_exists_new_name"), parts[0]), parts[0] + " 2"));
                }
                String name = names.get(parts[0]);
                if (name == null || entry.isDirectory() || parts.length < 2) {
                    continue;
                }
                Path target = Paths.get(directory, name, parts[1]);
                Files.createDirectories(target.getParent());
                Files.copy(in, target);
            }
        } catch (IOException ex) {
            Logger.getLogger(RestoreDialog.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(parent, ex.getMessage(), title, JOptionPane.ERROR_MESSAGE);
        }
        model.reload();
    }
}
