// Stand-in for the framework's editable document view: a document view that takes the mouse and the
// focus, becomes the active document, hands popup requests to its context manager, scrolls and
// follows the width of its viewport.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.controller.WmiMathDocumentMouseListener;
import com.tallezo.mathdoc.controller.WmiSelectionManager;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

import java.awt.Container;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JViewport;

public class WmiInteractiveDocumentView extends WmiMathDocumentView implements WmiCompositeView, FocusListener {
    protected WmiContextManager contextManager;

    private final WmiSelectionManager _selectionManager;
    private final boolean _wordWrap;
    private MouseListener _mouseListener;

    public WmiInteractiveDocumentView(WmiMathDocumentModel model, WmiViewFactory factory, WmiSelectionManager selectionManager,
            boolean wordWrap) {
        super(model, factory);
        _selectionManager = selectionManager != null ? selectionManager : new WmiSelectionManager(this);
        _wordWrap = wordWrap;
        setFocusable(true);
        addFocusListener(this);
        replaceMouseListener(new WmiMathDocumentMouseListener(this));
    }

    public WmiSelectionManager getSelectionManager() {
        return _selectionManager;
    }

    /** Swaps the document's mouse listener (and motion listener, when it is one) for another. */
    public void replaceMouseListener(MouseListener listener) {
        if (_mouseListener != null) {
            removeMouseListener(_mouseListener);
            if (_mouseListener instanceof MouseMotionListener) {
                removeMouseMotionListener((MouseMotionListener) _mouseListener);
            }
        }
        _mouseListener = listener;
        if (listener != null) {
            addMouseListener(listener);
            if (listener instanceof MouseMotionListener) {
                addMouseMotionListener((MouseMotionListener) listener);
            }
        }
    }

    public WmiContextManager getContextManager() {
        return contextManager;
    }

    public void setContextManager(WmiContextManager manager) {
        contextManager = manager;
    }

    /** The model that deleting from a cell must not cross: the document itself here. */
    public WmiCompositeModel getDeleteBoundary(WmiCompositeModel cell) throws WmiNoReadAccessException {
        return (WmiCompositeModel) getModel();
    }

    public void notifyPopupRequest(WmiView view, MouseEvent e) {
        if (contextManager != null) {
            contextManager.popupRequestNotification(view, e);
        }
    }

    public void focusGained(FocusEvent e) {
        setActiveDocumentView(this);
        repaint();
    }

    public void focusLost(FocusEvent e) {
        repaint();
    }

    public void setScrollPosition(int horizontal, int vertical) {
        Container parent = getParent();
        if (parent instanceof JViewport) {
            ((JViewport) parent).setViewPosition(new Point(Math.max(horizontal, 0), Math.max(vertical, 0)));
        }
    }

    /** With word wrap, takes the break width from the viewport's width and lays out again when it changed. */
    public void updateBreakWidth() {
        Container parent = getParent();
        int width = parent instanceof JViewport ? ((JViewport) parent).getExtentSize().width : getWidth();
        int breakWidth = _wordWrap ? (int) (width * 100.0 / getZoomFactor()) : -1;
        if (breakWidth != getBreakWidth()) {
            setBreakWidth(breakWidth);
            invalidateAdaptiveViews(rootView);
            layoutView();
            repaint();
        }
    }

    /** Invalidates the layout of every view under root (and the views' contents too). */
    public void invalidateAll(WmiView root) throws WmiNoReadAccessException {
        if (root == null) {
            return;
        }
        root.invalidate(LAYOUT_INVALID | CONTENT_INVALID);
        for (WmiView v : WmiViewSearcher.collectDescendants(root, view -> true)) {
            v.invalidate(LAYOUT_INVALID | CONTENT_INVALID);
        }
    }

    /** Invalidates the layout of the views under root that adapt to the available width. */
    protected void invalidateAdaptiveViews(WmiView root) {
        if (root == null) {
            return;
        }
        for (WmiView v : WmiViewSearcher.collectDescendants(root, view -> view instanceof WmiParagraphView)) {
            v.invalidate(LAYOUT_INVALID);
        }
    }

    /** Lays out and repaints when anything has become invalid. */
    public void paintDirty() {
        if (!isLayoutValid()) {
            layoutView();
        }
        repaint();
    }

    // ---- WmiCompositeView: the document holds the top-level views, which its root view lays out ----

    public void updateView() throws WmiNoReadAccessException {
        super.updateView();
        rootView.setParentView(this);
    }

    public WmiView getChild(int index) {
        return rootView != null ? rootView.getChild(index) : null;
    }

    public int getChildCount() {
        return rootView != null ? rootView.getChildCount() : 0;
    }

    public int indexOf(WmiView child) {
        return rootView != null ? rootView.indexOf(child) : -1;
    }

    /** The top-level view containing a point of the document. */
    public WmiPositionedView getChildView(Point p) {
        if (rootView == null) {
            return null;
        }
        return rootView.getChildView(new Point(p.x - rootView.getHorizontalOffset(), p.y - rootView.getVerticalOffset()));
    }
}
