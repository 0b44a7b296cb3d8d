/*
 * Compares the extensions installed in the plugin framework with those a plugin update server
 * reports, then installs missing ones, lists available updates, or applies chosen updates. Each
 * public operation builds a fresh ExtensionManager for the server address taken from the
 * application profile, pairs every installed bundle with an Extension derived from it, and matches
 * extensions by name. Progress comes back through the InstallCallback methods, which push text
 * into one shared modal dialog on the Swing event thread. When headless the dialog is never
 * created and those GUI updates are skipped. After a successful run, install and update hide and
 * dispose the dialog through done, while check leaves it as it is.
 */
package se.pelrabex.extender.update;

import galvovan.ApplicationProfileManager;
import galvovan.language.Babel;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.osgi.framework.Bundle;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.update.gui.ExtensionUpdateDialog;
import se.pelrabex.extender.update.gui.InstallCallback;

public class AutoExtensionUpdater implements InstallCallback {

	/**
	 * Looked up once per instance; every user-visible title, message and log text below is fetched
	 * from it by key.
	 */
	private ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	private String serverAddr;
	/**
	 * Stays null in a headless environment, so each use below first checks isHeadless.
	 */
	private ExtensionUpdateDialog dialog;
	/**
	 * Incremented under this object's lock in startInstallOf, once per extension install started.
	 */
	private int installCounter = 0;

	public AutoExtensionUpdater() {
		serverAddr = ApplicationProfileManager.instance().getPluginUpdateServer();
		if (!isHeadless()) {
			// Modal dialog with no owner; setLocationRelativeTo(null) centres it on the screen.
			dialog = new ExtensionUpdateDialog(null, true);
			dialog.setTitle(langBundle.getString("Checking_for_updates"));
			dialog.setIndeterminate(false);
			dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			dialog.setLocationRelativeTo(null);
		}
	}

