// Stand-in for the framework's base of 2-D drawing views: reads the data array, drawing state and
// spatial state (transform) of its model, keeps pending changes from dragging until commit, tells
// update listeners, and draws its contents and highlight in canvas coordinates.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiAbstractView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderContext;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public abstract class G2DAbstractMutableView extends WmiAbstractView implements G2DMutableView, G2DAbstractView {
    protected G2DGraphicsState gstate;
    protected GfxArray gdata;
    protected G2DSpatialState spatial;
    protected AffineTransform transform;
    protected int highlight;

    private boolean _dataPending;
    private boolean _spatialPending;
    private final List<G2DViewUpdateListener> _listeners = new ArrayList<G2DViewUpdateListener>();

    protected G2DAbstractMutableView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    /** Reads the data, drawing state and spatial state of the model, then tells listeners. */
    public void updateView() throws WmiNoReadAccessException {
        WmiModel model = getModel();
        if (model != null) {
            if (model instanceof G2DDataModel) {
                gdata = ((G2DDataModel) model).getDataArrayForRead();
            }
            gstate = createCompatibleGraphicsState(model);
            WmiAttributeSet attributes = model.getAttributesForRead();
            Object s = attributes != null ? attributes.getAttribute(G2DAttributeKeys.SPATIAL_STATE_KEY) : null;
            spatial = s instanceof G2DSpatialState ? (G2DSpatialState) s : null;
            transform = spatial != null ? spatial.getTransform() : null;
            _dataPending = false;
            _spatialPending = false;
        }
        modifyValidityOnUpdateView();
        notifyViewUpdated();
        updatePrimitive();
    }

    protected void modifyValidityOnUpdateView() {
        markValid(CONTENT_INVALID);
        invalidate(LAYOUT_INVALID);
    }

    /** Rebuilds the drawn geometry from the data array; nothing to rebuild here. */
    protected void updatePrimitive() {
    }

    protected G2DGraphicsState createCompatibleGraphicsState(WmiModel model) throws WmiNoReadAccessException {
        return G2DGraphicsStateFactory.createGraphicsState(model.getAttributesForRead());
    }

    public void layoutView() throws WmiNoReadAccessException {
        Rectangle2D b = getBounds2D();
        if (b != null) {
            width = (int) Math.ceil(b.getWidth());
            height = (int) Math.ceil(b.getHeight());
        }
        markValid(LAYOUT_INVALID);
    }

    public void markInvalid(int flags) {
        invalidate(flags);
    }

    public void checkRepaint() {
        forceRepaint();
    }

    /** Bounds of the data array before the transform: point 0 is the corner, point 1 the size. */
    protected Rectangle2D updatePendingBounds(GfxArray data) {
        if (data == null || data.getValueCount(0) < 2) {
            return null;
        }
        float x = data.getXValueF(0);
        float y = data.getYValueF(0);
        float w = data.getXValueF(1);
        float h = data.getYValueF(1);
        return new Rectangle2D.Float(w < 0 ? x + w : x, h < 0 ? y + h : y, Math.abs(w), Math.abs(h));
    }

    public Rectangle2D getBounds2D() {
        Rectangle2D b = updatePendingBounds(gdata);
        if (b != null && transform != null) {
            b = transform.createTransformedShape(b).getBounds2D();
        }
        return b;
    }

    /** Whether the point (in canvas coordinates) is on the view. */
    public boolean contains(Point2D p) {
        Rectangle2D b = getBounds2D();
        return b != null && b.contains(p);
    }

    /** The bounds in canvas coordinates; the print bounds are these unless a view adds to them. */
    public Rectangle getBounds() {
        Rectangle2D b = getBounds2D();
        return b != null ? b.getBounds() : new Rectangle();
    }

    public AffineTransform getTransform() {
        return transform;
    }

    public int getZoomFactor() {
        WmiMathDocumentView doc = getDocumentView();
        return doc != null ? doc.getZoomFactor() : 100;
    }

    public GfxArray getPendingData() {
        return gdata;
    }

    public void setPendingData(GfxArray data) {
        gdata = data;
        _dataPending = true;
        updatePrimitive();
        notifyViewUpdated();
        forceRepaint();
    }

    public G2DSpatialState getPendingSpatialState() {
        if (spatial == null) {
            spatial = new G2DSpatialState();
        }
        return spatial;
    }

    public void setPendingSpatialState(G2DSpatialState state) {
        spatial = state;
        transform = state != null ? state.getTransform() : null;
        _spatialPending = true;
        notifyViewUpdated();
        forceRepaint();
    }

    /**
     * Writes pending data and spatial state into the model under the document's write lock; the
     * caller's document update commits them, as one undoable edit with its name.
     */
    public void commit() throws WmiNoWriteAccessException {
        WmiModel model = getModel();
        if (model == null || (!_dataPending && !_spatialPending)) {
            return;
        }
        WmiMathDocumentModel doc = model.getDocument();
        if (doc == null || !WmiModelLock.writeLock(doc, true)) {
            return;
        }
        try {
            if (_dataPending && model instanceof G2DDataModel && gdata != null) {
                ((G2DDataModel) model).setDataArray(gdata);
            }
            if (_spatialPending && spatial != null) {
                model.addAttribute(G2DAttributeKeys.SPATIAL_STATE_KEY, spatial);
            }
            _dataPending = false;
            _spatialPending = false;
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    public int getHighlightState() {
        return highlight;
    }

    public void setHighlightState(int state) {
        highlight |= state;
        forceRepaint();
    }

    public void clearHighlightState(int state) {
        highlight &= ~state;
        forceRepaint();
    }

    public void addViewUpdateListener(G2DViewUpdateListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeViewUpdateListener(G2DViewUpdateListener listener) {
        _listeners.remove(listener);
    }

    protected void notifyViewUpdated() {
        for (G2DViewUpdateListener l : new ArrayList<G2DViewUpdateListener>(_listeners)) {
            l.viewUpdated(this);
        }
    }

    /** Tells the listeners that this view is gone, then detaches it. */
    public void release() {
        for (G2DViewUpdateListener l : new ArrayList<G2DViewUpdateListener>(_listeners)) {
            try {
                l.viewDeleted(this);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            }
        }
        _listeners.clear();
        super.release();
    }

    /** Repaints the document area of the view's bounds. */
    public void forceRepaint() {
        WmiMathDocumentView doc = getDocumentView();
        if (doc != null) {
            doc.repaint();
        }
    }

    /** Draws in the canvas coordinates the graphics already has, under the view's transform. */
    public void draw(Graphics g, WmiRenderContext context, Rectangle clip) {
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform saved = g2.getTransform();
        G2DGraphicsState state = gstate != null ? gstate : new G2DGraphicsState();
        state.saveState(g2);
        try {
            if (transform != null) {
                g2.transform(transform);
            }
            drawContents(g2, state);
            if (highlight != 0) {
                drawHighlight(g2, highlight, state);
            }
        } finally {
            state.restoreState(g2);
            g2.setTransform(saved);
        }
    }

    protected void drawContents(Graphics2D g, G2DGraphicsState state) {
    }

    /** Frames the view's untransformed bounds in the highlight colour. */
    protected void drawHighlight(Graphics2D g, int layer, G2DGraphicsState state) {
        Rectangle2D b = updatePendingBounds(gdata);
        if (b != null) {
            G2DGraphicsState.copyHighlightStateIntoGraphics(g, layer, getDocumentView());
            g.draw(b);
        }
    }
}
