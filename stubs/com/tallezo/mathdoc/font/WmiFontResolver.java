// Stand-in for the framework's font resolver: maps font attributes and family names to AWT fonts.
package com.tallezo.mathdoc.font;

import com.tallezo.mathdoc.model.WmiFontAttributeSet;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

public class WmiFontResolver {
    /** Screen resolution relative to the 72 dpi that font sizes are given in. */
    public static final float DPI_SCALE_FACTOR = computeDpiScale();

    private static float computeDpiScale() {
        try {
            return GraphicsEnvironment.isHeadless() ? 1.0f : Toolkit.getDefaultToolkit().getScreenResolution() / 96.0f;
        } catch (RuntimeException e) {
            return 1.0f;
        }
    }

    public static String[] getAvailableFontFamilyNames() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    }

    /** Returns the installed family whose name matches ignoring case, or null. */
    public static String findExistingFontFamily(String family) {
        if (family != null) {
            for (String name : getAvailableFontFamilyNames()) {
                if (name.equalsIgnoreCase(family.trim())) {
                    return name;
                }
            }
        }
        return null;
    }

    public static String getDefaultSansSerifFontFamily() {
        return Font.SANS_SERIF;
    }

    /** The font of the attributes, scaled by the zoom percentage (and by the screen DPI unless printing). */
    public static Font getFont(WmiFontAttributeSet attributes, int zoom, boolean printing) {
        Font font = attributes.getFont();
        if (font == null) {
            font = new Font(getDefaultSansSerifFontFamily(), Font.PLAIN, 12);
        }
        float scale = zoom / 100.0f * (printing ? 1.0f : DPI_SCALE_FACTOR);
        return scale == 1.0f ? font : font.deriveFont(font.getSize2D() * scale);
    }
}
