// Stand-in for the framework's interface of the canvas that holds 2-D views.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.view.WmiCompositeView;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public interface G2DCanvasView extends WmiCompositeView {
    AffineTransform getTransform();

    G2DView getChildView2D(Point2D p);
}
