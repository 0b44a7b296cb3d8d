package galvovan;

import java.util.logging.Logger;

/**
 * The data of this run of the program: the version it was started as.
 */
public class AppData {

    private final String version;

    public AppData(String version) {
        this.version = version;
        Logger.getLogger(AppData.class.getName()).info("Starting version " + version);
    }

    public String getVersion() {
        return version;
    }
}
