package se.pelrabex.extensions.publish;

/**
 * A named set of publishing settings that a PublishService can publish.
 */
public interface PublishProfile {

    String getTitle();
}
