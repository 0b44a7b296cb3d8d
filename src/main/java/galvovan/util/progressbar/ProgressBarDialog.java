/*
 * A non-modal dialog with no owner, holding a text line and a progress bar. It is made through
 * createDialog, which links it to a DefaultProgressBarMediator that then changes it from other
 * threads through invokeLater.
 */
package galvovan.util.progressbar;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * A small window with a text and a progress bar, changed only on the event thread.
 */
public class ProgressBarDialog extends UIDialog {

    /**
     * A single space keeps the label's height before any text is set.
     */
    private final JLabel textLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();

    private ProgressBarDialog() {
        super((Frame) null, false);
        // The close button does nothing, so the window stays open until code hides it, for example
        // the mediator's hideDialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        textLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        add(textLabel, BorderLayout.NORTH);
        add(progressBar, BorderLayout.CENTER);
        setSize(360, 100);
        setLocationRelativeTo(null);
    }

    public static ProgressBarDialog createDialog(DefaultProgressBarMediator mediator) {
        ProgressBarDialog dialog = new ProgressBarDialog();
        // Linked before returning so the mediator's calls reach this dialog; the mediator holds
        // one dialog, so a second call replaces the first.
        mediator.setDialog(dialog);
        return dialog;
    }

    void setText(String text) {
        textLabel.setText(text);
    }

    void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }
}
