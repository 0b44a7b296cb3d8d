/*
 * Holds one row of the LANGUAGES table and writes it back through connections of its own. An ID of
 * 0 marks a language not yet stored: write() inserts it and takes the generated key, while a
 * non-zero ID updates that row. save(), save(progress, copyFrom) and remove() each open a
 * connection, turn off auto-commit and commit once, so their steps are stored together. The
 * default flag changes only through the pending makeDefault mark, which write() applies to all
 * rows in one statement.
 */
package se.pelrabex.extensions.store;

import galvovan.language.Babel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.ResourceBundle;

import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A language of a repository, with the texts of its entries. Two languages are equal when they
 * have the same ID.
 */
public class MTLanguage {

    private final LocalDataSource dataSource;
    /**
     * 0 until an insert assigns the generated key.
     */
    private long id;
    private String title;
    private MTLocale locale;
    private String hyphenationDictionary;
    private boolean defaultLanguage;
    /**
     * Set by setAsDefaultLanguage and cleared by write(); defaultLanguage keeps its read value
     * until then.
     */
    private boolean makeDefault;

    MTLanguage(LocalDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Used for rows read by MTRepository. LOCALE holds a language tag such as en-US, the same form
     * setValues writes through MTLocale.toString.
     */
    MTLanguage(LocalDataSource dataSource, ResultSet row) throws SQLException {
        this(dataSource);
        id = row.getLong("ID");
        title = row.getString("TITLE");
        locale = new MTLocale(Locale.forLanguageTag(row.getString("LOCALE")));
        hyphenationDictionary = row.getString("HYPHENATION");
        defaultLanguage = row.getBoolean("IS_DEFAULT");
    }

    public long getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MTLocale getLocale() {
        return locale;
    }

    public void setLocale(MTLocale locale) {
        this.locale = locale;
    }

    public String getHyphenationDictionary() {
        return hyphenationDictionary;
    }

    public void setHyphenationDictionary(String hyphenationDictionary) {
        this.hyphenationDictionary = hyphenationDictionary;
    }

    public boolean isDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Makes this the repository's only default language at the next save.
     */
    public void setAsDefaultLanguage() {
        makeDefault = true;
    }

    public void save() throws MTAccessException {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            write(conn);
            conn.commit();
        } catch (SQLException ex) {
            throw new MTAccessException("Could not save language " + title, ex);
        }
    }

    /**
     * Stores this new language with a copy of copyFrom's entry texts, reporting to progress.
     */
    public void save(ProgressCallback progress, MTLanguage copyFrom) {
        ResourceBundle bundle = Babel.getInstance().getLanguageBundle();
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            progress.startProgress(2);
            // Step 0 of 2 writes the language row and step 1 copies texts. The copy needs id,
            // which write() sets for a new language.
            progress.startStep(0, bundle.getString("Creating_language..."), true);
            write(conn);
            progress.startStep(1, bundle.getString("Copying_entries..."), true);
            try (PreparedStatement copy = conn.prepareStatement("INSERT INTO ENTRY_TEXTS (ENTRY_ID, LANGUAGE_ID, TEXT) "
                    + "SELECT ENTRY_ID, ?, TEXT FROM ENTRY_TEXTS WHERE LANGUAGE_ID = ?")) {
                // Every text row of copyFrom is duplicated under this language's ID in one INSERT
                // ... SELECT; a source with no texts copies nothing.
                copy.setLong(1, id);
                copy.setLong(2, copyFrom.getID());
                copy.executeUpdate();
            }
            conn.commit();
            progress.finished();
        } catch (SQLException ex) {
            // The insert may have set id before the failure. Resetting it to 0 makes a later save
            // insert again instead of updating an uncommitted row.
            id = 0;
            // Failures go to the callback instead of being thrown, and finished() is then not
            // called.
            progress.exception(new MTAccessException("Could not create language " + title, ex));
        }
    }

    /**
     * Deletes this language and its entry texts; true when the language was there to delete.
     */
    public boolean remove() throws MTAccessException {
        try (Connection conn = dataSource.getConnection()) {
            conn.setAutoCommit(false);
            int removed;
            try (PreparedStatement texts = conn.prepareStatement("DELETE FROM ENTRY_TEXTS WHERE LANGUAGE_ID = ?");
                    PreparedStatement language = conn.prepareStatement("DELETE FROM LANGUAGES WHERE ID = ?")) {
                // Texts are deleted before the language row, both in the one transaction.
                texts.setLong(1, id);
                texts.executeUpdate();
                language.setLong(1, id);
                removed = language.executeUpdate();
            }
            conn.commit();
            // True only when exactly one LANGUAGES row had this ID.
            return removed == 1;
        } catch (SQLException ex) {
            throw new MTAccessException("Could not remove language " + title, ex);
        }
    }

    private void write(Connection conn) throws SQLException {
        if (id == 0) {
            try (PreparedStatement insert = conn.prepareStatement(
                    "INSERT INTO LANGUAGES (TITLE, LOCALE, HYPHENATION) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                setValues(insert);
                insert.executeUpdate();
                try (ResultSet keys = insert.getGeneratedKeys()) {
                    // keys.next() is not checked; the driver is expected to return the generated
                    // ID.
                    keys.next();
                    id = keys.getLong(1);
                }
            }
        } else {
            try (PreparedStatement update = conn.prepareStatement(
                    "UPDATE LANGUAGES SET TITLE = ?, LOCALE = ?, HYPHENATION = ? WHERE ID = ?")) {
                setValues(update);
                update.setLong(4, id);
                update.executeUpdate();
            }
        }
        if (makeDefault) {
            // One statement sets IS_DEFAULT true for this ID and false for every other row. With
            // IDs 1, 2 and 3 and id 2, only row 2 ends true.
            try (PreparedStatement update = conn.prepareStatement("UPDATE LANGUAGES SET IS_DEFAULT = (ID = ?)")) {
                update.setLong(1, id);
                update.executeUpdate();
            }
            makeDefault = false;
            defaultLanguage = true;
        }
    }

    private void setValues(PreparedStatement statement) throws SQLException {
        statement.setString(1, title);
        // locale must be set before any save, because its language tag is stored.
        statement.setString(2, locale.toString());
        statement.setString(3, hyphenationDictionary);
    }

    @Override
    public boolean equals(Object other) {
        // Compares only IDs, so two languages not yet saved (both ID 0) are equal.
        return other instanceof MTLanguage && ((MTLanguage) other).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return title;
    }
}
