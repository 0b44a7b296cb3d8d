/*
 * A progress window that callers drive one setter at a time. It has two message labels and a
 * progress bar whose maximum, value and indeterminate mode are set from outside. A Close button
 * stays hidden until showCloseButton is called. Layout and size are fixed once in the constructor
 * by pack().
 */
package se.pelrabex.extender.update.gui;

import galvovan.language.Babel;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Shows the progress of an extension install or update: two lines of text, a progress bar and a
 * Close button that is shown only when asked for.
 */
public class ExtensionUpdateDialog extends UIDialog {

    /**
     * A single space rather than empty text, so each label has a line's height when pack() sizes
     * the dialog.
     */
    private final JLabel text = new JLabel(" ");
    private final JLabel secondText = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    private final JButton closeButton = new JButton(Babel.getInstance().getLanguageBundle().getString("Close"));

    public ExtensionUpdateDialog(Frame parent, boolean modal) {
        super(parent, modal);
        closeButton.setVisible(false);
        // Hides the dialog rather than disposing it, so it can be shown again.
        closeButton.addActionListener(e -> setVisible(false));
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Trailing alignment puts the Close button at the right edge. The labels may shrink to 0,
        // prefer 420 pixels, and can widen without limit.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(text, 0, 420, Short.MAX_VALUE).addComponent(secondText, 0, 420, Short.MAX_VALUE)
                .addComponent(progressBar).addComponent(closeButton));
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(text).addComponent(secondText).addComponent(progressBar).addComponent(closeButton));
        pack();
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisible(visible);
    }

    public void setText(String value) {
        text.setText(value);
    }

    public void setSecondText(String value) {
        secondText.setText(value);
    }

    public void showCloseButton() {
        closeButton.setVisible(true);
    }

    /**
     * The bar keeps its default minimum of 0, so setValue runs from 0 to this maximum.
     */
    public void setProgressMax(int max) {
        progressBar.setMaximum(max);
    }

    public void setValue(int value) {
        progressBar.setValue(value);
    }
}
