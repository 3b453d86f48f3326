// Stand-in for the framework's drawing primitive: the shape a 2-D view fills, outlines and hit-tests.
package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public interface G2DDrawingPrimitive {
    Shape getShape();

    Rectangle2D getBounds();

    boolean contains(Point2D p, boolean includeFill);

    boolean intersects(Shape shape, boolean includeFill);

    void drawFill(Graphics2D g, G2DAbstractView view);

    void drawOutline(Graphics2D g, G2DAbstractView view);
}
