package se.pelrabex.extensions.publish;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.uploadservice.UploadProfile;

/**
 * A service that publishes the open repository by a profile and hands the result to an upload
 * profile.
 */
public interface PublishService {

    boolean isImportCompatible(File profileFile);

    PublishProfile importProfile(File profileFile) throws PublishProfileException;

    boolean isCompatible(PublishProfile profile);

    void publish(PublishProfile profile, UploadProfile target, ProgressCallback progress, Map<String, Object> parameters,
            boolean preview) throws MTAccessException, CustomPublishException, IOException;
}
