/*
 * Finds local repositories whose repository.properties records databaseVersion 77 and, on request,
 * takes each of them back to 76. The constructor walks the local repository path once and keeps
 * the matching properties files in foundRepos. For each of those files, downgradeAll50Repositories
 * zips the folder, runs the 77-to-76 SQL task on its H2 database and then rewrites
 * databaseVersion. Errors are logged rather than thrown, so a repository that fails does not stop
 * the others from being processed.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProfileManager;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import se.pelrabex.mt.server.DatabaseUpdater;

public class Downgrader {
    private static final Logger LOG = Logger.getLogger(Downgrader.class.getName());
    /**
     * Created on the first getInstance call, so that call performs the disk scan; the constructor
     * is also public, and each new instance scans again.
     */
    private static Downgrader INSTANCE = null;

    /**
     * Properties files found at version 77; filled once by init and never cleared, so every later
     * downgrade call works on this same set.
     */
    private final List<Path> foundRepos = new ArrayList<>();

    public static Downgrader getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Downgrader();
        }
        return INSTANCE;
    }

    public Downgrader() {
        LOG.info("Looking for 5.1 repositories...");
        try {
            init();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to find repositories with 5.1 version", ex);
        }
    }

    /**
     * collect finishes before addAll, so a walk that fails midway adds nothing and
     * has51Repositories stays false.
     */
    private void init() throws Exception {
        try (Stream<Path> stream = repositoryProperties()) {
            foundRepos.addAll(stream
                    .filter(this::is51Repo)
                    .collect(Collectors.toList()));
        }
    }

    public boolean has51Repositories() {
        return !foundRepos.isEmpty();
    }

    public void downgradeAll50Repositories() {
        foundRepos.forEach(props -> downgradeRepository(props));
    }

    /**
     * The backup is made before anything changes. When no .h2.db file exists, the method returns
     * after the backup and the properties file keeps 77. The file is rewritten only if
     * downgradeDatabase returns without an exception.
     */
    private void downgradeRepository(Path properties) {
        try {
            Path folder = properties.getParent();
            backup(folder);
            Path h2File = findH2File(folder);
            if (h2File == null) {
                LOG.log(Level.WARNING, "No database file found for " + properties);
                return;
            }
            downgradeDatabase(h2File);
            updatePropertiesFile(properties);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to downgrade repository " + properties, ex);
        }
    }

    /**
     * store rewrites the whole file from the loaded keys, so existing comment lines and key order
     * are not kept; other keys are written back unchanged.
     */
    private void updatePropertiesFile(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }

        properties.setProperty("databaseVersion", "76");

        try (Writer writer = Files.newBufferedWriter(file)) {
            properties.store(writer, "");
        }
    }

    private void backup(Path folder) throws Exception {
        LOG.log(Level.INFO, "Creating backup of " + folder);
        // The zip is written inside the folder being backed up, so Files.walk below also sees it.
        // The .zip filter keeps this backup and any earlier ones out of the archive.
        Path backupFile = Files.createTempFile(folder, "backup-", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(backupFile));
            Stream<Path> stream = Files.walk(folder)) {
            List<Path> files = stream.filter(Files::isRegularFile).collect(Collectors.toList());
            // The files of subfolders are archived under their paths relative to the folder.
            for (Path file : files) {
                // Zip entry names use '/', so on a system whose separator is '\' the file
                // sub\a.txt becomes the entry sub/a.txt.
                String name = folder.relativize(file).toString().replace(File.separatorChar, '/');
                if (!name.toLowerCase().endsWith(".zip")) {
                    ZipEntry entry = new ZipEntry(name);
                    out.putNextEntry(entry);
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
        }
    }

    /**
     * The script runs only when the database itself reports 77. On any other version only a
     * warning is logged and the method returns normally, so downgradeRepository still sets the
     * properties file to 76.
     */
    private void downgradeDatabase(Path dbFile) throws SQLException, IOException {
        LOG.log(Level.INFO, "Downgrading from 5.1 to 5.0: " + dbFile);
        try (Connection conn = DriverManager.getConnection(getConnectionString(dbFile), "pelrabex", "pelrabex")) {
            int version = DatabaseUpdater.getCurrentVersion(conn);
            if (version == 77) {
                DatabaseUpdater.DbUpdateTask task = new DatabaseUpdater.DbUpdateTask(77, 76, "/sql/downgrade_h2_5.1_to_5.0.sql");
                task.run(conn);
                LOG.log(Level.INFO, "Sucessfully downgraded database " + dbFile);
            } else {
                // Should never happen
                LOG.log(Level.WARNING, "Property file said db ver 77 but database is " + version + ": " + dbFile);
            }
        }
    }

    /**
     * H2 URLs name the database without its file suffix, so /repos/a/data.h2.db gives
     * jdbc:h2:/repos/a/data. This suffix search is case-sensitive, unlike the one in findH2File. A
     * name ending in .H2.DB therefore yields -1, substring throws, and downgradeRepository logs
     * the failure.
     */
    private String getConnectionString(Path dbFile) {
        Path parent = dbFile.getParent();
        String name = dbFile.getFileName().toString();
        int idx = name.lastIndexOf(".h2.db");
        String dbName = name.substring(0, idx);
        Path path = parent.resolve(dbName);
        return "jdbc:h2:" + path.toString();
    }

    /**
     * Depth 1 limits the search to the folder's direct entries. If several files match, findAny
     * may pick any of them; null means none matched.
     */
    private Path findH2File(Path dir) throws IOException {
        try (Stream<Path> found = Files.find(dir, 1, (path, attr) ->
                        path.getFileName().toString().toLowerCase().endsWith(".h2.db"))) {
            return found.findAny().orElse(null);
        }
    }

    /**
     * Searches up to 100 levels below the local repository path. The returned stream holds
     * directories open and must be closed, which init does.
     */
    private Stream<Path> repositoryProperties() throws IOException {
        ApplicationProfileManager profile = ApplicationProfileManager.instance();
        Path path = Paths.get(profile.getLocalRepositoryPath());
        return Files.find(path, 100, (Path p, BasicFileAttributes attr) ->
            isRepositoryProperty(p)
        );
    }

    private static boolean isRepositoryProperty(Path path) {
        String fileName = path.getFileName().toString();
        return fileName.toLowerCase().equals("repository.properties");
    }

    /**
     * Returns true only when databaseVersion parses to exactly 77. A missing key, any other
     * number, a non-numeric value or a read failure all give false.
     */
    private boolean is51Repo(Path propertiesFile) {
        try {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(propertiesFile)) {
                properties.load(reader);
                String strVer = properties.getProperty("databaseVersion", null);
                if (strVer == null) {
                    return false;
                } else {
                    try {
                        if ((Integer.parseInt(strVer)) == 77) {
                            return true;
                        } else {
                            // No need to downgrade
                            return false;
                        }
                    } catch (NumberFormatException ex) {
                        // corrupt property file?
                        LOG.log(Level.SEVERE, "Failed to parse databaseVersion '" + strVer + "'");
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to read property file " + propertiesFile, ex);
        }
        return false;
    }

}
