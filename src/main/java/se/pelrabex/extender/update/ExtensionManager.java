/*
 * Fetches the update server's list of offered extensions once and answers every version question
 * from that cached list: which offered versions are newer than an installed one, and which is
 * newest. offered() fills the cache lazily, and each query method reads from it. Installs and
 * updates share one path. download() writes a temporary jar and reports progress to the
 * InstallCallback. intoExtensions() copies that jar into the profile's extensions folder. The OSGi
 * framework then installs or updates the bundle from the copy.
 */
package se.pelrabex.extender.update;

import galvovan.Application;
import galvovan.ApplicationProfileManager;
import galvovan.language.Babel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.InstallCallback;

/**
 * Installs and updates extensions from the plugin update server. The server lists the extensions
 * it offers for a program version at extensions?version=V, a line each: name, version and jar,
 * separated by tabs; a jar is downloaded from jars/NAME.
 */
public class ExtensionManager {

    /**
     * Always ends in "/", so the relative paths appended in offered() and download() land under
     * it.
     */
    private final String server;
    /**
     * Null until the first fetch succeeds. From then on the same list is returned for the life of
     * this manager.
     */
    private List<Extension> offered;

    public ExtensionManager(String server) {
        this.server = server.endsWith("/") ? server : server + "/";
    }

    /**
     * The newest version of each extension the server offers for this program's version.
     */
    public List<Extension> getKnownCompatible() throws ExtensionManagerException {
        List<Extension> newest = new ArrayList<>();
        for (Extension extension : offered()) {
            // An older entry of the same name is dropped, then the current one is added only if no
            // entry of its name remains. For A 1.0, A 1.2, A 1.1 in that order: 1.0 is added; 1.2
            // drops it and is added; 1.1 drops nothing and is skipped, leaving A 1.2. Of two equal
            // versions, the one listed first stays.
            newest.removeIf(known -> known.getName().equals(extension.getName())
                    && known.getVersion().compareTo(extension.getVersion()) < 0);
            if (newest.stream().noneMatch(known -> known.getName().equals(extension.getName()))) {
                newest.add(extension);
            }
        }
        return newest;
    }

    public Extension createExtensionFromBundle(Bundle bundle) {
        // The jar is null because an installed bundle has no server jar name. Version parsing
        // stops at the first non-numeric part, so 1.0.0.beta compares as 1.0.0.
        return new Extension(bundle.getSymbolicName(), new Extension.Version(bundle.getVersion().toString()), null);
    }

    /**
     * Present when the server knows the extension.
     */
    public Optional<UpdateInfo> getUpdateInfo(Extension extension) throws ExtensionManagerException {
        for (Extension known : offered()) {
            if (known.getName().equals(extension.getName())) {
                // Present as soon as any offered entry has the same name, compared exactly, even
                // when none of its versions is newer; the version list is then empty.
                return Optional.of(new UpdateInfo(extension, getUpdatable(extension)));
            }
        }
        return Optional.empty();
    }

    /**
     * The versions newer than the extension's that the server offers.
     */
    public List<Extension.Version> getUpdatable(Extension extension) throws ExtensionManagerException {
        List<Extension.Version> versions = new ArrayList<>();
        // newer() keeps only strictly greater versions, in the server's listing order.
        for (Extension newer : newer(extension.getName(), extension.getVersion())) {
            versions.add(newer.getVersion());
        }
        return versions;
    }

    /**
     * The newest offered version of the bundle's extension that is newer than the bundle, or null.
     */
    public Extension findCompatible(Bundle bundle) throws ExtensionManagerException {
        Extension newest = null;
        for (Extension newer : newer(bundle.getSymbolicName(), new Extension.Version(bundle.getVersion().toString()))) {
            // Keeps the greatest of the newer versions; on a tie the one listed first stays. Null
            // when the server knows no newer version or no such name.
            if (newest == null || newest.getVersion().compareTo(newer.getVersion()) < 0) {
                newest = newer;
            }
        }
        return newest;
    }

    public void installExtension(Extension extension, InstallCallback callback) throws ExtensionManagerException {
        // The copy in the extensions folder, not the temporary download, becomes the bundle's
        // location, given as a file URI.
        File jar = intoExtensions(download(extension, callback), extension);
        try {
            ExtensionFramework.getContext().installBundle(jar.toURI().toString()).start();
        } catch (BundleException ex) {
            // Wrapped with no user message, so the exception takes the BundleException's message
            // and is not displayable.
            throw new ExtensionManagerException(null, ex);
        }
        callback.extensionInstalled(extension, jar);
    }

