// Stand-in for the framework's polyline primitive: the points of a line (closed or open).
package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class G2DIntPolylinePrimitive implements G2DDrawingPrimitive {
    private static final float HIT_TOLERANCE = 4f;

    protected boolean closed;
    protected int length;
    protected float[][] fdata;
    protected Rectangle2D bounds;
    protected Shape shape;
    protected Shape closedShape;

    public G2DIntPolylinePrimitive() {
    }

    /** Takes the points of the first structure of the array. */
    public void update(G2DAbstractView view, GfxArray array) {
        if (array != null) {
            fdata = array.getStructureFvv(0);
            length = array.getValueCount(0);
            closed = array.isClosed();
            bounds = null;
            Shape s = createPath(false);
            bounds = s != null ? s.getBounds2D() : null;
        }
        shape = null;
        closedShape = null;
    }

    private Shape createPath(boolean close) {
        if (fdata == null || length < 1) {
            return null;
        }
        GeneralPath path = new GeneralPath();
        path.moveTo(fdata[0][0], fdata[1][0]);
        for (int i = 1; i < length; i++) {
            path.lineTo(fdata[0][i], fdata[1][i]);
        }
        if (close) {
            path.closePath();
        }
        return path;
    }

    public Shape getShape() {
        if (shape == null) {
            shape = createPath(closed);
        }
        return shape;
    }

    public Rectangle2D getBounds() {
        if (bounds == null) {
            Shape s = getShape();
            bounds = s != null ? s.getBounds2D() : new Rectangle2D.Double();
        }
        return bounds;
    }

    public boolean contains(Point2D p, boolean includeFill) {
        Shape s = getShape();
        if (s == null) {
            return false;
        }
        if (includeFill && closed) {
            if (closedShape == null) {
                closedShape = createPath(true);
            }
            if (closedShape.contains(p)) {
                return true;
            }
        }
        return new BasicStroke(2 * HIT_TOLERANCE).createStrokedShape(s).contains(p);
    }

    public boolean intersects(Shape other, boolean includeFill) {
        Shape s = getShape();
        if (s == null) {
            return false;
        }
        Rectangle2D r = other.getBounds2D();
        return includeFill && closed ? s.intersects(r) : new BasicStroke(1f).createStrokedShape(s).intersects(r);
    }

    public void drawFill(Graphics2D g, G2DAbstractView view) {
        if (closed) {
            if (closedShape == null) {
                closedShape = createPath(true);
            }
            if (closedShape != null) {
                g.fill(closedShape);
            }
        }
    }

    public void drawOutline(Graphics2D g, G2DAbstractView view) {
        Shape s = getShape();
        if (s != null) {
            g.draw(s);
        }
    }
}
