/*
 * Builds the main window around a BinderImpl and keeps its title and Languages item in step with
 * the store's connection. The constructor assembles the File and Help menus and registers a store
 * listener that re-runs showRepository on the event thread. It routes both the Exit item and the
 * window's close button through exit, which stops the extension framework before ending the
 * process.
 */
package galvovan.gui;

import galvovan.about.AboutDialog;
import galvovan.language.Babel;
import galvovan.language.LanguageDialog;
import galvovan.repository.manager.RepositoryManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.shell.binder.BinderImpl;

/**
 * The main window: the binder of the open repository, named in the title, and the menus that
 * reach the repository manager, the languages, About and Exit.
 */
public class MainFrame extends JFrame {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final BinderImpl binder = new BinderImpl();
    private final MTStore store = ExtensionFramework.getStore();
    /**
     * Kept as a field, unlike the other menu items, because showRepository enables it only while
     * the store has a connection.
     */
    private final JMenuItem languagesItem = new JMenuItem(langBundle.getString("Languages..."));

    public MainFrame() {
        JMenu file = new JMenu(langBundle.getString("File"));
        JMenuItem repositories = new JMenuItem(langBundle.getString("Repositories..."));
        repositories.addActionListener(e -> openRepositoryManager());
        file.add(repositories);
        languagesItem.addActionListener(e -> {
            LanguageDialog dialog = new LanguageDialog(this, true);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        });
        file.add(languagesItem);
        file.addSeparator();
        JMenuItem exit = new JMenuItem(langBundle.getString("Exit"));
        exit.addActionListener(e -> exit());
        file.add(exit);

        JMenu help = new JMenu(langBundle.getString("Help"));
        JMenuItem about = new JMenuItem(langBundle.getString("About..."));
        about.addActionListener(e -> {
            AboutDialog dialog = new AboutDialog(this, true);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        });
        help.add(about);

        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(help);
        setJMenuBar(bar);
        add(binder);

        // The update is posted to the event thread whatever thread fires the store's event. The
        // direct call after it sets the state for the connection present now.
        store.addPropertyChangeListener(e -> SwingUtilities.invokeLater(this::showRepository));
        showRepository();

        // DO_NOTHING_ON_CLOSE leaves closing to windowClosing, so the close button takes the same
        // path as the Exit item and the framework is stopped too.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        setSize(900, 600);
        setLocationRelativeTo(null);
    }

    public BinderImpl getBinder() {
        return binder;
    }

    public void openRepositoryManager() {
        RepositoryManager manager = new RepositoryManager();
        manager.setLocationRelativeTo(this);
        manager.setVisible(true);
    }

    private void showRepository() {
        // Without a connection the title is the plain Application_title text. With a repository
        // named Demo open, it becomes that text + " - Demo".
        boolean open = store.getConnection() != null;
        languagesItem.setEnabled(open);
        String title = langBundle.getString("Application_title");
        setTitle(open ? title + " - " + store.getConnection().getName() : title);
    }

    private void exit() {
        // The framework is stopped first because no code after System.exit runs.
        ExtensionFramework.stop();
        System.exit(0);
    }
}
