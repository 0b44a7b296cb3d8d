/*
 * Runs a publish job without the GUI. A publish profile is chosen from a profile file or by title,
 * and the choice also fixes the PublishService that will handle it; the upload target is chosen by
 * title or passed to export. export then calls that service's publish with the profile, the
 * target, the command-line parameters and a callback that logs progress. Services come from the
 * extension framework and are waited for, so the select methods can block for a minute or more.
 * CliFileUpload is a target that clears matching entries in a local directory and then copies the
 * output there.
 */
package galvovan.cli;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadException;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.mt.tools.file.FileUtil;

public class CustomExportCLI {

  private MTStore store = ExtensionFramework.getStore();
  /**
   * service and profile are set together by setProfileFile or setProfileName, and both must be
   * non-null before export.
   */
  private PublishService service;
  private PublishProfile profile;
  /**
   * Stays null unless setUploadProfileName runs; export then falls back to its argument and keeps
   * that value here.
   */
  private UploadProfile uploadProfile;
  private final Map<String, String> parameters;

  public CustomExportCLI(Map<String, String> p) {
    this.parameters = p;
    ServiceTracker st = ExtensionFramework.createServiceTracker(PublishService.class.getName());
    st.open();
  }

  public void setProfileFile(File profileFile) throws Exception {
    if (!profileFile.exists()) {
      throw new IllegalArgumentException("file does not exist: " + profileFile);
    }
    // Find the first service which can import this profile
    PublishService html = (PublishService) waitForService(PublishService.class.getName(),
        "se.pelrabex.mt.publish.html.publish-service");
    PublishService html2 = (PublishService) waitForService(PublishService.class.getName(),
        "se.pelrabex.mt.publish.html.publish-html-v2");
    PublishService report = (PublishService) waitForService(PublishService.class.getName(),
        "se.pelrabex.mt.publish.html.report-publish-service");

    try {
      if (html != null && html.isImportCompatible(profileFile)) {
        service = html;
        profile = html.importProfile(profileFile);
        return;
      }
      if (html2 != null && html2.isImportCompatible(profileFile)) {
        service = html2;
        profile = html2.importProfile(profileFile);
        return;
      }      
      if (report != null && report.isImportCompatible(profileFile)) {
        service = report;
        profile = report.importProfile(profileFile);
        return;
      }
    } catch (PublishProfileException ex) {
      // Import failures surface as unchecked exceptions, with the PublishProfileException as their
      // cause.
      throw new RuntimeException(ex);
    }

    throw new RuntimeException("Could not find a PublishService for the profile '" + profileFile + "'");
  }

  private Object waitForService(String className, String componentName) {
    // Waits up to 60,000 ms for the named component and returns null in place of an empty
    // Optional.
    return ExtensionFramework.waitForServices(className, componentName, null, 60 * 1000L).orElse(null);
  }

  /**
   * Opens a fresh tracker and waits up to the given seconds for at least one service to be
   * tracked. It then snapshots all tracked services and closes the tracker in the finally block.
   * An empty list means none appeared in time or the wait was interrupted.
   */
  private <T> List<T> waitForServices(Class<T> cls, int seconds) {
    List<T> result = new ArrayList();
    ServiceTracker st = ExtensionFramework.createServiceTracker(cls.getName());
    st.open();
    try {
      st.waitForService(seconds * 1000);
      Object[] services = st.getServices();
      // getServices returns null rather than an empty array when nothing is tracked.
      if (services != null) {
        for (Object s : services) {
          result.add((T) s);
        }
      }
    } catch (InterruptedException e) {
      // Return whatever was collected so far
      return result;
    } finally {
      st.close();
    }
    return result;
  }

  public void setProfileName(String name) throws Exception {
    PublishProfile candidate = null;

    for (PublishProfileLocatorService locator : waitForServices(PublishProfileLocatorService.class, 60)) {
      for (PublishProfile prof : locator.findProfiles()) {
        // Titles match case-insensitively, and later matches overwrite earlier ones, so the last
        // match across all locators is the one used.
        if (prof.getTitle().compareToIgnoreCase(name) == 0) {
          candidate = prof;
        }
      }
    }
    if (candidate == null) {
      throw new RuntimeException("Could not find profile with name: " + name);
    }

    long tryUntil = System.currentTimeMillis() + 60 * 1000L;

    // Retries for 60 seconds; each pass waits up to 1 second for PublishService instances and
    // takes the first one that reports the profile compatible.
    while (tryUntil > System.currentTimeMillis()) {
      for (PublishService service : waitForServices(PublishService.class, 1)) {
        if (service.isCompatible(candidate)) {
          this.service = service;
          this.profile = candidate;
          return;
        }
      }
    }
    Logger.getLogger(CustomExportCLI.class.getName()).log(Level.SEVERE, "Found a profile, but no service is compatible with it!");
    // With no compatible service, profile is cleared so that export fails with
    // IllegalStateException; no exception is thrown here.
    this.profile = null;
  }

  public void setUploadProfileName(String name) throws Exception {

    for (UploadService service : waitForServices(UploadService.class, 10)) {
      for (UploadProfile prof : service.loadProfiles()) {
        // Unlike setProfileName, the first case-insensitive title match wins and the search stops.
        if (prof.getTitle().compareToIgnoreCase(name) == 0) {
          uploadProfile = prof;
          return;
        }
      }
    }
    throw new RuntimeException("Could not find upload profile with name: " + name);
  }

