/*
 * Lets the user view, add and remove the workspaces of one MTRepository in a dialog. Every button
 * edit goes through change, which applies the edit and then refills the list from
 * repository.getWorkspaces. The list therefore shows the repository's own state rather than
 * tracking edits. The constructor runs an empty change to fill the list the first time.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Lists a repository's workspaces and adds and removes them.
 */
class WorkspacesDialog extends UIDialog {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTRepository repository;
    private final DefaultListModel<String> names = new DefaultListModel<>();
    private final JList<String> list = new JList<>(names);

    WorkspacesDialog(Frame parent, MTRepository repository) {
        super(parent, true);
        this.repository = repository;
        setTitle(langBundle.getString("galvovan.repository.viewer.menu.editSnapshots"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JButton add = new JButton(langBundle.getString("Add..."));
        add.addActionListener(e -> {
            String name = JOptionPane.showInputDialog(this, langBundle.getString("Name"));
            // Cancelled or blank input adds nothing; the name is trimmed before it reaches
            // addWorkspace.
            if (name != null && !name.trim().isEmpty()) {
                change(() -> repository.addWorkspace(name.trim()));
            }
        });
        JButton remove = new JButton(langBundle.getString("Remove"));
        remove.addActionListener(e -> {
            if (list.getSelectedValue() != null) {
                change(() -> repository.removeWorkspace(list.getSelectedValue()));
            }
        });
        JButton close = new JButton(langBundle.getString("Close"));
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(add);
        buttons.add(remove);
        buttons.add(close);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setSize(360, 300);
        // An empty change only loads the current workspaces.
        change(() -> { });
    }

    /**
     * Makes a change and shows the workspaces as they are after it.
     */
    private void change(Change change) {
        try {
            change.run();
            // The list is cleared only after run succeeds; on an exception it keeps its old
            // contents and the message is shown.
            names.clear();
            repository.getWorkspaces().forEach(names::addElement);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private interface Change {
        /**
         * Lets change take edits that throw checked exceptions.
         */
        void run() throws Exception;
    }
}
