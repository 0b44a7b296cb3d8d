package galvovan;

import galvovan.gui.MainFrame;
import galvovan.gui.Splash;
import galvovan.gui.SplashScreen;

import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;

/**
 * The program's version and its windowed start.
 */
public class Application {

    public static final boolean WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");

    private static MainFrame mainFrame;

    public static String getVersion() {
        return "5.0";
    }

    public static String getVersionName() {
        return "5.0.4";
    }

    /**
     * Shows the splash while the extension framework starts and the main window is built, then
     * shows the main window with the repository manager open.
     */
    public static void runGUI() throws Exception {
        // Where no desktop session gives font smoothing (X11 without one), the desktop font hints
        // that AboutDialog paints with would be missing.
        if (System.getProperty("awt.useSystemAAFontSettings") == null) {
            System.setProperty("awt.useSystemAAFontSettings", "on");
        }
        Splash splash = new SplashScreen();
        splash.show();
        splash.progress(10);
        ExtensionFramework.start();
        splash.progress(60);
        SwingUtilities.invokeAndWait(() -> mainFrame = new MainFrame());
        splash.progress(100);
        splash.hide();
        SwingUtilities.invokeLater(() -> {
            mainFrame.setVisible(true);
            mainFrame.openRepositoryManager();
        });
    }

    public static MainFrame getMainFrame() {
        return mainFrame;
    }
}
