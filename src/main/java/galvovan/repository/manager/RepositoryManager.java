/*
 * Builds the repository manager window: a model over the local repositories, one view tab on it,
 * and a Repositories menu filled from a RepositoryActions. The downgrade action is added only when
 * the source directory exists and Downgrader's has51Repositories is true. Closing the window
 * disposes it and then the view. activate is called last, once the view is in place.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;

/**
 * The repository manager window: one tab, the local repositories, and a menu with the actions
 * that the tab places in no tool bar or popup.
 */
public class RepositoryManager extends JFrame {

    private final JTabbedPane tabs = new JTabbedPane();

    public RepositoryManager() {
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        // The view and the menu are given the same RepositoryActions instance.
        RepositoryActions actions = new RepositoryActions(this);
        LocalRepositorySourceModel model = new LocalRepositorySourceModel(ExtensionFramework.getStore());
        LocalRepositorySourceView view = new LocalRepositorySourceView(model, actions);
        tabs.addTab(view.getTitle(), view);
        add(tabs);

        JMenu menu = new JMenu(langBundle.getString("Repositories"));
        menu.add(actions.getAction(RepositoryActions.ActionID.BACKUP_REPOSITORIES));
        menu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_REPOSITORIES));
        menu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_DEMO_REPOSITORY));
        // getSourceDirectory makes the folder that Downgrader scans.
        if (model.getSourceDirectory().isDirectory() && Downgrader.getInstance().has51Repositories()) {
            menu.add(actions.getAction(RepositoryActions.ActionID.DOWNGRADE_LOCAL_50_REPOSITORIES));
        }
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        setJMenuBar(bar);

        setTitle(langBundle.getString("Repository_manager"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Uses windowClosed rather than windowClosing, so the view is disposed only after
                // DISPOSE_ON_CLOSE has disposed the window.
                view.dispose();
            }
        });
        setSize(700, 500);
        view.activate();
    }

    public RepositorySourceView getCurrentView() {
        // The cast holds while every tab is a RepositorySourceView. With no tab selected the
        // result is null.
        return (RepositorySourceView) tabs.getSelectedComponent();
    }
}
