// Stand-in for the framework's interface of 2-D drawing views, placed by their bounds in a canvas.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public interface G2DView extends WmiView {
    Rectangle2D getBounds2D();

    Rectangle getPrintBounds();

    AffineTransform getTransform();

    void draw(Graphics g, WmiRenderContext context, Rectangle clip);
}
