// Stand-in for the framework's highlighter of one selected 2-D view: a selection frame with resize
// handles; dragging a handle sets the view's pending data (corner and size) until commit.
package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class G2DSingleViewHighlighter implements G2DViewHighlighter {
    protected G2DMutableView view;
    protected GfxMutableArray array;
    protected G2DBoundsHotspotDelegate hotspotDelegate = new G2DBoundsHotspotDelegate();

    private final G2DCanvasView _canvas;
    private boolean _boundHotspotsVisible = true;

    public G2DSingleViewHighlighter(G2DMutableView view, G2DCanvasView canvas) {
        this.view = view;
        _canvas = canvas;
        array = GfxArrayFactory.createEmptySingleStructureArrayF();
        Rectangle2D b = view.getBounds2D();
        array.appendValue2F(b != null ? (float) b.getX() : 0f, b != null ? (float) b.getY() : 0f);
        array.appendValue2F(b != null ? (float) b.getWidth() : 0f, b != null ? (float) b.getHeight() : 0f);
        if (b != null) {
            hotspotDelegate.setBoundHotspotPositions(b, b, null);
        }
    }

    public G2DCanvasView getCanvas() {
        return _canvas;
    }

    /** The transform from the view's parent to the canvas (identity when there is none). */
    public AffineTransform getTransformCanvasToParent() {
        AffineTransform t = _canvas != null ? _canvas.getTransform() : null;
        return t != null ? t : new AffineTransform();
    }

    public G2DSpatialState getSpatialState() {
        return view.getPendingSpatialState();
    }

    public void setSpatialState(G2DSpatialState state) {
        view.setPendingSpatialState(state);
    }

    public void setBoundHotspotsVisible(boolean visible) {
        _boundHotspotsVisible = visible;
    }

    public G2DHotspot getHotspot(Point2D canvasPosition) {
        return _boundHotspotsVisible ? hotspotDelegate.getHotspot(canvasPosition) : null;
    }

    public void updateBounds(Rectangle2D oldBounds, Rectangle2D newBounds, int constraints) {
        handleBoundsUpdate(oldBounds, newBounds, constraints);
    }

    /** Gives the view the new corner and size as pending data and moves the handles. */
    protected void handleBoundsUpdate(Rectangle2D oldBounds, Rectangle2D newBounds, int constraints) {
        array.setValue2F(0, (float) newBounds.getX(), (float) newBounds.getY());
        array.setValue2F(1, (float) newBounds.getWidth(), (float) newBounds.getHeight());
        view.setPendingData(array);
        hotspotDelegate.setBoundHotspotPositions(newBounds, newBounds, null);
    }

    public void commit() throws WmiNoWriteAccessException {
        view.commit();
    }

    /** Frames the view's bounds in the selection colour and paints the handles. */
    public void paint(Graphics g) {
        Rectangle2D b = view.getBounds2D();
        if (b == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            G2DGraphicsState.copyHighlightStateIntoGraphics(g2, 1, view.getDocumentView());
            g2.draw(b);
            if (_boundHotspotsVisible) {
                hotspotDelegate.paintAllHotspots(g2);
            }
        } finally {
            g2.dispose();
        }
    }
}
