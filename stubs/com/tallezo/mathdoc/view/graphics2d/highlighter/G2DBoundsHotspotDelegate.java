// Stand-in for the framework's keeper of the eight resize handles around a bounds frame.
package com.tallezo.mathdoc.view.graphics2d.highlighter;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class G2DBoundsHotspotDelegate {
    private static final int[][] FACTORS = {
        {1, 1, -1, -1}, {0, 1, 0, -1}, {0, 1, 1, -1}, {0, 0, 1, 0},
        {0, 0, 1, 1}, {0, 0, 0, 1}, {1, 0, -1, 1}, {1, 0, -1, 0}};

    private final G2DBoundsHotspot[] _hotspots = new G2DBoundsHotspot[FACTORS.length];

    public G2DBoundsHotspotDelegate() {
        for (int i = 0; i < FACTORS.length; i++) {
            int[] f = FACTORS[i];
            _hotspots[i] = new G2DBoundsHotspot(f[0], f[1], f[2], f[3]);
        }
    }

    /** Puts the handles on the corners and edge middles of the box (mapped to the canvas when a transform is given). */
    public void setBoundHotspotPositions(Rectangle2D graphRegion, Rectangle2D boundsBox, AffineTransform worldToCanvasTransform) {
        double[] xs = {boundsBox.getMinX(), boundsBox.getCenterX(), boundsBox.getMaxX()};
        double[] ys = {boundsBox.getMinY(), boundsBox.getCenterY(), boundsBox.getMaxY()};
        int[][] cells = {{0, 0}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {0, 1}};
        for (int i = 0; i < cells.length; i++) {
            Point2D p = new Point2D.Double(xs[cells[i][0]], ys[cells[i][1]]);
            if (worldToCanvasTransform != null) {
                worldToCanvasTransform.transform(p, p);
            }
            _hotspots[i].setPosition(p);
        }
    }

    public void paintAllHotspots(Graphics g) {
        for (G2DHotspot h : _hotspots) {
            h.paint(g);
        }
    }

    public int getHotspotCount() {
        return _hotspots.length;
    }

    public G2DHotspot getHotspot(int index) {
        return _hotspots[index];
    }

    public G2DHotspot getHotspot(Point2D canvasPos) {
        for (int i = 0; i < getHotspotCount(); i++) {
            G2DHotspot h = getHotspot(i);
            if (h != null && h.contains(canvasPos)) {
                return h;
            }
        }
        return null;
    }
}
