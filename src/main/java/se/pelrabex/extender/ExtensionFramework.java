/*
 * Starts one embedded Felix OSGi framework, gives the program its BundleContext and service
 * lookups, and holds one MTStore shared by all callers. start sets the cache folder, cleans it on
 * first init and exports the program's API packages. It then registers DefaultSQLEditor as the
 * SQLEditor service and installs every jar in the extensions folder before starting any of them.
 * Most other methods call getContext, so they need start to have run and stop not to have run
 * since.
 */
package se.pelrabex.extender;

import galvovan.ApplicationProfileManager;
import galvovan.sql.DefaultSQLEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.SQLEditor;

/**
 * The embedded OSGi framework that runs the extensions, and the program's one store. On start it
 * installs and starts every jar in the extensions folder.
 */
public final class ExtensionFramework {

    private static final Logger LOG = Logger.getLogger(ExtensionFramework.class.getName());
    /**
     * Packages the system bundle exports, so extension bundles can import the program's API types.
     */
    private static final String EXPORTED = "se.pelrabex.extender, se.pelrabex.extensions.datasources, "
            + "se.pelrabex.extensions.publish, se.pelrabex.extensions.publish.custom, se.pelrabex.extensions.store, "
            + "se.pelrabex.extensions.store.connection, se.pelrabex.extensions.ui, se.pelrabex.extensions.uploadservice";
    /**
     * Created when the class loads and independent of the framework, so getStore works before
     * start.
     */
    private static final MTStore STORE = new MTStore();
    private static Felix framework;

    private ExtensionFramework() {
    }

    public static synchronized void start() throws BundleException {
        // A second start is ignored while a framework is running.
        if (framework != null) {
            return;
        }
        ApplicationProfileManager profile = ApplicationProfileManager.instance();
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, profile.getFrameworkCachePath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXPORTED);
        config.put("felix.service.urlhandlers", "false");
        Felix felix = new Felix(config);
        felix.start();
        // Assigned only after felix.start succeeds, so a failed start leaves start callable again.
        framework = felix;
        // getContext reads framework, so registration must follow the assignment.
        getContext().registerService(SQLEditor.class, new DefaultSQLEditor(), null);

        File extensions = new File(profile.getExtensionsPath());
        // Makes sure the folder exists before it is listed.
        extensions.mkdirs();
        List<Bundle> installed = new ArrayList<>();
        for (File jar : extensions.listFiles((dir, name) -> name.endsWith(".jar"))) {
            try {
                installed.add(getContext().installBundle(jar.toURI().toString()));
            } catch (BundleException ex) {
                // Failures are logged per jar and the remaining jars still install.
                LOG.log(Level.SEVERE, "Could not install extension " + jar, ex);
            }
        }
        // Starting only after every jar is installed lets a bundle's imports resolve against one
        // listed later in the folder.
        for (Bundle bundle : installed) {
            try {
                bundle.start();
            } catch (BundleException ex) {
                LOG.log(Level.SEVERE, "Could not start extension " + bundle.getSymbolicName(), ex);
            }
        }
    }

    public static synchronized void stop() {
        if (framework == null) {
            return;
        }
        try {
            framework.stop();
            // Waits at most 10 seconds; framework is cleared afterwards even if stopping failed or
            // timed out, so start can make a new one.
            framework.waitForStop(10000);
        } catch (BundleException | InterruptedException ex) {
            LOG.log(Level.SEVERE, "Could not stop the extension framework", ex);
        }
        framework = null;
    }

    public static synchronized BundleContext getContext() {
        return framework.getBundleContext();
    }

    public static MTStore getStore() {
        return STORE;
    }

    public static ServiceTracker createServiceTracker(String className) {
        return new ServiceTracker(getContext(), className, null);
    }

    /**
     * Waits up to timeout milliseconds for a service of the class whose component.name is
     * componentName and that matches filter when one is given.
     */
    public static Optional<Object> waitForServices(String className, String componentName, String filter, long timeout) {
        // For example className "a.B", componentName "c" and filter "(x=1)" give
        // "(&(objectClass=a.B)(component.name=c)(x=1))"; filter must itself be a parenthesised
        // LDAP filter.
        String match = "(&(" + Constants.OBJECTCLASS + "=" + className + ")(component.name=" + componentName + ")"
                + (filter == null ? "" : filter) + ")";
        ServiceTracker tracker;
        try {
            tracker = new ServiceTracker(getContext(), getContext().createFilter(match), null);
        } catch (InvalidSyntaxException ex) {
            // A bad filter is rethrown unchecked, with the built string as its message.
            throw new IllegalArgumentException(match, ex);
        }
        tracker.open();
        try {
            // Returns at once if a match is already registered and is empty on timeout; a timeout
            // of 0 waits without limit.
            return Optional.ofNullable(tracker.waitForService(timeout));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } finally {
            tracker.close();
        }
    }

    public static <T> T getService(Class<T> type) {
        ServiceReference<T> reference = getContext().getServiceReference(type);
        // Null when no service of the type is registered; with several, the framework picks the
        // highest ranking, then the lowest service id.
        return reference == null ? null : getContext().getService(reference);
    }

    /**
     * The installed bundles other than the framework itself.
     */
    public static List<Bundle> getInstalledPlugins() {
        List<Bundle> plugins = new ArrayList<>(Arrays.asList(getContext().getBundles()));
        // Bundle id 0 is the system bundle, which is the framework itself.
        plugins.removeIf(bundle -> bundle.getBundleId() == 0);
        return plugins;
    }
}
