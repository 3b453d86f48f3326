// Stand-in for the framework's factory of drawing primitives: polylines and the bounded shapes
// (rectangle, oval, diamond) whose data are a corner point and a size.
package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class G2DPrimitiveFactory {
    public enum PrimitiveType { POLYLINE, RECTANGLE, OVAL, DIAMOND }

    private static final G2DPrimitiveFactory INSTANCE = new G2DPrimitiveFactory();

    public static G2DPrimitiveFactory getInstance() {
        return INSTANCE;
    }

    public G2DDrawingPrimitive createPrimitive(WmiMathDocumentView docView, GfxArray data, PrimitiveType type) {
        G2DDrawingPrimitive primitive = type == PrimitiveType.POLYLINE ? new G2DIntPolylinePrimitive() : new BoundedPrimitive(type);
        updatePrimitive(null, data, primitive);
        return primitive;
    }

    /** Gives the primitive the geometry of the data array. */
    public void updatePrimitive(G2DAbstractView view, GfxArray data, G2DDrawingPrimitive primitive) {
        if (primitive instanceof G2DIntPolylinePrimitive) {
            ((G2DIntPolylinePrimitive) primitive).update(view, data);
        } else if (primitive instanceof BoundedPrimitive && data != null && data.getValueCount(0) >= 2) {
            ((BoundedPrimitive) primitive).setFrame(data.getXValueF(0), data.getYValueF(0), data.getXValueF(1), data.getYValueF(1));
        }
    }

    private static class BoundedPrimitive implements G2DDrawingPrimitive {
        private final PrimitiveType _type;
        private final Rectangle2D.Float _frame = new Rectangle2D.Float();
        private Shape _shape;

        BoundedPrimitive(PrimitiveType type) {
            _type = type;
        }

        void setFrame(float x, float y, float w, float h) {
            _frame.setRect(w < 0 ? x + w : x, h < 0 ? y + h : y, Math.abs(w), Math.abs(h));
            _shape = null;
        }

        public Shape getShape() {
            if (_shape == null) {
                Rectangle2D.Float r = _frame;
                switch (_type) {
                    case OVAL:
                        _shape = new Ellipse2D.Float(r.x, r.y, r.width, r.height);
                        break;
                    case DIAMOND:
                        GeneralPath d = new GeneralPath();
                        d.moveTo(r.x + r.width / 2, r.y);
                        d.lineTo(r.x + r.width, r.y + r.height / 2);
                        d.lineTo(r.x + r.width / 2, r.y + r.height);
                        d.lineTo(r.x, r.y + r.height / 2);
                        d.closePath();
                        _shape = d;
                        break;
                    default:
                        _shape = new Rectangle2D.Float(r.x, r.y, r.width, r.height);
                }
            }
            return _shape;
        }

        public Rectangle2D getBounds() {
            return (Rectangle2D) _frame.clone();
        }

        public boolean contains(Point2D p, boolean includeFill) {
            return includeFill ? getShape().contains(p) : new BasicStroke(6f).createStrokedShape(getShape()).contains(p);
        }

        public boolean intersects(Shape shape, boolean includeFill) {
            return getShape().intersects(shape.getBounds2D());
        }

        public void drawFill(Graphics2D g, G2DAbstractView view) {
            g.fill(getShape());
        }

        public void drawOutline(Graphics2D g, G2DAbstractView view) {
            g.draw(getShape());
        }
    }
}
