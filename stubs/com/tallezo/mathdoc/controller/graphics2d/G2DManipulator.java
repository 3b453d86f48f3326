// Stand-in for the framework's manipulator of a selected drawing object: a drag on a bounds
// handle of its highlighter resizes it, any other drag moves it; on release the change is
// committed and recorded for undo.
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DBoundsHotspot;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DHotspot;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class G2DManipulator implements MouseListener, MouseMotionListener {

    // Operations; subclasses use their own codes above these.
    protected static final int NO_OP = -1;
    protected static final int MOVE_OP = 1;
    protected static final int SCALE_OP = 2;
    protected static final int ROTATE_OP = 3;

    /** The operation of the current drag. */
    protected int operation = NO_OP;
    /** Where the mouse was pressed, in canvas coordinates. */
    protected Point mouseDownPoint;

    private final G2DViewHighlighter _highlighter;
    private final G2DDrawingTool _tool;
    private final boolean _lockResize;
    private G2DBoundsHotspot _hotspot;
    private Rectangle2D _referenceBounds;
    private WmiView _view;
    private boolean _modified;

    public G2DManipulator(G2DViewHighlighter highlighter, G2DDrawingTool tool) throws WmiNoReadAccessException {
        this(highlighter, tool, false, null);
    }

    /**
     * @param lockResize whether the object may only be moved
     * @param moduleClass the class of object handled (kept by subclasses that need it)
     */
    public G2DManipulator(G2DViewHighlighter highlighter, G2DDrawingTool tool, boolean lockResize, String moduleClass) throws WmiNoReadAccessException {
        _highlighter = highlighter;
        _tool = tool;
        _lockResize = lockResize;
    }

    protected boolean isSnapToGridEnabled() {
        return false;
    }

    protected boolean isRotateEvent(MouseEvent event) {
        return false;
    }

    /**
     * The bounds of the object when the mouse was pressed.
     */
    protected Rectangle2D getReferenceBounds() {
        return _referenceBounds;
    }

    protected boolean isModified() {
        return _modified;
    }

    protected void setModified() {
        _modified = true;
    }

    /**
     * The undo name of the current operation, or null.
     */
    protected String getLocalizedUndoString() {
        switch (operation) {
        case MOVE_OP:
            return _tool != null ? _tool.mapResource("Move") : "Move";
        case SCALE_OP:
            return _tool != null ? _tool.mapResource("Resize") : "Resize";
        default:
            return null;
        }
    }

    /**
     * Gives the object new bounds (shown until the release commits them).
     */
    protected void updateBounds(MouseEvent event, double x, double y, double width, double height) {
        if (_highlighter == null || _referenceBounds == null) {
            return;
        }
        _highlighter.updateBounds(_referenceBounds, new Rectangle2D.Double(x, y, width, height), 0);
        setModified();
        repaint();
    }

    /**
     * Resizes from the reference bounds by the mouse movement, as the handle allows (no handle:
     * from the lower right corner).
     */
    protected void scale(MouseEvent event, G2DBoundsHotspot boundsHotspot) {
        Rectangle2D ref = _referenceBounds;
        if (ref == null || mouseDownPoint == null) {
            return;
        }
        double dx = event.getX() - mouseDownPoint.getX();
        double dy = event.getY() - mouseDownPoint.getY();
        int mx = 0, my = 0, mw = 1, mh = 1;
        if (boundsHotspot != null) {
            mx = boundsHotspot.getDeltaX();
            my = boundsHotspot.getDeltaY();
            mw = boundsHotspot.getDeltaWidth();
            mh = boundsHotspot.getDeltaHeight();
        }
        double w = Math.max(1.0, ref.getWidth() + dx * mw);
        double h = Math.max(1.0, ref.getHeight() + dy * mh);
        double x = mx != 0 ? ref.getMaxX() - w : ref.getX();
        double y = my != 0 ? ref.getMaxY() - h : ref.getY();
        updateBounds(event, x, y, w, h);
    }

    protected void rotate(MouseEvent event) {
    }

    private void move(MouseEvent event) {
        Rectangle2D ref = _referenceBounds;
        if (ref == null || mouseDownPoint == null) {
            return;
        }
        double x = ref.getX() + event.getX() - mouseDownPoint.getX();
        double y = ref.getY() + event.getY() - mouseDownPoint.getY();
        if (isSnapToGridEnabled() && event.getSource() instanceof G2DAbstractCanvasView) {
            Point2D corner = new Point2D.Double(x, y);
            ((G2DAbstractCanvasView) event.getSource()).getGridProperties().snapToGrid(corner);
            x = corner.getX();
            y = corner.getY();
        }
        updateBounds(event, x, y, ref.getWidth(), ref.getHeight());
    }

    private void repaint() {
        WmiMathDocumentView docView = _view != null ? _view.getDocumentView() : null;
        if (docView != null) {
            docView.repaint();
        }
    }

    // The single selected drawing object of the event's document, or null.
    private static G2DView selectedView(MouseEvent event) {
        Object source = event.getSource();
        WmiMathDocumentView docView = source instanceof WmiView ? ((WmiView) source).getDocumentView() : null;
        WmiSelection selection = docView != null ? docView.getSelection() : null;
        if (selection instanceof G2DSelection && ((G2DSelection) selection).getViewCount() == 1) {
            return ((G2DSelection) selection).getFirstSelectedView();
        }
        return null;
    }

    public void mousePressed(MouseEvent event) {
        mouseDownPoint = event.getPoint();
        _modified = false;
        G2DView view = selectedView(event);
        _view = view;
        _referenceBounds = view != null && view.getBounds2D() != null ? (Rectangle2D) view.getBounds2D().clone() : null;
        G2DHotspot hotspot = _highlighter != null ? _highlighter.getHotspot(mouseDownPoint) : null;
        _hotspot = hotspot instanceof G2DBoundsHotspot ? (G2DBoundsHotspot) hotspot : null;
        if (isRotateEvent(event)) {
            operation = ROTATE_OP;
        } else if (_hotspot != null && !_lockResize) {
            operation = SCALE_OP;
        } else {
            operation = view != null ? MOVE_OP : NO_OP;
        }
    }

    public void mouseDragged(MouseEvent event) {
        switch (operation) {
        case MOVE_OP:
            move(event);
            break;
        case SCALE_OP:
            scale(event, _hotspot);
            break;
        case ROTATE_OP:
            rotate(event);
            break;
        default:
            return;
        }
        event.consume();
    }

    public void mouseReleased(MouseEvent event) {
        if (_modified) {
            WmiMathDocumentView docView = _view != null ? _view.getDocumentView() : null;
            if (docView == null && event.getSource() instanceof WmiView) {
                docView = ((WmiView) event.getSource()).getDocumentView();
            }
            WmiModel document = docView != null ? docView.getModel() : null;
            if (document != null && WmiModelLock.writeLock(document, true)) {
                try {
                    if (_highlighter != null && operation != NO_OP) {
                        _highlighter.commit();
                    }
                    document.update(getLocalizedUndoString());
                } catch (WmiNoWriteAccessException | WmiNoUpdateAccessException e) {
                    com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(document);
                }
            }
        }
        _modified = false;
        _hotspot = null;
        operation = NO_OP;
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseMoved(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }
}
