package se.pelrabex.extender.update.gui;

import java.io.File;

import se.pelrabex.extender.update.Extension;

/**
 * Told of each stage while ExtensionManager installs or updates an extension.
 */
public interface InstallCallback {

    /**
     * @param totalBytes the jar's size, or -1 when the server did not say
     */
    void extensionDownloading(Extension ex, long bytesRead, long totalBytes);

    void extensionDownloaded(Extension ex, File bundleJarFile);

    void extensionBackuped(Extension ex, File backupPath);

    void extensionUpdated(Extension ex, File bundleJarFile);

    void extensionInstalled(Extension ex, File bundleJarFile);

    void extensionUninstalled(Extension ex);
}
