package se.pelrabex.mt.ui.dialog;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Base of the program's dialogs, owned by a frame or by another dialog.
 */
public class UIDialog extends JDialog {

    public UIDialog(Frame parent, boolean modal) {
        super(parent, modal);
    }

    public UIDialog(Dialog parent, boolean modal) {
        super(parent, modal);
    }
}
