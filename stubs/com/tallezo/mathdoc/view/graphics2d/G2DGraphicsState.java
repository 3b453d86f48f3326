// Stand-in for the framework's drawing state of a 2-D view: fill paint, outline paint and stroke,
// the highlight colours, and saving and restoring a Graphics2D around drawing.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;

public class G2DGraphicsState {
    private static final Color SELECTION_COLOR = new Color(0, 120, 215);
    private static final Color ROLLOVER_COLOR = new Color(255, 140, 0);

    private Paint _fill;
    private Paint _outline = Color.BLACK;
    private Stroke _stroke = new BasicStroke(1.0f);
    private final Deque<Object[]> _saved = new ArrayDeque<Object[]>();

    public G2DGraphicsState() {
    }

    /** The state described by the fill, outline, thickness and line style of 2-D attributes. */
    G2DGraphicsState(G2DAttributeSet attributes) {
        _fill = toPaint(attributes.getFill());
        _outline = toPaint(attributes.getOutline());
        int style = attributes instanceof G2DDefaultAttributeSet ? ((G2DDefaultAttributeSet) attributes).getLineStyle() : 0;
        _stroke = createStroke(attributes.getLineThickness(), style);
    }

    private static Paint toPaint(G2DPaintValue value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Paint) {
            return (Paint) value;
        }
        if (value.getType() == G2DPaintValue.IMAGE && value.getImageData() != null) {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(value.getImageData()));
                if (image != null) {
                    return new G2DGraphicsStateFactory.FixedTexturePaint(image);
                }
            } catch (IOException e) {
                WmiErrorLog.log(e);
            }
            return null;
        }
        int argb = value.getType() == G2DPaintValue.GRADIENT ? value.getGradientColors()[0] : value.getColor();
        return (argb >>> 24) == 0 ? new Color(argb) : new Color(argb, true);
    }

    /** Style 0 is solid; 1 dashed, 2 dotted, 3 dash-dotted. */
    private static Stroke createStroke(float width, int style) {
        float w = width > 0 ? width : 1.0f;
        float[] dash;
        switch (style) {
            case 1:
                dash = new float[] {6 * w, 4 * w};
                break;
            case 2:
                dash = new float[] {w, 3 * w};
                break;
            case 3:
                dash = new float[] {6 * w, 3 * w, w, 3 * w};
                break;
            default:
                return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        }
        return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
    }

    public Paint getOutlinePaint() {
        return _outline;
    }

    public Stroke getOutlineStroke() {
        return _stroke;
    }

    /** Sets the fill paint on the graphics; false when there is no fill. */
    public boolean copyFillStateIntoGraphics(G2DAbstractView view, Graphics2D g) {
        if (_fill == null) {
            return false;
        }
        g.setPaint(_fill);
        return true;
    }

    /** Sets the outline paint and stroke on the graphics; false when there is no outline. */
    public boolean copyOutlineStateIntoGraphics(G2DAbstractView view, Graphics2D g) {
        if (_outline == null) {
            return false;
        }
        g.setPaint(_outline);
        g.setStroke(_stroke);
        return true;
    }

    public void saveState(Graphics2D g) {
        _saved.push(new Object[] {g.getPaint(), g.getStroke(), g.getComposite(), g.getColor()});
    }

    public void restoreState(Graphics2D g) {
        Object[] s = _saved.poll();
        if (s != null) {
            g.setPaint((Paint) s[0]);
            g.setStroke((Stroke) s[1]);
            g.setComposite((Composite) s[2]);
            g.setColor((Color) s[3]);
        }
    }

    /** The colour of a highlight state: bit 1 selected, bit 2 rolled over. */
    public static Color getHighlightColor(int highlight, WmiMathDocumentView docView) {
        return (highlight & 1) != 0 ? SELECTION_COLOR : ROLLOVER_COLOR;
    }

    public static void copyHighlightStateIntoGraphics(Graphics2D g, int highlight, WmiMathDocumentView docView) {
        copyHighlightStateIntoGraphics(g, highlight, 1f, docView);
    }

    /** Sets the highlight colour and a stroke of the given width, kept constant on screen under the zoom. */
    public static void copyHighlightStateIntoGraphics(Graphics2D g, int highlight, float width, WmiMathDocumentView docView) {
        g.setColor(getHighlightColor(highlight, docView));
        double zoom = docView != null ? docView.getZoomFactor() / 100.0 : 1.0;
        g.setStroke(new BasicStroke((float) ((width + 1) / zoom)));
    }
}
