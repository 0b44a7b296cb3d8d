package galvovan.util.progressbar;

import javax.swing.SwingUtilities;

/**
 * Lets a worker thread drive a progress dialog: what it sets here is passed on to the dialog that
 * {@link ProgressBarDialog#createDialog} made for this mediator.
 */
public class DefaultProgressBarMediator {

    private ProgressBarDialog dialog;

    void setDialog(ProgressBarDialog dialog) {
        this.dialog = dialog;
    }

    public void setDialogTitle(String title) {
        SwingUtilities.invokeLater(() -> dialog.setTitle(title));
    }

    public void setProgressText(String text) {
        SwingUtilities.invokeLater(() -> dialog.setText(text));
    }

    public void setIndeterminate(boolean indeterminate) {
        SwingUtilities.invokeLater(() -> dialog.setIndeterminate(indeterminate));
    }

    public void showDialog() {
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
    }

    /**
     * @param dispose whether the dialog is disposed, rather than only hidden
     */
    public void hideDialog(boolean dispose) {
        SwingUtilities.invokeLater(() -> {
            dialog.setVisible(false);
            if (dispose) {
                dialog.dispose();
            }
        });
    }
}
