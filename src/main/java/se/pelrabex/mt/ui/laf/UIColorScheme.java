/*
 * Holds the program's window border, background and orange accent colours as shared constants; the
 * class cannot be instantiated.
 */
package se.pelrabex.mt.ui.laf;

import java.awt.Color;

/**
 * The program's colours.
 */
public final class UIColorScheme {

    public static final Color PELRABEX_WINDOW_BORDER = new Color(0x5a, 0x5a, 0x5a);
    public static final Color PELRABEX_BACKGROUND = new Color(0xf4, 0xf4, 0xf4);
    public static final Color PELRABEX_ORANGE_MEDIUM = new Color(0xf3, 0x8b, 0x1c);

    private UIColorScheme() {
    }
}
