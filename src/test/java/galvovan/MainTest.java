/*
 * Starts the whole program once in GUI mode under a test home, before the tests run. The tests
 * then check the main window, the folders created in that home and the About dialog's painted
 * content. The last test runs the program in separate JVMs to check the retired start flags.
 */
package galvovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.about.AboutDialog;
import galvovan.repository.manager.RepositoryManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest {

    /**
     * Must equal the home given on the command line in start; the test expects that placeholder to
     * be replaced by the GALVOVAN_TEST_HOME variable.
     */
    private static final String HOME = Paths.get(System.getenv("GALVOVAN_TEST_HOME"), "other").toString();

    @BeforeAll
    static void start() throws Exception {
        Main.main(new String[] { "-gui", "-user.home=%galvovan_test_home%/other" });
        // Blocks until the repository manager shows, so no test runs before startup has finished.
        Ui.window(RepositoryManager.class, manager -> true);
    }

    @Test
    void startOpensMainWindowAndManagerUnderTheGivenHome() {
        assertTrue(Application.getMainFrame().isShowing());
        assertEquals(HOME, System.getProperty("user.home"));
        assertTrue(new File(HOME, ".galvovan/repositories").isDirectory());
        assertTrue(new File(HOME, ".galvovan/extensions").isDirectory());
    }

    @Test
    void helpAboutShowsTheSplashImage() {
        JMenuItem about = Application.getMainFrame().getJMenuBar().getMenu(1).getItem(0);
        javax.swing.SwingUtilities.invokeLater(about::doClick);
        AboutDialog dialog = Ui.window(AboutDialog.class, d -> true);
        // Sizes, layout and paint in one event so that a late resize from the window system is
        // seen whole.
        BufferedImage[] image = new BufferedImage[1];
        Ui.edt(() -> {
            dialog.validate();
            // The image is sized from the content pane after validate, so it covers exactly the
            // painted area.
            image[0] = new BufferedImage(dialog.getContentPane().getWidth(), dialog.getContentPane().getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            dialog.getContentPane().paint(image[0].getGraphics());
            dialog.dispose();
        });
        boolean versionText = false;
        // Looks for any white pixel in a 45 by 11 pixel band near the lower left of the pane, from
        // 30 to 20 pixels above the bottom, taken as the version text.
        for (int x = 15; x < 60; x++) {
            for (int y = image[0].getHeight() - 30; y < image[0].getHeight() - 19; y++) {
                versionText |= image[0].getRGB(x, y) == Color.WHITE.getRGB();
            }
        }
        assertTrue(versionText);
    }

    @Test
    void oldStartFlagsLogAndExitZero() throws Exception {
        for (String[] flag : new String[][] { { "-usb", "USB start no longer available" },
                { "-jnlp", "Java WebStart no longer available" } }) {
            // Each flag runs in its own JVM with this test's class path, and the test expects that
            // process to end with status 0. Standard error is merged so the message is read from
            // one stream.
            Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "galvovan.Main", flag[0]).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, process.waitFor());
            assertTrue(output.contains(flag[1]), output);
        }
    }
}
