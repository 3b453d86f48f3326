// Stand-in for the framework's 2-D view drawn by a drawing primitive (rectangle, oval, diamond, ...).
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class G2DPrimitiveView extends G2DAbstractMutableView {
    protected G2DDrawingPrimitive primitive;

    public G2DPrimitiveView(WmiModel model, WmiMathDocumentView docView) {
        this(model, docView, null);
    }

    public G2DPrimitiveView(WmiModel model, WmiMathDocumentView docView, G2DDrawingPrimitive primitive) {
        super(model, docView);
        this.primitive = primitive;
    }

    protected void updatePrimitive() {
        if (primitive != null && primitive != this) {
            G2DPrimitiveFactory.getInstance().updatePrimitive(this, gdata, primitive);
        }
    }

    public Rectangle2D getBounds2D() {
        if (primitive == null || primitive == this) {
            return super.getBounds2D();
        }
        Rectangle2D b = primitive.getBounds();
        return b != null && transform != null ? transform.createTransformedShape(b).getBounds2D() : b;
    }

    protected void drawContents(Graphics2D g, G2DGraphicsState state) {
        if (primitive != null) {
            if (state.copyFillStateIntoGraphics(this, g)) {
                primitive.drawFill(g, this);
            }
            if (state.copyOutlineStateIntoGraphics(this, g)) {
                primitive.drawOutline(g, this);
            }
        }
    }

    protected void drawHighlight(Graphics2D g, int layer, G2DGraphicsState state) {
        Shape shape = primitive != null ? primitive.getShape() : null;
        if (shape != null) {
            G2DGraphicsState.copyHighlightStateIntoGraphics(g, layer, getDocumentView());
            g.draw(shape);
        } else {
            super.drawHighlight(g, layer, state);
        }
    }
}
