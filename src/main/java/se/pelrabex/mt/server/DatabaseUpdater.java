/*
 * Reads a repository database's schema version and runs the scripts that upgrade it.
 * getCurrentVersion queries the DBVERSION table. Each DbUpdateTask loads one class-path script and
 * runs its statements in a single transaction on the caller's connection, then restores that
 * connection's auto-commit mode. The caller owns the connection and keeps it open.
 */
package se.pelrabex.mt.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * The version of a repository database's schema, and the scripts that change it.
 */
public class DatabaseUpdater {

    /** The schema version of this program's repositories. */
    public static final int VERSION = 76;

    public static int getCurrentVersion(Connection conn) throws SQLException {
        try (Statement statement = conn.createStatement();
                ResultSet rows = statement.executeQuery("SELECT VERSION FROM DBVERSION")) {
            // Only the first row is read, and the version is taken from its first column.
            rows.next();
            return rows.getInt(1);
        }
    }

    /**
     * Runs a script resource's statements, separated by semicolons, in one transaction. The
     * script itself takes the database from version "from" to version "to".
     */
    public static class DbUpdateTask {

        private final int from;
        private final int to;
        private final String script;

        public DbUpdateTask(int from, int to, String script) {
            this.from = from;
            this.to = to;
            this.script = script;
        }

        public void run(Connection conn) throws SQLException, IOException {
            Logger.getLogger(DatabaseUpdater.class.getName()).info("Running " + script + ": version " + from + " to " + to);
            String text;
            // The script name resolves against this class's package unless it starts with a slash,
            // as Class.getResourceAsStream does.
            try (InputStream in = DatabaseUpdater.class.getResourceAsStream(script)) {
                if (in == null) {
                    throw new IOException("Missing script " + script);
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            boolean autoCommit = conn.getAutoCommit();
            // Auto-commit is off so that the script's statements commit or roll back together.
            conn.setAutoCommit(false);
            try (Statement statement = conn.createStatement()) {
                for (String sql : text.split(";")) {
                    if (!sql.isBlank()) {
                        statement.execute(sql);
                    }
                }
                conn.commit();
            } catch (SQLException ex) {
                // When a statement fails, the earlier statements of the same script are undone
                // before the error is passed on.
                conn.rollback();
                throw ex;
            } finally {
                // This runs on success and on failure, so the caller gets its connection back in
                // the mode it had.
                conn.setAutoCommit(autoCommit);
            }
        }
    }
}
