/*
 * Acts as the ProgressCallback for saving a new language and mirrors each report in a small
 * dialog. Every callback that changes the dialog posts its change through
 * SwingUtilities.invokeLater, so reports from a worker thread reach the components on the event
 * thread, in the order they were made. finished disposes the dialog and then runs whenFinished.
 * aborted and exception dispose it without running whenFinished, and exception also logs and shows
 * the message.
 */
package galvovan.language;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Shows the progress of saving a new language. Any thread may report; the dialog is changed on
 * the event thread, and when the save finishes it closes and runs the given Runnable there.
 */
public class CreateLanguageProgress extends UIDialog implements ProgressCallback {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final JLabel stepLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final Runnable whenFinished;
    /**
     * Written by startProgress on the calling thread and read by the code that startStep posts, so
     * it must be set before the steps it labels.
     */
    private int steps;

    public CreateLanguageProgress(Dialog parent, boolean modal, Runnable whenFinished) {
        super(parent, modal);
        this.whenFinished = whenFinished;
        setTitle(langBundle.getString("Create_new_language..."));
        // The user cannot close the dialog; only finished, aborted or exception dispose it.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        stepLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(stepLabel, BorderLayout.NORTH);
        add(progressBar, BorderLayout.CENTER);
        setSize(360, 100);
        setLocationRelativeTo(parent);
    }

    @Override
    public void startProgress(int steps) {
        this.steps = steps;
        SwingUtilities.invokeLater(() -> setVisible(true));
    }

    @Override
    public void startStep(int step, String description, boolean indeterminate) {
        SwingUtilities.invokeLater(() -> {
            // Steps are counted from zero, so step 0 of 3 shows as "description (1/3)".
            stepLabel.setText(description + " (" + (step + 1) + "/" + steps + ")");
            progressBar.setIndeterminate(indeterminate);
        });
    }

    @Override
    public void stepProgress(int percent) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
    }

    @Override
    public void stepDescription(String description) {
        SwingUtilities.invokeLater(() -> stepLabel.setText(description));
    }

    @Override
    public void finished() {
        SwingUtilities.invokeLater(() -> {
            dispose();
            whenFinished.run();
        });
    }

    @Override
    public boolean isUserAborting() {
        // Always false, because the dialog offers no way to cancel.
        return false;
    }

    @Override
    public void aborted() {
        SwingUtilities.invokeLater(this::dispose);
    }

    @Override
    public void exception(Exception ex) {
        // Logged at once on the reporting thread. The message dialog follows on the event thread,
        // after this dialog is gone.
        Logger.getLogger(CreateLanguageProgress.class.getName()).log(Level.SEVERE, null, ex);
        SwingUtilities.invokeLater(() -> {
            dispose();
            JOptionPane.showMessageDialog(getOwner(), ex.getMessage(), langBundle.getString("Create_new_language..."),
                    JOptionPane.ERROR_MESSAGE);
        });
    }

    @Override
    public void logWarning(String msg) {
        Logger.getLogger(CreateLanguageProgress.class.getName()).warning(msg);
    }
}
