package galvovan;

import java.nio.file.Paths;

/**
 * The program's settings. Each is read when asked, so a user.home set by Main applies, and each
 * can be overridden with a system property of its own name (-DlocalRepositoryPath=...).
 */
public class ApplicationProfileManager {

    private static final ApplicationProfileManager INSTANCE = new ApplicationProfileManager();

    public static ApplicationProfileManager instance() {
        return INSTANCE;
    }

    public String getLocalRepositoryPath() {
        return setting("localRepositoryPath", underHome("repositories"));
    }

    public String getExtensionsPath() {
        return setting("extensionsPath", underHome("extensions"));
    }

    public String getFrameworkCachePath() {
        return setting("frameworkCachePath", underHome("framework-cache"));
    }

    public String getPluginUpdateServer() {
        return setting("pluginUpdateServer", "http://localhost:8765/");
    }

    public boolean isFoldersEnabled() {
        return Boolean.parseBoolean(setting("foldersEnabled", "true"));
    }

    private static String setting(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    private static String underHome(String folder) {
        return Paths.get(System.getProperty("user.home"), ".galvovan", folder).toString();
    }
}
