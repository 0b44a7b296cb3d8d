/*
 * Reads and changes one repository database through its LocalDataSource, opening a fresh
 * connection for each call and closing it before returning. Languages and workspace names come
 * back as new lists on each call, so changes made elsewhere show on the next call. SQL errors are
 * wrapped in MTAccessException with a message naming what was being read or changed.
 */
package se.pelrabex.extensions.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.datasources.LocalDataSource;

/**
 * The contents of one repository database: its languages and workspaces.
 */
public class MTRepository {

    private final LocalDataSource dataSource;

    public MTRepository(LocalDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public LocalDataSource getDataSource() {
        return dataSource;
    }

    public MTLanguage createLanguage() {
        // The language starts with ID 0 and is stored only by its own save.
        return new MTLanguage(dataSource);
    }

    /**
     * Package-private. Rows are ordered by ID, and each becomes an MTLanguage tied to this data
     * source.
     */
    List<MTLanguage> getLanguages() throws MTAccessException {
        List<MTLanguage> languages = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
                PreparedStatement query = conn.prepareStatement("SELECT * FROM LANGUAGES ORDER BY ID");
                ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                languages.add(new MTLanguage(dataSource, rows));
            }
        } catch (SQLException ex) {
            throw new MTAccessException("Could not read the languages", ex);
        }
        return languages;
    }

    public List<String> getWorkspaces() throws MTAccessException {
        List<String> names = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
                PreparedStatement query = conn.prepareStatement("SELECT NAME FROM WORKSPACES ORDER BY NAME");
                ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                // Names arrive sorted by the database's ordering of NAME.
                names.add(rows.getString(1));
            }
        } catch (SQLException ex) {
            throw new MTAccessException("Could not read the workspaces", ex);
        }
        return names;
    }

    public void addWorkspace(String name) throws MTAccessException {
        update("INSERT INTO WORKSPACES (NAME) VALUES (?)", name);
    }

    public void removeWorkspace(String name) throws MTAccessException {
        update("DELETE FROM WORKSPACES WHERE NAME = ?", name);
    }

    /**
     * Shared by add and remove. The name is bound as the only parameter, and the statement commits
     * on its own under JDBC's default auto-commit. Removing an absent name changes no rows and
     * raises nothing.
     */
    private void update(String sql, String name) throws MTAccessException {
        try (Connection conn = dataSource.getConnection();
                PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, name);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new MTAccessException("Could not change workspace " + name, ex);
        }
    }
}
