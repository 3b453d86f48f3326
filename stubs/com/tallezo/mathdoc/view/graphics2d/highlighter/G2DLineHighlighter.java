// Stand-in for the framework's highlighter of a selected line: the line traced in the selection
// colour, with handles on its nodes and around its bounds.
package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;
import com.tallezo.mathdoc.view.graphics2d.G2DLineView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class G2DLineHighlighter implements G2DViewHighlighter {
    protected G2DMutableView view;

    private final G2DBoundsHotspotDelegate _bounds = new G2DBoundsHotspotDelegate();
    private final List<G2DHotspot> _nodes = new ArrayList<G2DHotspot>();
    private boolean _boundHotspotsVisible = true;
    private boolean _nodeHotspotsVisible = true;

    public G2DLineHighlighter(G2DMutableView view, G2DCanvasView canvas) {
        this.view = view;
        Rectangle2D b = view.getBounds2D();
        if (b != null) {
            _bounds.setBoundHotspotPositions(b, b, null);
        }
        if (view instanceof G2DLineView) {
            GfxArray data = ((G2DLineView) view).getPendingData();
            for (int i = 0; data != null && i < data.getValueCount(0); i++) {
                G2DHotspot h = new G2DHotspot();
                h.setPosition(new Point2D.Float(data.getXValueF(i), data.getYValueF(i)));
                _nodes.add(h);
            }
        }
    }

    public void setBoundHotspotsVisible(boolean visible) {
        _boundHotspotsVisible = visible;
    }

    public void setNodeHotspotsVisible(boolean visible) {
        _nodeHotspotsVisible = visible;
    }

    public G2DHotspot getHotspot(Point2D canvasPosition) {
        if (_nodeHotspotsVisible) {
            for (G2DHotspot h : _nodes) {
                if (h.contains(canvasPosition)) {
                    return h;
                }
            }
        }
        return _boundHotspotsVisible ? _bounds.getHotspot(canvasPosition) : null;
    }

    public void updateBounds(Rectangle2D oldBounds, Rectangle2D newBounds, int constraints) {
        handleBoundsUpdate(oldBounds, newBounds, constraints);
    }

    /** Maps the line's points from the old bounds onto the new ones as pending data. */
    protected void handleBoundsUpdate(Rectangle2D oldBounds, Rectangle2D newBounds, int constraints) {
        if (!(view instanceof G2DLineView) || oldBounds == null || newBounds == null) {
            return;
        }
        GfxArray data = ((G2DLineView) view).getPendingData();
        if (data == null) {
            return;
        }
        double sx = oldBounds.getWidth() != 0 ? newBounds.getWidth() / oldBounds.getWidth() : 1;
        double sy = oldBounds.getHeight() != 0 ? newBounds.getHeight() / oldBounds.getHeight() : 1;
        AffineTransform t = new AffineTransform();
        t.translate(newBounds.getX(), newBounds.getY());
        t.scale(sx, sy);
        t.translate(-oldBounds.getX(), -oldBounds.getY());
        GfxMutableArray moved = GfxArrayFactory.createEmptySingleStructureArrayF();
        for (int i = 0; i < data.getValueCount(0); i++) {
            Point2D p = t.transform(new Point2D.Float(data.getXValueF(i), data.getYValueF(i)), null);
            moved.appendValue2F((float) p.getX(), (float) p.getY());
            if (i < _nodes.size()) {
                _nodes.get(i).setPosition(p);
            }
        }
        view.setPendingData(moved);
        _bounds.setBoundHotspotPositions(newBounds, newBounds, null);
    }

    public void commit() throws WmiNoWriteAccessException {
        view.commit();
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            G2DGraphicsState.copyHighlightStateIntoGraphics(g2, 1, view.getDocumentView());
            if (view instanceof G2DLineView) {
                GfxArray data = ((G2DLineView) view).getPendingData();
                for (int i = 1; data != null && i < data.getValueCount(0); i++) {
                    g2.drawLine(Math.round(data.getXValueF(i - 1)), Math.round(data.getYValueF(i - 1)),
                            Math.round(data.getXValueF(i)), Math.round(data.getYValueF(i)));
                }
            }
            if (_nodeHotspotsVisible) {
                for (G2DHotspot h : _nodes) {
                    h.paint(g2);
                }
            }
            if (_boundHotspotsVisible) {
                _bounds.paintAllHotspots(g2);
            }
        } finally {
            g2.dispose();
        }
    }
}