  public void export(UploadProfile targetDirectory) throws MTAccessException, CustomPublishException, IOException {
    if (profile == null) {
      throw new IllegalStateException("No profile selected, setProfile...() must be called first");
    }

    if (service == null) {
      throw new IllegalStateException("No service, setProfile...() must be called first");
    }

    // An upload profile chosen by name takes precedence over the argument; otherwise the argument
    // is stored, so later exports on this instance reuse it.
    if (uploadProfile == null) {
      uploadProfile = targetDirectory;
      if (uploadProfile == null) {
        throw new IllegalStateException("No upload profile selected.");
      }
    }

    Map<String, Object> props = new HashMap();
    props.putAll(parameters);

      service.publish(profile, uploadProfile, new ProgressCallback() {
        private int steps;
        // The next percentage at which a progress line is logged; startStep resets it to 10.
        private int nextPercent;

        @Override
        public void startProgress(int steps) {
          this.steps = steps;
        }

        @Override
        public void startStep(int step, String description, boolean indeterminate) {
          nextPercent = 10;
          // step is zero-based, so the first of 3 steps logs as (1/3).
          String msg = String.format("%n%s (%d/%d) %s %n",
              description, step + 1, steps, new Date().toString());
          Logger.getLogger(this.getClass().getName()).log(Level.INFO, msg);
        }

        @Override
        public void stepProgress(int percent) {
          // Logs at most one threshold per call: a jump from 5 to 45 logs '10% ' and moves the
          // threshold to 20, so later calls catch up one 10-point step at a time.
          if (percent >= nextPercent) {
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, nextPercent + "% ");
            nextPercent += 10;
          }
        }

        @Override
        public void stepDescription(String description) {
        }

        @Override
        public void finished() {
        }

        @Override
        public boolean isUserAborting() {
          // Never requests an abort.
          return false;
        }

        @Override
        public void aborted() {
          Logger.getLogger(this.getClass().getName()).log(Level.INFO, "User aborted!");
        }

        @Override
        public void exception(Exception ex) {
          // Rethrows the exception unchecked, so it propagates into the publishing code that
          // called this callback.
          throw new RuntimeException(ex);
        }

        public void log(String msg) {
          Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Log: " + msg);
        }

        public boolean isGUI() {
          return false;
        }

        @Override
        public void logWarning(String msg) {
          Logger.getLogger(this.getClass().getName()).log(Level.INFO, "WARNING: " + msg);
        }
      }, props, false);
    }
 
  /**
   * Upload target backed by a local directory; getURL gives the directory's file URL, and the
   * target cannot be saved, removed or browsed.
   */
  public static class CliFileUpload implements UploadProfile {

    private File output;

    public CliFileUpload(File output) {
      this.output = output;
    }

    @Override
    public long getID() {
      return 0;
    }

    @Override
    public boolean isEditable() {
      return true;
    }

    @Override
    public void save() throws IOException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void remove() throws IOException {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTitle() {
      return "CLI File Upload";
    }

    @Override
    public String getDescription() {
      return "CLI File Upload";
    }

    @Override
    public URL getURL() {
      try {
        // Logs the error and returns null if the file cannot be turned into a URL.
        return output.toURI().toURL();
      } catch (MalformedURLException ex) {
        Logger.getLogger(CustomExportCLI.class.getName()).log(Level.SEVERE, null, ex);
        return null;
      }
    }

    public void upload(File source, BiFunction<Path, String, Boolean> removeExistingFilter,
        ProgressCallback progress) throws UploadException, IOException {

      // Cleanup errors, including a missing output directory reported by Files.list, are logged,
      // and the copy still runs.
      try {
        Logger.getLogger(CliFileUpload.class.getName()).log(Level.INFO, "Removing previous publications");
        removePreviousPublished(removeExistingFilter);
      } catch (Exception ex) {
        Logger.getLogger(CliFileUpload.class.getName()).log(Level.INFO,"Failed to remove previous publications", ex);
      }

      FileUtil.copyOverwriteDirectory(source, output);
    }

    @Override
    public Class<? extends UploadService> getUploadService() {
      return null;
    }

    @Override
    public boolean isWebbable() {
      return false;
    }

    @Override
    public boolean isBrowsable() {
      return false;
    }

    @Override
    public URL getBrowsableURL() throws MalformedURLException {
      throw new UnsupportedOperationException("Not supported.");
    }

    private void removePreviousPublished(BiFunction<Path, String, Boolean> removeExistingFilter)
        throws IOException {
      List<Path> removeFiles;
      // Lists only the direct children of output, and the filter gets each path together with its
      // file name. The listing is collected and its stream closed before anything is deleted.
      try (Stream<Path> list = Files.list(output.toPath())) {
        removeFiles = list.filter(
            path -> removeExistingFilter.apply(path, path.getFileName().toString())).collect(Collectors.toList());
      }
      // Regular files are deleted directly and directories are handed to FileUtil.deltree; other
      // entry types are left in place.
      for (Path p : removeFiles) {
        if (Files.isRegularFile(p)) {
          Files.delete(p);
        }
        if (Files.isDirectory(p)) {
          FileUtil.deltree(p.toFile());
        }
      }
    }
  }
}