	/**
	 * Installs each compatible extension the server knows that has no installed bundle with an
	 * equal name; for example, if the server knows A, B and C and only A is installed, B and then
	 * C are installed. Only ExtensionManagerException is caught; on it the error view is shown and
	 * done is skipped, so that view stays open.
	 */
	public void install() {
		try {
			ExtensionManager em = new ExtensionManager(serverAddr);
			final List<Extension> knownExtensions = em.getKnownCompatible();
			final List<Extension> notInstalled = new ArrayList<>();
			final List<Map.Entry<Bundle, Extension>> installed = new ArrayList<>();
			for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
				installed.add(new AbstractMap.SimpleEntry<>(b, em.createExtensionFromBundle(b)));
			}
			for (Extension ext : knownExtensions) {
				boolean isInstalled = false;
				for (Map.Entry<Bundle, Extension> entry : installed) {
					Extension alreadyInst = entry.getValue();
					if (ext.getName().equals(alreadyInst.getName())) {
						isInstalled = true;
						break;
					}
				}
				if (!isInstalled) {
					notInstalled.add(ext);
				}
			}
			// startInstallOf is queued on the event thread before installExtension runs, so the
			// dialog names the extension before any download callback's update reaches it.
			for (Extension ext : notInstalled) {
				startInstallOf(ext);
				em.installExtension(ext, this);
			}
		} catch (ExtensionManagerException ex) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, langBundle.getString("Trying_to_install_available_extensions"), ex);
			if (ex.isDisplayable()) {
				showError(ex.getDisplayableError(), langBundle.getString("Could_not_install"), true);
				return;
			}
			showError(langBundle.getString("Unknown_error_in_automatic_update."), langBundle.getString("Could_not_update"), true);
			return;
		}
		done();
	}

	/**
	 * Returns update info for installed extensions that the server has info for and that have at
	 * least one updatable version, or an empty list if there are none. Any Throwable leads to an
	 * error view without a progress bar and a null result, so callers must tell null apart from
	 * empty.
	 */
	public List<ExtensionManager.UpdateInfo> check() {
		try {
			ExtensionManager em = new ExtensionManager(serverAddr);

			final List<Map.Entry<Bundle, Extension>> installed = new ArrayList<>();
			final List<ExtensionManager.UpdateInfo> hasUpdates = new ArrayList<>();

			for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
				installed.add(new AbstractMap.SimpleEntry<>(b, em.createExtensionFromBundle(b)));
			}
			for (Map.Entry<Bundle, Extension> entry : installed) {
				Extension ext = entry.getValue();

				final Optional<ExtensionManager.UpdateInfo> updateInfoOp = em.getUpdateInfo(ext);
				if (updateInfoOp.isPresent()) {
					final ExtensionManager.UpdateInfo updateInfo = updateInfoOp.get();
					final List<Extension.Version> versions = em.getUpdatable(ext);
					Collections.sort(versions);
					// Only whether the list is empty matters here; the versions themselves are not
					// passed on.
					if (!versions.isEmpty()) {
						hasUpdates.add(updateInfo);
					}
				}
			}
			return hasUpdates;
		} catch (Throwable t) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, langBundle.getString("Trying_to_update_automatically"), t);
			if (t instanceof ExtensionManagerException) {
				ExtensionManagerException eme = (ExtensionManagerException) t;
				if (eme.isDisplayable()) {
					showError(eme.getDisplayableError(), langBundle.getString("Could_not_update"), false);
					return null;
				}
			}
			showError(langBundle.getString("Unknown_error_in_automatic_update."), langBundle.getString("Could_not_update"), false);
			return null;
		}
	}

	/**
	 * Same as the two-argument form with no listener to notify.
	 */
	public List<Bundle> update(List<Extension> toUpdate) {
		return update(toUpdate, null);
	}

	/**
	 * Updates the installed bundles whose name equals one in toUpdate and returns the bundles that
	 * were updated. On failure it still returns the bundles finished before the error; for
	 * example, with toUpdate [A, B], if A succeeds and B throws, the result is [A] and the error
	 * view is shown instead of closing the dialog.
	 */
	public List<Bundle> update(List<Extension> toUpdate, UpdateListener ul) {
		List<Bundle> updatedSuccessfully = new ArrayList<>();
		try {
			ExtensionManager em = new ExtensionManager(serverAddr);

			final List<Map.Entry<Bundle, Extension>> installed = new ArrayList<>();

			for (Bundle b : ExtensionFramework.getInstalledPlugins()) {
				final Extension fromBundle = em.createExtensionFromBundle(b);
				for (Extension possibleMatch : toUpdate) {
					final String name = fromBundle.getName();
					final String compName = possibleMatch.getName();
					if (name.equals(compName)) {
						installed.add(new AbstractMap.SimpleEntry<>(b, fromBundle));
						// The break adds each bundle at most once, even if toUpdate holds the same
						// name twice.
						break;
					}
				}
			}
			for (Map.Entry<Bundle, Extension> entry : installed) {
				Bundle b = entry.getKey();
				Extension fromBundle = entry.getValue();

				if (em.getUpdateInfo(fromBundle).isPresent()) {
					final Extension ext = em.findCompatible(b);
					// A null result means no compatible replacement, so the bundle is skipped
					// without any message.
					if (ext != null) {
						startUpdateOf(fromBundle);
						em.updateExtension(b, ext, this);
						// Called after updateExtension returns, with the Extension built from the
						// old installed bundle.
						if (ul != null) {
							ul.updateDone(fromBundle);
						}
						updatedSuccessfully.add(b);
					}
				}
			}
		} catch (Throwable t) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, langBundle.getString("Trying_to_update_automatically"), t);
			if (t instanceof ExtensionManagerException) {
				ExtensionManagerException eme = (ExtensionManagerException) t;
				if (eme.isDisplayable()) {
					showError(eme.getDisplayableError(), langBundle.getString("Could_not_update"), true);
					return updatedSuccessfully;
				}
			}
			showError(langBundle.getString("Unknown_error_in_automatic_update."), langBundle.getString("Could_not_update"), true);
			return updatedSuccessfully;
		}
		done();
		return updatedSuccessfully;
	}

	/**
	 * Public way to close the dialog, through the same path as a successful run.
	 */
	public void hideAll() {
		done();
	}

	/**
	 * Reuses the shared dialog as an error view with a close button; showProgress only sets
	 * whether the progress bar is visible. When headless the message goes to the log as a warning
	 * instead.
	 */
	private void showError(final String error, final String title, final boolean showProgress) {
		final String msg = langBundle.getString("An_error_occured_while_updating:");
		if (isHeadless()) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, msg + ": " + error);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.setTitle(title);
					dialog.setProgressBarVisible(showProgress);
					dialog.setText(msg);
					dialog.setSecondText(error);
					dialog.showCloseButton();
					dialog.setIndeterminate(true);
					dialog.setVisible(true);
				}
			});
		}
	}

	/**
	 * Hides and then disposes the dialog on the event thread, after any Swing updates already
	 * queued.
	 */
	private void done() {
		if (!isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.setVisible(false);
					dialog.dispose();
				}
			});
		}
	}

	private void startInstallOf(final Extension ex) {
		synchronized (this) {
			installCounter++;
		}
		if (!isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.setTitle(String.format(langBundle.getString("Installing_%s"), ex.getName()));
					dialog.setText(String.format(langBundle.getString("Installing_%s"), ex.getName()));
					dialog.setSecondText("");
					dialog.setIndeterminate(true);
					dialog.setVisible(true);
				}
			});
		}
	}

	private void startUpdateOf(final Extension ex) {
		if (!isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.setTitle(String.format(langBundle.getString("Updating_%s"), ex.getName()));
					dialog.setText(String.format(langBundle.getString("Backing_up_extension_%s"), ex.getName()));
					dialog.setSecondText("");
					dialog.setIndeterminate(true);
					dialog.setVisible(true);
				}

			});
		}
	}

	@Override
	public void extensionDownloading(final Extension ex, final long bytesRead, final long totalBytes) {
		if (!isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.setText(String.format(langBundle.getString("Downloading_extension_%s_%s"), ex.getName(), ""));
					dialog.setIndeterminate(false);
					if (totalBytes != -1) {
						dialog.setProgressMax((int) totalBytes);
						dialog.setValue((int) bytesRead);
					} else {
						dialog.setIndeterminate(true);
					}
				}
			});
		}
	}

	@Override
	public void extensionDownloaded(final Extension ex, final File bundleJarFile) {
		if (!isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.setText(String.format(langBundle.getString("%s_%s_downloaded_to_%s"), ex.getName(), "", bundleJarFile.toString()));
					dialog.setSecondText(langBundle.getString("Copying_to_extensions_directory..."));
					dialog.setIndeterminate(true);
					Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, ex.getName() + " downloaded to " + bundleJarFile.getAbsolutePath());
				}
			});
		}
	}

	@Override
	public void extensionBackuped(final Extension ex, final File backupPath) {
		if (!isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.setText(String.format(langBundle.getString("Extension_%s_is_backed_up."), ex.getName()));
					dialog.setSecondText(String.format(langBundle.getString("Location_for_backup_is_%s"), backupPath.toString()));
					Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, ex.getName() + " backed up to " + backupPath.getAbsolutePath());
				}
			});
		}
	}

	@Override
	public void extensionUpdated(final Extension ex, final File bundleJarFile) {
		if (!isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.setText(String.format(langBundle.getString("Update_of_%s_done."), ex.getName()));
					dialog.setSecondText("");
					dialog.setIndeterminate(true);
					Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, ex.getName() + " updated and placed at " + bundleJarFile.getAbsolutePath());
				}
			});
		}
	}

	@Override
	public void extensionInstalled(final Extension ex, final File bundleJarFile) {
		if (!isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.setText(String.format(langBundle.getString("Installation_of_%s_done."), ex.getName()));
					dialog.setSecondText("");
					dialog.setIndeterminate(true);
					Logger.getLogger(AutoExtensionUpdater.class.getName()).log(Level.INFO, ex.getName() + " installed and placed at " + bundleJarFile.getAbsolutePath());
				}
			});
		}
	}

	@Override
	public void extensionUninstalled(final Extension ex) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Auto updater is trying to uninstall an extension.");
			}
		});
	}

	/**
	 * Queried fresh on each call rather than cached.
	 */
	private boolean isHeadless() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().isHeadlessInstance();
	}

	/**
	 * Notified once for each bundle that update has just updated.
	 */
	public interface UpdateListener {

		void updateDone(Extension ext);
	}
}
