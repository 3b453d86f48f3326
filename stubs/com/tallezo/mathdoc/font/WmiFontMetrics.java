// Stand-in for the framework's font metrics settings: the text antialiasing used by all text drawing.
package com.tallezo.mathdoc.font;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class WmiFontMetrics {
    /** 0: platform default, 1: always antialias, 2: never antialias. */
    private static int _antiAliasing = 0;

    public static void setFontAntiAliasing(int mode) {
        _antiAliasing = mode;
    }

    static Object getTextAntialiasHint() {
        switch (_antiAliasing) {
            case 1:
                return RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
            case 2:
                return RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
            default:
                return RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;
        }
    }

    public static void setRenderingHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, getTextAntialiasHint());
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }
}
