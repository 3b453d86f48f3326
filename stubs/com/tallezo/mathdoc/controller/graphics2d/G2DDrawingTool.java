// Stand-in for the framework's drawing tool: receives the mouse and key input of a drawing canvas
// while it is the current tool, and sets the canvas cursor.
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public class G2DDrawingTool {

    private static final String RESOURCES = "com.tallezo.mathdoc.controller.graphics2d.resources.G2D";

    private final G2DDrawingContext _context;
    private Component _cursorComponent;
    private Cursor _cursor;
    private final DrawingToolMouseListener _mouseListener = new DrawingToolMouseListener();
    private final DrawingToolMotionListener _motionListener = new DrawingToolMotionListener();

    public G2DDrawingTool(G2DDrawingContext context) {
        _context = context;
    }

    protected G2DDrawingContext getDrawingContext() {
        return _context;
    }

    /**
     * A string of the drawing bundle, or the key itself when the bundle has none.
     */
    public String mapResource(String key) {
        WmiResourcePackage resources = WmiResourcePackage.getResourcePackage(RESOURCES);
        String value = resources != null ? resources.getStringForKey(key) : null;
        return value != null ? value : key;
    }

    /**
     * The drawing canvas an event happened in: its source or the nearest canvas above it, or the
     * canvas under the point when the source is a document view; null when there is none.
     */
    public G2DCanvasView getCanvasView(MouseEvent e) {
        Object source = e != null ? e.getSource() : null;
        if (source instanceof WmiMathDocumentView) {
            Object child = ((WmiMathDocumentView) source).getNearestChildView(e.getPoint());
            source = child;
        }
        WmiView view = source instanceof WmiView ? (WmiView) source : null;
        while (view != null && !(view instanceof G2DCanvasView)) {
            WmiCompositeView parent = view.getParentView();
            view = parent;
        }
        return (G2DCanvasView) view;
    }

    /**
     * The top-most drawing object of the canvas whose bounds hold the point, or null.
     */
    protected G2DView getViewAt(G2DCanvasView canvas, Point p) {
        return G2DSelectionSupport.findView(canvas, p);
    }

    /**
     * The attributes given to objects the tool creates: a black outline.
     */
    public G2DAttributeSet getAttributes() throws WmiNoReadAccessException {
        G2DAttributeSet attributes = new G2DDefaultAttributeSet();
        attributes.setOutline(G2DPaintValue.createFlatColorPaintValue(0));
        return attributes;
    }

    public Cursor createCursor() throws WmiNoReadAccessException {
        return Cursor.getDefaultCursor();
    }

    /**
     * Shows the cursor on the canvas the tool last had input from.
     */
    public void setCursor(Cursor cursor) {
        _cursor = cursor;
        if (_cursorComponent != null) {
            _cursorComponent.setCursor(cursor);
        }
    }

    /**
     * Shows this tool's cursor on the component of the event.
     */
    public void updateCursorOnMouseEvent(MouseEvent e) {
        if (e == null) {
            return;
        }
        Object source = e.getSource();
        if (source instanceof Component) {
            _cursorComponent = (Component) source;
        } else if (source instanceof WmiView) {
            _cursorComponent = ((WmiView) source).getDocumentView();
        }
        try {
            setCursor(createCursor());
        } catch (WmiNoReadAccessException ex) {
            setCursor(_cursor != null ? _cursor : Cursor.getDefaultCursor());
        }
    }

    /**
     * Ends the tool's hold on a view being drawn: the tool cursor comes back and the view's
     * document is repainted.
     */
    public void releaseMouse(WmiView view) {
        try {
            setCursor(createCursor());
        } catch (WmiNoReadAccessException e) {
            setCursor(Cursor.getDefaultCursor());
        }
        WmiMathDocumentView docView = view != null ? view.getDocumentView() : null;
        if (docView != null) {
            docView.repaint();
        }
    }

    public MouseListener getMouseListener() {
        return _mouseListener;
    }

    public MouseMotionListener getMouseMotionListener() {
        return _motionListener;
    }

    public KeyListener getKeyListener() {
        return null;
    }

    public MouseWheelListener getMouseWheelListener() {
        return null;
    }

    /**
     * Called when another tool becomes current.
     */
    public void notifyToolLostFocus() throws WmiNoWriteAccessException {
    }

    /**
     * The base mouse handling of a tool: a press makes the canvas's document the active one and
     * the tool's cursor is shown while the mouse is over the canvas.
     */
    public class DrawingToolMouseListener implements MouseListener {

        private final G2DDrawingTool _tool;

        public DrawingToolMouseListener() {
            this(null);
        }

        public DrawingToolMouseListener(G2DDrawingTool owner) {
            _tool = owner != null ? owner : G2DDrawingTool.this;
        }

        public void mousePressed(MouseEvent e) {
            Object source = e.getSource();
            if (source instanceof WmiView) {
                WmiMathDocumentView docView = ((WmiView) source).getDocumentView();
                if (docView != null && docView != WmiMathDocumentView.getActiveDocumentView()) {
                    WmiMathDocumentView.setActiveDocumentView(docView);
                }
                if (docView != null) {
                    docView.requestFocusInWindow();
                }
            }
            _tool.updateCursorOnMouseEvent(e);
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
            _tool.updateCursorOnMouseEvent(e);
        }

        public void mouseExited(MouseEvent e) {
        }
    }

    /**
     * The base motion handling of a tool: keeps the tool's cursor shown.
     */
    public class DrawingToolMotionListener implements MouseMotionListener {

        private final G2DDrawingTool _tool;

        public DrawingToolMotionListener() {
            this(null);
        }

        public DrawingToolMotionListener(G2DDrawingTool owner) {
            _tool = owner != null ? owner : G2DDrawingTool.this;
        }

        public void mouseMoved(MouseEvent e) {
            _tool.updateCursorOnMouseEvent(e);
        }

        public void mouseDragged(MouseEvent e) {
        }
    }
}
