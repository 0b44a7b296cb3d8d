// Stand-in for the publish extensions, which are not part of this project: finds the *.profile
// files in the stand-in's folder.
package stub.publish;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;

class StubProfileLocator implements PublishProfileLocatorService {

    @Override
    public List<PublishProfile> findProfiles() throws PublishProfileException {
        List<PublishProfile> profiles = new ArrayList<>();
        File[] files = StubProfile.folder().listFiles((dir, name) -> name.endsWith(".profile"));
        for (File file : files == null ? new File[0] : files) {
            profiles.add(new StubProfile(file));
        }
        return profiles;
    }
}
