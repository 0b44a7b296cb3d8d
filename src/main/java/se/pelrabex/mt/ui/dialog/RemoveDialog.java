package se.pelrabex.mt.ui.dialog;

import galvovan.language.Babel;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Asks the user to confirm a removal.
 */
public class RemoveDialog {

    /**
     * @param removeIsDefault whether the Remove button, rather than Cancel, has the initial focus
     * @return 1 when the user chose to remove, 0 otherwise
     */
    public static int showDialog(Component parent, String title, String message, boolean removeIsDefault) {
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        Object[] options = { bundle.getString("Remove"), bundle.getString("Cancel") };
        int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE, null, options, options[removeIsDefault ? 0 : 1]);
        return choice == 0 ? 1 : 0;
    }
}
