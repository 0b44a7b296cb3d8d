/*
 * Checks that a repository marked with schema version 77 is found by Downgrader. The repository
 * must be backed up to a zip in its own folder and set back to version 76, both in its properties
 * file and in its DBVERSION table.
 */
package galvovan.repository.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.mt.server.DatabaseUpdater;

class DowngraderTest {

    @TempDir
    Path home;

    @Test
    void a51RepositoryIsBackedUpAndTakenBackTo76() throws Exception {
        System.setProperty("user.home", home.toString());
        LocalRepositorySourceModel model = new LocalRepositorySourceModel(ExtensionFramework.getStore());
        MTLocalRepositoryConnection repository = model.createRepository(model.getSourceDirectory(), "Old");
        File folder = repository.getDirectory();
        // A newly created repository is not reported, so the later true comes from the edits
        // below.
        assertFalse(new Downgrader().has51Repositories());
        Path properties = folder.toPath().resolve("repository.properties");
        // The version is raised in both places that the checks below read back: the properties
        // file and the database.
        Files.writeString(properties, "databaseVersion=77\n");
        // An attachment file gives the backup a known entry to look for.
        Files.createDirectories(folder.toPath().resolve("attachments"));
        Files.writeString(folder.toPath().resolve("attachments/note.txt"), "kept");
        try (Connection conn = repository.getRepository().getDataSource().getConnection();
                Statement statement = conn.createStatement()) {
            statement.execute("UPDATE DBVERSION SET VERSION = 77");
        }

        Downgrader downgrader = new Downgrader();
        assertTrue(downgrader.has51Repositories());
        downgrader.downgradeAll50Repositories();

        Properties read = new Properties();
        try (Reader reader = Files.newBufferedReader(properties)) {
            read.load(reader);
        }
        assertEquals("76", read.getProperty("databaseVersion"));
        try (Connection conn = repository.getRepository().getDataSource().getConnection()) {
            assertEquals(76, DatabaseUpdater.getCurrentVersion(conn));
        }
        // Exactly one zip named backup-*.zip is expected in the repository folder.
        File[] backups = folder.listFiles((dir, name) -> name.startsWith("backup-") && name.endsWith(".zip"));
        assertEquals(1, backups.length);
        try (ZipFile zip = new ZipFile(backups[0])) {
            // The attachment's content is read back from the zip to show it was included.
            assertEquals("kept", new String(zip.getInputStream(zip.getEntry("attachments/note.txt")).readAllBytes()));
        }
    }
}
