/*
 * Highlights a single probe view on a graphics canvas without bound hotspots. The constructor
 * hides the hotspots and installs an inner delegate that reports zero hotspots, finds none at any
 * position and paints nothing, so the probe has no handles to pick. When the bounds change,
 * handleBoundsUpdate keeps the probe centred on its old bounds at the new size and passes the
 * position and size to the view as pending data.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DBoundsHotspotDelegate;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DHotspot;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DSingleViewHighlighter;
import com.tallezo.util.GeometryUtil;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class VmProbeHighlighter extends G2DSingleViewHighlighter {

    public VmProbeHighlighter(G2DMutableView view, G2DCanvasView canvasView) {
        super(view, canvasView);
        this.setBoundHotspotsVisible(false);
        // The delegate is replaced after the superclass constructor has run, so this hotspot-free
        // delegate is the one in effect.
        this.hotspotDelegate = new VmProbeHotspotDelegate();
    }

    protected void handleBoundsUpdate(Rectangle2D newBoundSize, Rectangle2D oldBoundsWorld, 
            int transform) {
        // When transform is 0, the old bounds are first mapped back through the inverse of the
        // canvas-to-parent transform; any other value uses them as given.
        if (transform == 0) {
            oldBoundsWorld = GeometryUtil.inverseTransformBounds(oldBoundsWorld, this.getTransformCanvasToParent(), null);
        }

        // Centres the new size on the old centre: old centre (10,20) with new size 4x6 gives
        // upper-left (8,17).
        Point2D worldPos = new Point2D.Float();
        // figure out where the upper left of the bounds should be
        worldPos.setLocation((float) (oldBoundsWorld.getCenterX() - (0.5 * newBoundSize.getWidth())), 
                (float)(oldBoundsWorld.getCenterY() - (0.5 * newBoundSize.getHeight())));

        // Slot 0 of the array holds the upper-left corner and slot 1 holds width and height, both
        // narrowed to float.
        this.array.setValue2D(0, (float)worldPos.getX(), (float)worldPos.getY());
        this.array.setValue2D(1, newBoundSize.getWidth(), newBoundSize.getHeight());
        // The geometry is handed to the view as pending data rather than applied here.
        this.view.setPendingData(this.array);
    }

    private class VmProbeHotspotDelegate extends G2DBoundsHotspotDelegate {

        /**
         * We don't want the bounds picked, so do nothing here.
         * @see com.tallezo.mathdoc.view.graphics2d.highlighter.G2DBoundsHotspotDelegate#setBoundHotspotPositions(java.awt.geom.Rectangle2D, java.awt.geom.Rectangle2D, java.awt.geom.AffineTransform)
         */
        @Override
        public void setBoundHotspotPositions(Rectangle2D graphRegion,
                Rectangle2D boundsBox, AffineTransform worldToCanvasTransform) {
        }

        /**
         * Unlike embedded graphics, it doesn't seem necessary to have any hotspots.
         * So do nothing.
         * @see com.tallezo.mathdoc.view.graphics2d.highlighter.G2DHotspotDelegate#paintAllHotspots(java.awt.Graphics)
         */
        public void paintAllHotspots(Graphics g) {
        }

        /**
         * With a count of zero and null from every lookup, no hotspot is ever found under the
         * cursor.
         */
        public int getHotspotCount() {
            return 0;
        }

        public G2DHotspot getHotspot(Point2D canvasPos) {
            return null;
        }

        public G2DHotspot getHotspot(int index) {
            return null;
        }

        public Point2D getWorldPosition() {
            return null;
        }
    }

}
