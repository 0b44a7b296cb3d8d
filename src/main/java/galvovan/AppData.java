package galvovan;

import java.util.logging.Logger;

/**
 * The data of this run of the program; for now, the version it was started as, which it logs.
 */
public class AppData {

    public AppData(String version) {
        Logger.getLogger(AppData.class.getName()).info("Starting version " + version);
    }
}
