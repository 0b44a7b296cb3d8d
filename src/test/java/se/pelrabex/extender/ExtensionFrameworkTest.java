/*
 * Checks that ExtensionFramework.waitForServices finds a registered service only when the class
 * name, the component.name property and the optional filter all match it. The framework is started
 * once for the whole class and stopped after all tests, with user.home pointed at a JUnit
 * temporary folder.
 */
package se.pelrabex.extender;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtensionFrameworkTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // user.home is set before start so that anything the framework derives from the home
        // folder lands in the temporary folder.
        System.setProperty("user.home", home.toString());
        ExtensionFramework.start();
    }

    @AfterAll
    static void stop() {
        ExtensionFramework.stop();
    }

    @Test
    void waitForServicesMatchesClassComponentNameAndFilter() {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("component.name", "wanted");
        properties.put("kind", "a");
        // This is the only service registered with component name "wanted" and kind "a". Each
        // lookup below differs from it in at most one respect: the filter, the name or the class.
        ExtensionFramework.getContext().registerService(Runnable.class, () -> { }, properties);
        String runnable = Runnable.class.getName();

        assertTrue(ExtensionFramework.waitForServices(runnable, "wanted", null, 100).isPresent());
        assertTrue(ExtensionFramework.waitForServices(runnable, "wanted", "(kind=a)", 100).isPresent());
        // The class and the name match, but the filter (kind=b) does not, so the lookup waits out
        // its limit and returns empty.
        assertFalse(ExtensionFramework.waitForServices(runnable, "wanted", "(kind=b)", 100).isPresent());
        assertFalse(ExtensionFramework.waitForServices(runnable, "other", null, 100).isPresent());
        assertFalse(ExtensionFramework.waitForServices(Comparable.class.getName(), "wanted", null, 100).isPresent());
    }
}
