// Stand-in for the publish extensions, which are not part of this project: a profile read from a
// properties file (title, and page, the file name of the page; index.html when not given).
package stub.publish;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;

class StubProfile implements PublishProfile {

    private final Properties properties = new Properties();

    StubProfile(File file) throws PublishProfileException {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            properties.load(reader);
        } catch (IOException ex) {
            throw new PublishProfileException("Could not read " + file, ex);
        }
    }

    /** The folder that holds the profiles and uploads.properties. */
    static File folder() {
        return new File(System.getProperty("stub.publish.folder",
                new File(System.getProperty("user.home"), ".galvovan/publish").getPath()));
    }

    @Override
    public String getTitle() {
        return properties.getProperty("title", "");
    }

    String getPage() {
        return properties.getProperty("page", "index.html");
    }
}
