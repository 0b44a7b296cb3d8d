/*
 * Implements the SQLEditor service; ExtensionFramework registers an instance. show builds a dialog
 * with a statement area above a result table, plus a status label and a Run button. Each Run
 * passes the whole text to execute. execute takes a fresh connection from the LocalDataSource,
 * runs the text, and closes the result set, statement and connection before it returns a table
 * model. On success the model replaces the table and its row count goes to the status; on
 * SQLException the table is emptied and the status shows the error.
 */
package galvovan.sql;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.ui.SQLEditor;
import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * The program's SQL editor: runs a statement on a repository's database and shows the rows, the
 * update count or the error.
 */
public class DefaultSQLEditor implements SQLEditor {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public void show(JFrame parent, boolean modal, LocalDataSource dataSource) {
        UIDialog dialog = new UIDialog(parent, modal);
        dialog.setTitle(langBundle.getString("SQL_editor"));
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JTextArea statement = new JTextArea(5, 60);
        JTable result = new JTable();
        JLabel status = new JLabel(" ");
        JButton run = new JButton(langBundle.getString("Run"));
        run.addActionListener(e -> {
            try {
                // Runs on the event thread, so the dialog stays unresponsive until the statement
                // finishes.
                DefaultTableModel model = execute(dataSource, statement.getText());
                result.setModel(model);
                // An update gives a one-row model, so the status says 1 while the table shows the
                // real update count.
                status.setText(String.format(langBundle.getString("%d_rows"), model.getRowCount()));
            } catch (SQLException ex) {
                result.setModel(new DefaultTableModel());
                status.setText(ex.getMessage());
            }
        });
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(statement), new JScrollPane(result));
        dialog.add(split, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        south.add(status, BorderLayout.CENTER);
        south.add(run, BorderLayout.EAST);
        dialog.add(south, BorderLayout.SOUTH);
        dialog.setSize(700, 500);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * The rows of a query, or one row with the update count of any other statement.
     */
    private DefaultTableModel execute(LocalDataSource dataSource, String sql) throws SQLException {
        try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
            DefaultTableModel model = new DefaultTableModel();
            // execute returns false when the first result is an update count or there is no
            // result; getUpdateCount is then the count, or -1 if there is no result.
            if (!statement.execute(sql)) {
                model.addColumn(langBundle.getString("Update_count"));
                model.addRow(new Object[] { statement.getUpdateCount() });
                return model;
            }
            try (ResultSet rows = statement.getResultSet()) {
                ResultSetMetaData meta = rows.getMetaData();
                // JDBC columns are 1-based; getColumnLabel gives the AS alias when the query sets
                // one.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    model.addColumn(meta.getColumnLabel(i));
                }
                // Every row is read into memory before the table shows any of them.
                while (rows.next()) {
                    Vector<Object> row = new Vector<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.add(rows.getObject(i));
                    }
                    model.addRow(row);
                }
            }
            return model;
        }
    }
}
