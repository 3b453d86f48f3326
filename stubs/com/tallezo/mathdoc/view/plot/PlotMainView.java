// Stand-in for the framework's main plot view. The plot renderer is not rebuilt: the view takes a
// fixed size and draws an empty framed plot area.
package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderContext;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public class PlotMainView extends PlotView {
    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 300;
    private static boolean _rolloverHighlighting = true;
    private static boolean _antialiasing = true;

    public PlotMainView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public static boolean isRolloverHighlightingEnabled() {
        return _rolloverHighlighting;
    }

    public static void setRolloverHighlighting(boolean enabled) {
        _rolloverHighlighting = enabled;
    }

    public static void setAntialiasing(boolean antialiasing) {
        _antialiasing = antialiasing;
    }

    public void layoutView() throws WmiNoReadAccessException {
        super.layoutView();
        width = DEFAULT_WIDTH;
        height = DEFAULT_HEIGHT;
        baseline = DEFAULT_HEIGHT;
    }

    public void draw(Graphics g, WmiRenderContext context, Rectangle clip) {
        if (context.isLayerActive(2)) {
            Graphics2D g2 = (Graphics2D) g;
            Object old = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    _antialiasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
            Color c = g2.getColor();
            g2.setColor(Color.GRAY);
            g2.drawRect(context.getHorizontalOffset() + x, context.getVerticalOffset() + y, width - 1, height - 1);
            g2.setColor(c);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, old);
        }
        super.draw(g, context, clip);
    }
}
