// Stand-in for the framework's math typesetter entry point. The typesetting engine is not rebuilt:
// the MathML's text content is drawn as one line of plain text.
package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class WmiMathViewUtil {
    /** An image of the MathML's text at the given scale, on white unless transparent. */
    public static Image renderMathML(String mathML, WmiMathDocumentView view, int scale, boolean transparent)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        String text = mathML == null ? "" : mathML.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        Font font = new Font(Font.SERIF, Font.PLAIN, 12 * Math.max(scale, 1));
        WmiTextLayout layout = WmiTextLayout.createTextLayout(text.isEmpty() ? " " : text, font, view);
        BufferedImage image = new BufferedImage(Math.max(layout.getWidth(), 1) + 2, Math.max(layout.getHeight(), 1) + 2,
                transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        if (!transparent) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        g.setColor(Color.BLACK);
        layout.draw(g, 1, 1 + layout.getBaseline());
        g.dispose();
        return image;
    }
}
