package galvovan.about;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Splash-image dialog. A click on the image opens the product web site, and a click on the label
 * opens the third-party licence file when it exists.
 */
public class AboutDialog extends UIDialog {
  private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

  private final HiDpiIcon image =
      new HiDpiIcon(getClass().getResource("/images/new_splash.png"));

  private final Path licensesPath;

  private JLabel jLabel1;
  private javax.swing.JPanel jPanel1;

  /**
   * Creates new form about
   */
  public AboutDialog(java.awt.Frame parent, boolean modal) {
    super(parent, modal);

    initComponents();

    // Resolved against the working directory. When the file is absent the label is hidden, so its
    // click handler cannot open a missing file.
    licensesPath = Paths.get(System.getProperty("user.dir"), "THIRD-PARTY.txt");
    if (Files.exists(licensesPath)) {
      // Overwrites the placeholder text set in initComponents, so it must run after that call.
      jLabel1.setText(
          Babel.getInstance().getLanguageBundle().getString(
              "galvovan.about.aboutdialog.licensesLink"));
      jLabel1.setForeground(Color.WHITE);
    } else {
      jLabel1.setVisible(false);
    }

    this.jPanel1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Overrides the size from pack(), giving the image size plus 32 pixels of height.
    setSize(image.getIconWidth(), image.getIconHeight() + 32);
  }

  private JPanel createPanel() {
    return new JPanel() {
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        ((Graphics2D) g).addRenderingHints((Map<?, ?>)
            Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints"));
        image.paintIcon(this, g, -1, -1);

        g.setFont(new Font("Arial", Font.PLAIN, 14));
        g.setColor(Color.WHITE);

        String str = "Version " + Application.getVersionName();

        int x = 15;
        // Baseline 19 pixels above the bottom edge, 15 from the left.
        int y = getHeight() - 19;

        g.drawString(str, x, y);
      }
    };
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  private void initComponents() {

    jPanel1 = createPanel();
    jLabel1 = new JLabel();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle(langBundle.getString("About"));
    setResizable(false);

    jPanel1.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        jPanel1MouseClicked(evt);
      }
    });

    jLabel1.setText("jLabel1");
    jLabel1.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        jLabel1MouseClicked(evt);
      }

      public void mouseEntered(java.awt.event.MouseEvent evt) {
        jLabel1MouseEntered(evt);
      }

      public void mouseExited(java.awt.event.MouseEvent evt) {
        jLabel1MouseExited(evt);
      }
    });

    javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    // The large container gaps grow up to Short.MAX_VALUE, keeping the label pinned to the
    // bottom-right corner.
    jPanel1Layout.setHorizontalGroup(
        jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(669, Short.MAX_VALUE).addComponent(jLabel1).addContainerGap()));
    jPanel1Layout.setVerticalGroup(
        jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(273, Short.MAX_VALUE).addComponent(jLabel1).addContainerGap()));

    jLabel1.getAccessibleContext().setAccessibleName("licenseLable");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jPanel1,
            javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE));
    layout.setVerticalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jPanel1,
            javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE));

    pack();
  }

  /**
   * Swing delivers a mouse event to the deepest component with a mouse listener. Clicks on the
   * label therefore go to the label, and this handler sees clicks on the rest of the image.
   */
  private void jPanel1MouseClicked(
      java.awt.event.MouseEvent evt) {
    try {
      Desktop.getDesktop().browse(new URI("http://www.product-site.example"));
    } catch (MalformedURLException ex) {
      Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
    } catch (URISyntaxException ex) {
      Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(AboutDialog.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  private void jLabel1MouseClicked(
      java.awt.event.MouseEvent evt) {
    try {
      Desktop.getDesktop().browse(licensesPath.toUri());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void jLabel1MouseEntered(
      java.awt.event.MouseEvent evt) {
    jLabel1.setForeground(Color.ORANGE);
  }

  private void jLabel1MouseExited(
      java.awt.event.MouseEvent evt) {
    jLabel1.setForeground(Color.WHITE);
  }
}
