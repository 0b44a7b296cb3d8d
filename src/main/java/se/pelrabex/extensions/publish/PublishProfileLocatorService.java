package se.pelrabex.extensions.publish;

import java.util.List;

/**
 * A service that finds the publish profiles known to it.
 */
public interface PublishProfileLocatorService {

    List<PublishProfile> findProfiles() throws PublishProfileException;
}
