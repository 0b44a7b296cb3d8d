/*
 * Shows an About window whose whole content is one custom-painted panel: the splash image, with
 * the version name drawn near its lower-left corner. Clicking the image opens the product web site
 * in the default browser. If THIRD-PARTY.txt exists in the working directory, a white label in the
 * lower-right corner opens that file and turns orange while hovered; otherwise the label is
 * hidden. The window is sized from the image, not from the layout.
 */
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

public class AboutDialog extends UIDialog {
  /**
   * Field initialisers run after the UIDialog constructor returns and before the constructor body,
   * so this bundle is ready when initComponents calls setTitle.
   */
  private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

  private final HiDpiIcon image =
      new HiDpiIcon(getClass().getResource("/images/new_splash.png"));

  private final Path licensesPath;

  private JLabel licensesLabel;
  private javax.swing.JPanel imagePanel;

  /**
   * Creates new form about
   */
  public AboutDialog(java.awt.Frame parent, boolean modal) {
    super(parent, modal);

    // Must run first, because it creates licensesLabel and imagePanel, which the following lines
    // use.
    initComponents();

    // Resolved against user.dir, the process working directory, so the link only appears when that
    // directory holds the file.
    licensesPath = Paths.get(System.getProperty("user.dir"), "THIRD-PARTY.txt");
    if (Files.exists(licensesPath)) {
      licensesLabel.setText(
          Babel.getInstance().getLanguageBundle().getString(
              "galvovan.about.aboutdialog.licensesLink"));
      licensesLabel.setForeground(Color.WHITE);
    } else {
      licensesLabel.setVisible(false);
    }

    this.imagePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Replaces the size that pack() chose in initComponents: the image width by the image height
    // plus 32 pixels.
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
        // The baseline sits 19 pixels above the panel bottom and 15 pixels from the left; a
        // 400-pixel-high panel draws the text at y = 381.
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

    imagePanel = createPanel();
    licensesLabel = new JLabel();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle(langBundle.getString("About"));
    setResizable(false);

    imagePanel.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        imagePanelMouseClicked(evt);
      }
    });

    // Placeholder text; the constructor replaces it with the localized link text or hides the
    // label.
    licensesLabel.setText("jLabel1");
    licensesLabel.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        licensesLabelMouseClicked(evt);
      }

      public void mouseEntered(java.awt.event.MouseEvent evt) {
        licensesLabelMouseEntered(evt);
      }

      public void mouseExited(java.awt.event.MouseEvent evt) {
        licensesLabelMouseExited(evt);
      }
    });

    javax.swing.GroupLayout imagePanelLayout = new javax.swing.GroupLayout(imagePanel);
    imagePanel.setLayout(imagePanelLayout);
    // The leading gaps (669 wide, 273 high, each able to grow to Short.MAX_VALUE) push the label
    // into the bottom-right corner, with a default container gap after it.
    imagePanelLayout.setHorizontalGroup(
        imagePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, imagePanelLayout.createSequentialGroup()
                .addContainerGap(669, Short.MAX_VALUE).addComponent(licensesLabel).addContainerGap()));
    imagePanelLayout.setVerticalGroup(
        imagePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, imagePanelLayout.createSequentialGroup()
                .addContainerGap(273, Short.MAX_VALUE).addComponent(licensesLabel).addContainerGap()));

    licensesLabel.getAccessibleContext().setAccessibleName("licenseLable");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(imagePanel,
            javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE));
    layout.setVerticalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(imagePanel,
            javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE));

    pack();
  }

  private void imagePanelMouseClicked(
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

  private void licensesLabelMouseClicked(
      java.awt.event.MouseEvent evt) {
    try {
      // Opens the text file with the desktop's default handler; failures are printed to standard
      // error, not shown to the user.
      Desktop.getDesktop().browse(licensesPath.toUri());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void licensesLabelMouseEntered(
      java.awt.event.MouseEvent evt) {
    // The label has no hand cursor, so this colour change on hover and the reset on exit are its
    // only hover cue.
    licensesLabel.setForeground(Color.ORANGE);
  }

  private void licensesLabelMouseExited(
      java.awt.event.MouseEvent evt) {
    licensesLabel.setForeground(Color.WHITE);
  }
}
