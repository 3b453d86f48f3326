// Stand-in for the framework's 2-D view of a line model: a polyline primitive built from the line's
// points.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DLineModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class G2DLineView extends G2DAbstractMutableView {
    protected G2DDrawingPrimitive primitive;
    protected Rectangle2D bounds2d;

    public G2DLineView(WmiModel model, WmiMathDocumentView docView) {
        this(model, docView, G2DPrimitiveFactory.getInstance().createPrimitive(docView, null, G2DPrimitiveFactory.PrimitiveType.POLYLINE));
    }

    public G2DLineView(WmiModel model, WmiMathDocumentView docView, G2DDrawingPrimitive primitive) {
        super(model, docView);
        this.primitive = primitive;
    }

    public void updateView() throws WmiNoReadAccessException {
        super.updateView();
        bounds2d = updatePendingBounds(gdata);
    }

    protected void updatePrimitive() {
        if (primitive != null) {
            G2DPrimitiveFactory.getInstance().updatePrimitive(this, gdata, primitive);
        }
    }

    protected Rectangle2D updatePendingBounds(GfxArray data) {
        return data != null && data.getValueCount(0) > 0 ? G2DLineModel.computePolylineBounds(data) : null;
    }

    public Rectangle2D getBounds2D() {
        Rectangle2D b = primitive != null ? primitive.getBounds() : bounds2d;
        return b != null && transform != null ? transform.createTransformedShape(b).getBounds2D() : b;
    }

    /** Whether the point (in canvas coordinates) is on the line. */
    public boolean contains(Point2D p) {
        if (primitive == null) {
            return super.contains(p);
        }
        Point2D local = p;
        if (transform != null) {
            try {
                local = transform.inverseTransform(p, null);
            } catch (NoninvertibleTransformException e) {
                return false;
            }
        }
        return primitive.contains(local, false);
    }

    protected void drawFill(Graphics2D g) {
        if (primitive != null) {
            primitive.drawFill(g, this);
        }
    }

    protected void drawOutline(Graphics2D g) {
        if (primitive != null) {
            primitive.drawOutline(g, this);
        }
    }

    protected void drawContents(Graphics2D g, G2DGraphicsState state) {
        if (state.copyFillStateIntoGraphics(this, g)) {
            drawFill(g);
        }
        if (state.copyOutlineStateIntoGraphics(this, g)) {
            drawOutline(g);
        }
    }

    /** Draws the line again, wider, in the highlight colour. */
    protected void drawHighlight(Graphics2D g, int layer, G2DGraphicsState state) {
        Shape shape = primitive != null ? primitive.getShape() : null;
        if (shape != null) {
            Stroke outline = state.getOutlineStroke();
            float width = outline instanceof BasicStroke ? ((BasicStroke) outline).getLineWidth() : 1f;
            G2DGraphicsState.copyHighlightStateIntoGraphics(g, layer, width + 2, getDocumentView());
            g.draw(shape);
        }
    }
}
