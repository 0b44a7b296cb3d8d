/*
 * Tests the language handling of MTStore. Before each test a new local repository is created in a
 * fresh temporary folder and seeded with two entry texts for language ID 1. Language behaviour is
 * checked through row counts in ENTRY_TEXTS. A language saved from the current language gets
 * copies of its entries. Removing it deletes them, and a second remove reports false. Making
 * another language the default leaves exactly one default.
 */
package se.pelrabex.extensions.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.extensions.ui.ProgressCallback;

class MTStoreTest {

    /**
     * The folder is a non-static field, so JUnit gives each test method its own folder, just as
     * each test instance gets its own store.
     */
    @TempDir
    Path folder;

    private final MTStore store = new MTStore();

    @BeforeEach
    void open() throws Exception {
        store.setDataSourceConnection(MTLocalRepositoryConnection.create(new File(folder.toFile(), "Repo")));
        try (Connection conn = store.getCurrentRepository().getDataSource().getConnection();
                Statement statement = conn.createStatement()) {
            // Language ID 1 is assumed to be the new repository's one default language. The count
            // of 2 for the current language in the copy test confirms it.
            statement.execute("INSERT INTO ENTRY_TEXTS (ENTRY_ID, LANGUAGE_ID, TEXT) VALUES (1, 1, 'one'), (2, 1, 'two')");
        }
    }

    @Test
    void newRepositoryOpensInItsOneDefaultLanguage() {
        List<MTLanguage> languages = store.getCurrentLanguages();
        assertEquals(1, languages.size());
        assertTrue(languages.get(0).isDefaultLanguage());
        assertEquals(languages.get(0), store.getCurrentLanguage());
    }

    @Test
    void newLanguageCopiesEntriesAndRemoveTakesThemAway() throws Exception {
        // The copy has 2 rows while the source still has 2. So saving with the current language as
        // the last argument duplicated its entries rather than moving them.
        MTLanguage copy = newLanguage("Copy");
        assertEquals(2, entries(copy));
        assertEquals(2, entries(store.getCurrentLanguage()));

        // The first remove returns true and deletes the copy's rows. A second remove of the same
        // language returns false.
        assertTrue(copy.remove());
        assertEquals(0, entries(copy));
        assertEquals(1, store.getCurrentLanguages().size());
        assertFalse(copy.remove());
    }

    @Test
    void settingADefaultLeavesItTheOnlyOne() throws Exception {
        MTLanguage other = newLanguage("Other");
        // setAsDefaultLanguage takes effect in the store only after save. Index 0 is the original
        // language because languages are listed in creation order, as the assertions expect.
        other.setAsDefaultLanguage();
        other.save();
        List<MTLanguage> languages = store.getCurrentLanguages();
        assertFalse(languages.get(0).isDefaultLanguage());
        assertTrue(languages.get(1).isDefaultLanguage());
    }

    private MTLanguage newLanguage(String title) {
        MTLanguage language = store.getCurrentRepository().createLanguage();
        language.setTitle(title);
        language.setLocale(new MTLocale(Locale.GERMAN));
        // The callback never asks to abort. It rethrows any reported exception as an
        // AssertionError, so a failed save fails the test instead of passing unnoticed.
        language.save(new ProgressCallback() {
            public void startProgress(int steps) { }
            public void startStep(int step, String description, boolean indeterminate) { }
            public void stepProgress(int percent) { }
            public void stepDescription(String description) { }
            public void finished() { }
            public boolean isUserAborting() { return false; }
            public void aborted() { }
            public void exception(Exception ex) { throw new AssertionError(ex); }
            public void logWarning(String msg) { }
        }, store.getCurrentLanguage());
        return language;
    }

    private int entries(MTLanguage language) throws Exception {
        try (Connection conn = store.getCurrentRepository().getDataSource().getConnection();
                PreparedStatement query = conn.prepareStatement("SELECT COUNT(*) FROM ENTRY_TEXTS WHERE LANGUAGE_ID = ?")) {
            query.setLong(1, language.getID());
            try (ResultSet rows = query.executeQuery()) {
                // COUNT(*) always returns exactly one row, even when no rows match, so next() is
                // called without a check.
                rows.next();
                return rows.getInt(1);
            }
        }
    }
}
