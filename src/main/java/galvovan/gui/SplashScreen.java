package galvovan.gui;

import galvovan.Application;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * Undecorated splash window showing an image, the version text and a progress bar along the bottom
 * edge. Progress is stored atomically so any thread can report it while painting happens on the
 * event thread.
 */
public class SplashScreen implements Splash {

    private final JWindow mWindow;
    private final HiDpiIcon mImage;
    private final AtomicInteger progress = new AtomicInteger(0);
    private Font font = UIManager.getFont("Label.font");

    public SplashScreen() {
        mWindow = new JWindow() {

            @Override
            public void paint(Graphics gr) {
                Graphics2D g2 = (Graphics2D) gr;

                // Make background transparent
                g2.setBackground(new Color(0, 0, 0, 0));
                // The clip can be smaller than the window during a partial repaint, so only it is
                // cleared, while the border and bar are placed by the window's size.
                Rectangle clip = g2.getClipBounds();
                g2.clearRect(clip.x, clip.y, clip.width, clip.height);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Draw the image
                mImage.paintIcon(this, g2, 0, 0);
                g2.setColor(UIColorScheme.PELRABEX_WINDOW_BORDER);
                // Width and height are reduced by one because drawRect covers one pixel more than
                // its arguments.
                g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

                // Draw the version text
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(font);
                g2.setColor(UIColorScheme.PELRABEX_BACKGROUND);
                String str = "Version " + Application.getVersionName();
                Point location = new Point(15, 344);
                g2.drawString(str, location.x, location.y);

                // Draw progress bar
                int progressValue = progress.get();
                // A value of -1 hides the progress bar entirely.
                if (progressValue != -1) {
                    // Maps 0..100 onto the width inside the one-pixel border, e.g. 50% of a
                    // 700-wide window gives round(0.5 * 698) = 349 pixels. Values above 100 are not
                    // clamped.
                    int width = Math.round(progressValue / 100f * (getWidth() - 2));
                    g2.setColor(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
                    // The bar is 4 pixels high and sits one pixel above the bottom border line.
                    g2.fillRect(1, getHeight() - 5, width, 4);
                }

            }

        };

        // Make window transparent
        mWindow.setBackground(new Color(0, 0, 0, 0));

        mImage = new HiDpiIcon(getClass().getResource("/images/new_splash.png"));

        // Set the size of our window
        mWindow.setSize(700, 354);

        // Place the window at the center of the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = mWindow.getWidth();
        int height = mWindow.getHeight();

        // Integer division centres the window, e.g. a 1920 wide screen gives (1920 - 700) / 2 =
        // 610.
        int x = (screenSize.width - width) / 2;
        int y = (screenSize.height - height) / 2;

        mWindow.setBounds(x, y, width, height);
    }

    @Override
    public void show() {
        // Window changes are posted to the event thread, so show, progress and hide may be called
        // from any thread.
        SwingUtilities.invokeLater(() -> {
            mWindow.setLocationRelativeTo(null);
            mWindow.setVisible(true);
        });
    }

    @Override
    public void progress(int percent) {
        // The value is set before the repaint is queued, so the paint always reads the latest
        // percent.
        progress.set(percent);
        SwingUtilities.invokeLater(() -> mWindow.repaint());

    }

    @Override
    public void hide() {
        SwingUtilities.invokeLater(() -> {
            // The check makes a repeated hide harmless once the window has been disposed.
            if (mWindow.isDisplayable())
                mWindow.dispose();
        });
    }
}
