package se.pelrabex.mt.shell.binder;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The main window's page area for the open repository, one tab a page. A page holds unsaved
 * edits while its client property {@link #UNSAVED} is Boolean.TRUE.
 */
public class BinderImpl extends JTabbedPane {

    public static final String UNSAVED = "unsaved";

    public boolean hasUnsavedChanges() {
        for (int i = 0; i < getTabCount(); i++) {
            if (isUnsaved(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the open pages, or only those without unsaved edits when keepUnsaved is true, then
     * runs afterClose when it is given.
     */
    public void closeAllPages(boolean keepUnsaved, Runnable afterClose) {
        for (int i = getTabCount() - 1; i >= 0; i--) {
            if (!keepUnsaved || !isUnsaved(i)) {
                removeTabAt(i);
            }
        }
        if (afterClose != null) {
            afterClose.run();
        }
    }

    private boolean isUnsaved(int index) {
        return Boolean.TRUE.equals(((JComponent) getComponentAt(index)).getClientProperty(UNSAVED));
    }
}
