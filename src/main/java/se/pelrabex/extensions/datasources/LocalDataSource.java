package se.pelrabex.extensions.datasources;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * JDBC connections to a local repository's H2 database file (name.h2.db).
 */
public class LocalDataSource {

    private final File database;

    /**
     * @param database the database file's path without its ".h2.db" suffix
     */
    public LocalDataSource(File database) {
        this.database = database;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection("jdbc:h2:" + database.getAbsolutePath() + ";MV_STORE=FALSE",
                "pelrabex", "pelrabex");
    }
}