    /**
     * Copies the bundle's jar into the backup folder, then replaces it with the extension's jar.
     */
    public void updateExtension(Bundle bundle, Extension extension, InstallCallback callback)
            throws ExtensionManagerException {
        // The bundle's location must be an absolute file: URI. Otherwise URI.create or the File
        // constructor throws IllegalArgumentException, which is not wrapped.
        File old = new File(URI.create(bundle.getLocation()));
        File backup = new File(new File(extensionsFolder(), "backup"), old.getName());
        try {
            Files.createDirectories(backup.getParentFile().toPath());
            // The backup goes to extensions/backup under the old jar's file name and replaces any
            // earlier backup of that name. It is made before the download, so a failed download
            // leaves the installed jar in place.
            Files.copy(old.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            callback.extensionBackuped(extension, backup);
            File jar = intoExtensions(download(extension, callback), extension);
            // When the server's jar name matches the old file's name, the copy has already
            // overwritten it in place, and deleting it would remove the new jar.
            if (!jar.equals(old)) {
                Files.deleteIfExists(old.toPath());
            }
            try (InputStream in = Files.newInputStream(jar.toPath())) {
                bundle.update(in);
            }
            callback.extensionUpdated(extension, jar);
        } catch (IOException | BundleException ex) {
            // IOException and BundleException alike are wrapped with no user message.
            throw new ExtensionManagerException(null, ex);
        }
    }

    /**
     * Entries with exactly this name and a strictly greater version. Parts compare as numbers, so
     * 1.0.10 is newer than 1.0.9, while 1.0 and 1.0.0 are equal and not newer.
     */
    private List<Extension> newer(String name, Extension.Version version) throws ExtensionManagerException {
        List<Extension> newer = new ArrayList<>();
        for (Extension known : offered()) {
            if (known.getName().equals(name) && known.getVersion().compareTo(version) > 0) {
                newer.add(known);
            }
        }
        return newer;
    }

    private List<Extension> offered() throws ExtensionManagerException {
        if (offered == null) {
            List<Extension> list = new ArrayList<>();
            // The program's version is URL-encoded as the query value, so the server receives
            // Application.getVersion() unchanged.
            String url = server + "extensions?version=" + URLEncoder.encode(Application.getVersion(), StandardCharsets.UTF_8);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new URL(url).openStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // A line must split into exactly three fields; other lines are skipped
                    // silently. split drops trailing empty strings, so "a\t1.0\t" yields two
                    // fields and is skipped.
                    String[] fields = line.split("\t");
                    if (fields.length == 3) {
                        list.add(new Extension(fields[0], new Extension.Version(fields[1]), fields[2]));
                    }
                }
            } catch (IOException ex) {
                throw serverFailure(ex);
            }
            // Assigned only after the whole response is read, so an IOException mid-read leaves
            // the cache null and a later call fetches again.
            offered = list;
        }
        return offered;
    }

    private File download(Extension extension, InstallCallback callback) throws ExtensionManagerException {
        try {
            // The listed jar name becomes one path segment under jars/. URLEncoder uses form
            // encoding, so a space becomes "+".
            URLConnection connection = new URL(server + "jars/" + URLEncoder.encode(extension.getJar(), StandardCharsets.UTF_8))
                    .openConnection();
            // -1 when the server sends no length; it is passed to the callback as is.
            long total = connection.getContentLengthLong();
            // The extension's name is the temp-file prefix; File.createTempFile throws
            // IllegalArgumentException for a prefix shorter than three characters.
            File jar = File.createTempFile(extension.getName(), ".jar");
            jar.deleteOnExit();
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(jar.toPath())) {
                byte[] buffer = new byte[8192];
                long read = 0;
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    read += n;
                    // Reported after every chunk with the running total. A 20000-byte jar read in
                    // full 8192-byte chunks reports 8192, 16384, 20000; chunks may be shorter.
                    callback.extensionDownloading(extension, read, total);
                }
            }
            callback.extensionDownloaded(extension, jar);
            return jar;
        } catch (IOException ex) {
            throw serverFailure(ex);
        }
    }

    private File intoExtensions(File downloaded, Extension extension) throws ExtensionManagerException {
        // Named by the server's jar name, not the bundle's name; an existing file of that name is
        // replaced.
        File jar = new File(extensionsFolder(), extension.getJar());
        try {
            Files.copy(downloaded.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new ExtensionManagerException(null, ex);
        }
        return jar;
    }

    private static File extensionsFolder() {
        return new File(ApplicationProfileManager.instance().getExtensionsPath());
    }

    private ExtensionManagerException serverFailure(IOException ex) {
        // A localized message built from the server's base URL and the exception's text. Unlike
        // the other wrapped failures, this one is displayable.
        String message = Babel.getInstance().getLanguageBundle().getString("Update_server_%s_failed_%s");
        return new ExtensionManagerException(String.format(message, server, ex), ex);
    }

    /**
     * An extension the server knows, with its newer versions there.
     */
    public static class UpdateInfo {

        private final Extension extension;
        private final List<Extension.Version> versions;

        /**
         * Package-private, so only this package creates one. The list is stored as passed in.
         */
        UpdateInfo(Extension extension, List<Extension.Version> versions) {
            this.extension = extension;
            this.versions = versions;
        }

        public Extension getExtension() {
            return extension;
        }

        public List<Extension.Version> getVersions() {
            return versions;
        }
    }
}
