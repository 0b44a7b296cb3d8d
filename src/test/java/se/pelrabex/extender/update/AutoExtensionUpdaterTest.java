/*
 * Runs AutoExtensionUpdater end to end against a local HTTP update server. The server is a
 * separate Java process that serves jars generated into a temporary folder. Setup needs this
 * order: set user.home, write the 1.0.0 jar, pick a port, start the server and wait for its first
 * line, then set pluginUpdateServer and start the framework. The same framework and server are
 * shared by all tests and torn down after them. Two further tests check the message for an
 * unreachable server and how Extension.Version orders versions.
 */
package se.pelrabex.extender.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.Ui;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.ExtensionUpdateDialog;

class AutoExtensionUpdaterTest {

    @TempDir
    static Path home;

    private static Process server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve("served"));
        bundle("1.0.0");
        int port;
        // Port 0 makes the OS choose a free port. The socket is closed again so that the server
        // process can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server's source file is run directly by the java launcher. Its path is relative, so
        // it resolves against the working directory, which the child inherits from the test run.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/update-server/UpdateServer.java", Integer.toString(port), home.resolve("served").toString())
                .redirectErrorStream(true).start();
        // The server prints its first line only after server.start(). Waiting for that line keeps
        // the requests below from arriving before it listens. Errors are merged into the same
        // stream, so a startup failure also ends the wait.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("pluginUpdateServer", "http://localhost:" + port + "/");
        ExtensionFramework.start();
    }

    @AfterAll
    static void stop() {
        server.destroy();
        ExtensionFramework.stop();
    }

    @Test
    void installsThenUpdatesKeepingTheOldJar() throws Exception {
        List<String> shown = new CopyOnWriteArrayList<>();
        // The install dialog opens on the AWT event thread. The listener records the title of each
        // ExtensionUpdateDialog as it opens. CopyOnWriteArrayList lets that thread add while the
        // test thread reads.
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof ExtensionUpdateDialog) {
                shown.add(((ExtensionUpdateDialog) event.getSource()).getTitle());
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        new AutoExtensionUpdater().install();
        Ui.waitFor(() -> shown.contains("Installing test.extension"));
        // get(0) relies on the test bundle being the only installed extension at this point.
        Bundle bundle = ExtensionFramework.getInstalledPlugins().get(0);
        assertEquals("1.0.0", bundle.getVersion().toString());
        assertEquals(Bundle.ACTIVE, bundle.getState());
        // Installed jars keep their served file name under user.home/.galvovan/extensions.
        Path extensions = home.resolve(".galvovan/extensions");
        assertTrue(Files.exists(extensions.resolve("test-extension-1.0.0.jar")));

        // Both the 1.0.0 and 1.0.1 jars are now served. The check must still report only the
        // version newer than the installed one, which gives [1.0.1].
        bundle("1.0.1");
        AutoExtensionUpdater updater = new AutoExtensionUpdater();
        List<ExtensionManager.UpdateInfo> updates = updater.check();
        assertEquals(1, updates.size());
        assertEquals("[1.0.1]", updates.get(0).getVersions().toString());
        List<String> updated = new ArrayList<>();
        updater.update(Arrays.asList(updates.get(0).getExtension()), extension -> updated.add(extension.getName()));

        assertEquals(Arrays.asList("test.extension"), updated);
        // The same Bundle object now reports 1.0.1, so the update changed the installed bundle
        // rather than adding a second one.
        assertEquals("1.0.1", bundle.getVersion().toString());
        assertTrue(Files.exists(extensions.resolve("backup/test-extension-1.0.0.jar")));
        // The old jar has been moved into backup, not deleted. The folder listing is sorted
        // because File.list gives no order.
        assertEquals(Arrays.asList("backup", "test-extension-1.0.1.jar"), Arrays.asList(extensions.toFile().list()).stream().sorted().toList());
        // A new updater finds nothing, since 1.0.1 is now installed and is the highest version
        // served.
        assertTrue(new AutoExtensionUpdater().check().isEmpty());
    }

    @Test
    void anUnreachableServerGivesAMessageForTheUser() throws Exception {
        String address;
        // The port is released before use, so nothing listens at this address and the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            address = "http://localhost:" + socket.getLocalPort() + "/";
        }
        ExtensionManagerException failure = assertThrows(ExtensionManagerException.class,
                () -> new ExtensionManager(address).getKnownCompatible());
        assertTrue(failure.isDisplayable());
        // The message shown to the user must name the address that failed. The message itself is
        // the assertion's failure text, so a mismatch shows it.
        assertTrue(failure.getDisplayableError().contains(address), failure.getDisplayableError());
    }

    @Test
    void versionsOrderByTheirNumericParts() {
        List<Extension.Version> versions = new ArrayList<>();
        // Comparing numerically puts 1.0.9 before 1.0.10 (9 < 10), unlike string order.
        // Collections.sort is stable, so 1.0 stays ahead of 1.0.0.beta even if the two compare
        // equal.
        for (String version : new String[] { "1.0.10", "1.0.9", "2", "1.0", "1.0.0.beta" }) {
            versions.add(new Extension.Version(version));
        }
        Collections.sort(versions);
        assertEquals("[1.0, 1.0.0.beta, 1.0.9, 1.0.10, 2]", versions.toString());
        // A missing trailing part compares as equal to 0 here, so 1.0 and 1.0.0 give 0.
        assertEquals(0, new Extension.Version("1.0").compareTo(new Extension.Version("1.0.0")));
    }

    /**
     * Writes an entry-less jar whose manifest carries only OSGi bundle headers, as
     * served/test-extension-V.jar. It has no Galvovan-Version attribute, so the update server
     * lists it whatever version is asked for.
     */
    private static void bundle(String version) throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", "test.extension");
        attributes.putValue("Bundle-Version", version);
        try (OutputStream out = Files.newOutputStream(home.resolve("served/test-extension-" + version + ".jar"));
                JarOutputStream jar = new JarOutputStream(out, manifest)) {
            jar.flush();
        }
    }
}
