package se.pelrabex.mt.ui;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JToolBar;

/**
 * A tool bar that fills from the left, or from the top when it is vertical.
 */
public class UIToolBar extends JToolBar {

    public UIToolBar() {
        super();
    }

    public UIToolBar(int orientation) {
        super(orientation);
    }

    public void addTop(Action action) {
        add(action);
    }

    public void addLeft(Action action) {
        add(action);
    }

    public void addLeft(Component component) {
        add(component);
    }

    public void addSeparatorLeft() {
        addSeparator();
    }
}
