// Stand-in for the framework's highlighter of a selected 2-D view: paints the selection frame and
// its hotspots, and turns hotspot drags into pending changes of the view.
package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public interface G2DViewHighlighter {
    void paint(Graphics g);

    G2DHotspot getHotspot(Point2D canvasPosition);

    /** Moves or resizes the view from one set of bounds to another (hotspot constraint flags in the int). */
    void updateBounds(Rectangle2D oldBounds, Rectangle2D newBounds, int constraints);

    void commit() throws WmiNoWriteAccessException;
}
