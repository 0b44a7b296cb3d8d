package se.pelrabex.extensions.uploadservice;

import java.io.IOException;
import java.util.List;

/**
 * A service that keeps upload profiles.
 */
public interface UploadService {

    List<UploadProfile> loadProfiles() throws IOException;
}
