/*
 * Points at a repository folder and builds an MTRepository over the H2 database inside it.
 * create() sets up a new folder in a fixed order: folder, schema, default language, then
 * properties file. Each instance holds only the folder, so several may describe the same
 * repository.
 */
package se.pelrabex.extensions.store.connection;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import se.pelrabex.extensions.datasources.LocalDataSource;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLocale;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.mt.server.DatabaseUpdater;

/**
 * A local repository: a folder holding repository.properties and the database repository.h2.db.
 * Its name is the folder's name.
 */
public class MTLocalRepositoryConnection {

    /**
     * Name of the properties file that create() writes with the databaseVersion key.
     */
    public static final String PROPERTIES = "repository.properties";

    private final File directory;

    public MTLocalRepositoryConnection(File directory) {
        this.directory = directory;
    }

    /**
     * Creates a repository in the given new folder, with the schema and one default language from
     * the JVM's locale.
     */
    public static MTLocalRepositoryConnection create(File directory) throws MTAccessException {
        MTLocalRepositoryConnection created = new MTLocalRepositoryConnection(directory);
        try {
            // createDirectory throws if the folder already exists or its parent is missing, so
            // create() never reuses an existing folder.
            Files.createDirectory(directory.toPath());
            // The schema task runs on its own connection, which is closed before the language is
            // saved through another one.
            try (Connection conn = created.getRepository().getDataSource().getConnection()) {
                new DatabaseUpdater.DbUpdateTask(0, DatabaseUpdater.VERSION, "/sql/schema_h2.sql").run(conn);
            }
            MTLanguage language = created.getRepository().createLanguage();
            // Title and locale both come from the JVM's default locale at creation, for example
            // "English (United States)" with tag en-US.
            language.setTitle(Locale.getDefault().getDisplayName());
            language.setLocale(new MTLocale(Locale.getDefault()));
            language.setAsDefaultLanguage();
            // save throws MTAccessException itself, which passes through unwrapped; the properties
            // file is written only after the save succeeds.
            language.save();
            Properties properties = new Properties();
            // Records DatabaseUpdater.VERSION, the same version the schema task was given as its
            // target.
            properties.setProperty("databaseVersion", Integer.toString(DatabaseUpdater.VERSION));
            try (Writer writer = Files.newBufferedWriter(new File(directory, PROPERTIES).toPath())) {
                properties.store(writer, "");
            }
        } catch (IOException | SQLException ex) {
            throw new MTAccessException("Could not create repository " + directory, ex);
        }
        return created;
    }

    public String getName() {
        return directory.getName();
    }

    public File getDirectory() {
        return directory;
    }

    public MTRepository getRepository() {
        // A new MTRepository on each call. The path directory/repository becomes the database file
        // repository.h2.db.
        return new MTRepository(new LocalDataSource(new File(directory, "repository")));
    }

    @Override
    public String toString() {
        return getName();
    }
}
