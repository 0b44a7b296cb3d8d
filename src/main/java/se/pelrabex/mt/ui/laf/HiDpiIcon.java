package se.pelrabex.mt.ui.laf;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An icon read from a URL. Java 9 and later scale it to the screen's resolution when painting.
 */
public class HiDpiIcon extends ImageIcon {

    public HiDpiIcon(URL url) {
        super(url);
    }
}
