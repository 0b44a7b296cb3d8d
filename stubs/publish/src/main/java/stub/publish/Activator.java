// Stand-in for the publish extensions, which are not part of this project: registers the
// services that the command-line export looks for.
package stub.publish;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.uploadservice.UploadService;

public class Activator implements BundleActivator {

    static final String[] COMPONENTS = { "se.pelrabex.mt.publish.html.publish-service",
            "se.pelrabex.mt.publish.html.publish-html-v2", "se.pelrabex.mt.publish.html.report-publish-service" };

    @Override
    public void start(BundleContext context) {
        for (String component : COMPONENTS) {
            Hashtable<String, Object> properties = new Hashtable<>();
            properties.put("component.name", component);
            context.registerService(PublishService.class, new StubPublishService(), properties);
        }
        context.registerService(PublishProfileLocatorService.class, new StubProfileLocator(), null);
        context.registerService(UploadService.class, new StubUploadService(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
