/*
 * Runs the export command end to end against a new repository in a temporary home. A stub publish
 * service is registered in the extension framework. The test checks the published page, the
 * clearing of earlier output and the exit codes for bad arguments.
 */
package galvovan.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import galvovan.repository.manager.LocalRepositorySourceModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

class CommandLineInterfaceTest {

    @TempDir
    Path home;

    @Test
    void exportPublishesTheProfileIntoTheOutputFolder() throws Exception {
        // The repository is created under this home before the framework starts, and the same home
        // is passed again on the command line.
        System.setProperty("user.home", home.toString());
        LocalRepositorySourceModel model = new LocalRepositorySourceModel(ExtensionFramework.getStore());
        model.createRepository(model.getSourceDirectory(), "Repo");
        Path profile = Files.writeString(home.resolve("my.profile"), "Profile");
        Path out = home.resolve("out");
        Files.createDirectories(out);
        // A leftover page in the output folder, which the upload's .html filter is expected to
        // remove.
        Files.writeString(out.resolve("old.html"), "earlier run");
        ExtensionFramework.start();
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("component.name", new String[] { "se.pelrabex.mt.publish.html.publish-service",
                "se.pelrabex.mt.publish.html.publish-html-v2", "se.pelrabex.mt.publish.html.report-publish-service" });
        ExtensionFramework.getContext().registerService(PublishService.class, new PageService(), properties);

        assertEquals(0, CommandLineInterface.execute(new String[] { "export", "-profile", profile.toString(), "-output",
                out.toString(), "-repository", "Repo", "title=Hello", "-user.home=" + home }));
        // The page holds the profile title, title parameter, repository name and language count:
        // Profile, Hello, Repo and 1 for a new repository.
        assertEquals("Profile Hello Repo 1", Files.readString(out.resolve("page.html")));
        assertEquals(false, Files.exists(out.resolve("old.html")));

        // Exit code 1 is expected for a profile file that does not exist, and 2 for a missing
        // -output argument or an unknown command.
        assertEquals(1, CommandLineInterface.execute(new String[] { "export", "-profile", "missing.profile", "-output", "out" }));
        assertEquals(2, CommandLineInterface.execute(new String[] { "export", "-profile", profile.toString() }));
        assertEquals(2, CommandLineInterface.execute(new String[] { "unknown" }));
    }

    /**
     * Publishes a page naming the profile, the title parameter, the open repository and its number
     * of languages.
     */
    private static class PageService implements PublishService {

        public boolean isImportCompatible(File profileFile) {
            return true;
        }

        public PublishProfile importProfile(File profileFile) {
            // The lambda implements PublishProfile; its title is Profile only for a file named
            // my.profile.
            return () -> profileFile.getName().equals("my.profile") ? "Profile" : "";
        }

        public boolean isCompatible(PublishProfile profile) {
            return true;
        }

        public void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress,
                Map<String, Object> parameters, boolean preview) {
            try {
                Path folder = Files.createTempDirectory("page");
                Files.writeString(folder.resolve("page.html"), profile.getTitle() + " " + parameters.get("title") + " "
                        + ExtensionFramework.getStore().getConnection().getName() + " "
                        + ExtensionFramework.getStore().getCurrentLanguages().size());
                // The filter makes the upload remove the target's existing .html files before the
                // new page is copied.
                target.upload(folder.toFile(), (path, name) -> name.endsWith(".html"), progress);
            } catch (Exception ex) {
                // Failures go to the progress callback instead of being thrown.
                progress.exception(ex);
            }
        }
    }
}
