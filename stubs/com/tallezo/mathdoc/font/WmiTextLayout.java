// Stand-in for the framework's measured line of text: size, baseline, kerning overhangs and drawing,
// handed on to java.awt.font.TextLayout.
package com.tallezo.mathdoc.font;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderContext;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

public class WmiTextLayout {
    private final String _text;
    private final Font _font;
    private final TextLayout _layout;

    private WmiTextLayout(String text, Font font, boolean fractionalMetrics) {
        _text = text;
        _font = font;
        _layout = text.isEmpty() ? null
                : new TextLayout(text, font, new FontRenderContext(null, true, fractionalMetrics));
    }

    public static WmiTextLayout createTextLayout(String text, Font font, WmiMathDocumentView view) {
        return createTextLayout(text, font, view, true);
    }

    public static WmiTextLayout createTextLayout(String text, Font font, WmiMathDocumentView view, boolean fractionalMetrics) {
        return createTextLayout(text, font, view, fractionalMetrics, 0);
    }

    /** Lays out the text from the given start offset on. */
    public static WmiTextLayout createTextLayout(String text, Font font, WmiMathDocumentView view, boolean fractionalMetrics, int start) {
        String s = text == null ? "" : text.substring(Math.min(Math.max(start, 0), text.length()));
        return new WmiTextLayout(s, font, fractionalMetrics);
    }

    public int getWidth() {
        return _layout == null ? 0 : (int) Math.ceil(_layout.getAdvance());
    }

    public int getBaseline() {
        return (int) Math.ceil(_layout == null ? 0 : _layout.getAscent());
    }

    public int getHeight() {
        return _layout == null ? 0 : (int) Math.ceil(_layout.getAscent() + _layout.getDescent());
    }

    /** Pixels the first glyph reaches left of the origin. */
    public int computePreKernAdjustment() {
        if (_layout == null) {
            return 0;
        }
        Rectangle2D b = _layout.getBounds();
        return b.getX() < 0 ? (int) Math.ceil(-b.getX()) : 0;
    }

    /** Pixels the last glyph reaches right of the advance. */
    public int computePostKernAdjustment() {
        if (_layout == null) {
            return 0;
        }
        Rectangle2D b = _layout.getBounds();
        double over = b.getMaxX() - _layout.getAdvance();
        return over > 0 ? (int) Math.ceil(over) : 0;
    }

    /** Draws the text with its baseline at y. */
    public void draw(Graphics2D g, int x, int y) {
        if (_layout != null) {
            Object old = g.getRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING);
            g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, WmiFontMetrics.getTextAntialiasHint());
            _layout.draw(g, x, y);
            g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, old);
        }
    }

    public void draw(Graphics g, WmiRenderContext context, int x, int y) {
        draw(g, context, x, y, 0);
    }

    /** Draws the text from the given character offset on, with its baseline at y. */
    public void draw(Graphics g, WmiRenderContext context, int x, int y, int start) {
        Graphics2D g2 = (Graphics2D) g;
        if (start > 0 && start < _text.length()) {
            x += (int) Math.round(new TextLayout(_text.substring(0, start), _font, g2.getFontRenderContext()).getAdvance());
            new WmiTextLayout(_text.substring(start), _font, true).draw(g2, x, y);
        } else if (start <= 0) {
            if (context != null && !context.isGlyphVectorDrawing()) {
                Font old = g2.getFont();
                g2.setFont(_font);
                g2.drawString(_text, x, y);
                g2.setFont(old);
            } else {
                draw(g2, x, y);
            }
        }
    }
}
