// Stand-in for the framework's document view: a Swing component that shows a document model through
// a tree of views made by its view factory, lays them out, paints them (backgrounds, contents,
// highlights, selection, marker) and keeps the selection, the position marker and the active view.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.WmiDefaultViewFactory;
import com.tallezo.mathdoc.controller.WmiDocumentType;
import com.tallezo.mathdoc.controller.WmiSelectionManager;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DToolContext;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelAdapter;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextContainingModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class WmiMathDocumentView extends JComponent implements WmiPositionedView {
    private static WmiMathDocumentView _activeDocumentView;

    protected WmiArrayCompositeView rootView;
    protected boolean isInLayout;
    protected WmiClipboardManager clipboardManager;

    private final WmiMathDocumentModel _model;
    private final WmiViewFactory _factory;
    private final WmiModelListener _layoutController = new LayoutController();
    private final List<WmiSelectionChangeListener> _selectionListeners = new ArrayList<WmiSelectionChangeListener>();
    private final List<WmiHighlightPainter> _highlightPainters = new ArrayList<WmiHighlightPainter>();
    private final G2DAbstractCanvasView.GridProperties _gridProperties = new G2DAbstractCanvasView.GridProperties();
    private WmiSelection _selection;
    private WmiPositionMarker _positionMarker;
    private WmiView _focusedView;
    private WmiView _activeContainer;
    private WmiModelPosition _pendingPosition;
    private WmiPositionUpdateHandler _pendingHandler;
    private boolean _resetSelectionOnUpdate;
    private boolean _layoutValid;
    private int _breakWidth = -1;

    public WmiMathDocumentView() {
        this(null, null);
    }

    public WmiMathDocumentView(WmiMathDocumentModel model) {
        this(model, null);
    }

    /** A view of the document (of a new empty document when null) made with the factory (the default one when null). */
    public WmiMathDocumentView(WmiMathDocumentModel model, WmiViewFactory factory) {
        _model = model != null ? model : new WmiMathDocumentModel();
        _factory = factory != null ? factory : new WmiDefaultViewFactory();
        setOpaque(true);
        setBackground(Color.WHITE);
        setForeground(Color.BLACK);
        _model.addModelListener(_layoutController);
        rootView = createRootView(_model, "root");
    }

    // ---- WmiView / WmiPositionedView ----

    public WmiModel getModel() {
        return _model;
    }

    public WmiMathDocumentView getDocumentView() {
        return this;
    }

    public WmiCompositeView getParentView() {
        return null;
    }

    public void setParentView(WmiCompositeView parent) {
    }

    /** Brings the whole view tree up to date with the model (building the root view again after a release). */
    public void updateView() throws WmiNoReadAccessException {
        if (rootView == null) {
            rootView = createRootView(_model, "root");
        }
        rootView.updateView();
        _layoutValid = false;
        if (_selection instanceof WmiAggregateSelection) {
            // a selection that lost views to the update (an undone placement) is dropped
            int count = ((WmiAggregateSelection) _selection).getViewCount();
            _selection.resync();
            _resetSelectionOnUpdate |= ((WmiAggregateSelection) _selection).getViewCount() < count;
        }
        if (_resetSelectionOnUpdate) {
            _resetSelectionOnUpdate = false;
            setSelection(null);
        }
    }

    /** Lays out the view tree, under the document's read lock, and sizes the component to it. */
    public void layoutView() {
        if (rootView == null) {
            return;
        }
        boolean locked = WmiModelLock.readLock(_model, true);
        boolean outerLayout = isInLayout;
        isInLayout = true;
        try {
            if (!rootView.isLayoutValid()) {
                rootView.layoutView();
            }
            _layoutValid = true;
            Dimension size = new Dimension(rootView.getHorizontalOffset() + rootView.getWidth(),
                    rootView.getVerticalOffset() + rootView.getHeight());
            if (!size.equals(getPreferredSize())) {
                setPreferredSize(size);
                revalidate();
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            isInLayout = outerLayout;
            if (locked) {
                WmiModelLock.readUnlock(_model);
            }
        }
    }

    public void invalidate(int flags) {
        if ((flags & LAYOUT_INVALID) != 0) {
            _layoutValid = false;
        }
    }

    public boolean isLayoutValid() {
        return _layoutValid && (rootView == null || rootView.isLayoutValid());
    }

    public void markValid(int flags) {
        if ((flags & LAYOUT_INVALID) != 0) {
            _layoutValid = true;
        }
    }

    public void release() {
        _model.removeModelListener(_layoutController);
        if (rootView != null) {
            rootView.release();
            rootView = null;
        }
        if (_activeDocumentView == this) {
            _activeDocumentView = null;
        }
    }

    public void draw(Graphics g, WmiRenderContext context, Rectangle clip) {
        if (rootView != null) {
            rootView.draw(g, context, clip);
        }
    }

    public void forceRepaint() {
        repaint();
    }

    public int getBaseline() {
        return rootView != null ? rootView.getBaseline() : 0;
    }

    public void setBaseline(int baseline) {
    }

    public void setWidth(int width) {
        setSize(width, getHeight());
    }

    public void setHeight(int height) {
        setSize(getWidth(), height);
    }

    public int getHorizontalOffset() {
        return 0;
    }

    public void setHorizontalOffset(int x) {
    }

    public int getVerticalOffset() {
        return 0;
    }

    public void setVerticalOffset(int y) {
    }

    public void setNextView(WmiPositionedView next, int direction) {
    }

    public Rectangle getPrintBounds() {
        return rootView != null ? rootView.getPrintBounds() : new Rectangle();
    }

    public void setPositionMarker(int offset) {
        if (rootView != null) {
            rootView.setPositionMarker(offset);
        }
    }

    // ---- views ----

    protected WmiArrayCompositeView createRootView(WmiModel model, String name) {
        return new StackedRootView(model, this);
    }

    /** Makes the view of a model with the view factory, or a plain text, paragraph or math row view. */
    WmiView createView(WmiModel model) throws WmiNoReadAccessException {
        WmiView view = _factory.createView(model, this);
        if (view == null) {
            if (model instanceof WmiTextContainingModel) {
                view = new WmiTextView(model, this);
            } else if (model instanceof WmiParagraphModel || model instanceof WmiMathModel && model instanceof WmiCompositeModel) {
                view = new WmiParagraphView(model, this);
            }
        }
        return view;
    }

    public WmiClipboardManager getClipboardManager() {
        return clipboardManager;
    }

    /** Once in a window, the view takes drops through its clipboard manager. */
    public void addNotify() {
        super.addNotify();
        getClipboardManager();
    }

    /** The kind of document shown; none for a plain document view. */
    public WmiDocumentType getDocumentType() {
        return null;
    }

    public WmiViewFactory getViewFactory() {
        return _factory;
    }

    public WmiModelListener getLayoutController() {
        return _layoutController;
    }

    /** The top-level view nearest to a point of the document. */
    public WmiPositionedView getNearestChildView(Point p) {
        if (rootView == null) {
            return null;
        }
        return rootView.getNearestChildView(new Point(p.x - rootView.getHorizontalOffset(), p.y - rootView.getVerticalOffset()));
    }

    public int getZoomFactor() {
        return 100;
    }

    public int getBreakWidth() {
        return _breakWidth;
    }

    void setBreakWidth(int breakWidth) {
        _breakWidth = breakWidth;
    }

    public boolean isPrintView() {
        return false;
    }

    /** The part of the document shown in its viewport. */
    public Rectangle getVisibleRegion() {
        return getVisibleRect();
    }

    public Paint getColor(int index) {
        return index == 0 ? getBackground() : getForeground();
    }

    public G2DAbstractCanvasView.GridProperties getGridProperties() {
        return _gridProperties;
    }

    public G2DDrawingContext getDrawingContext() {
        return null;
    }

    public G2DToolContext getDrawingToolContext() {
        G2DDrawingContext context = getDrawingContext();
        return context != null ? context.getToolContext() : null;
    }

    public WmiSelectionManager getSelectionManager() {
        return null;
    }

    public void invalidate(WmiModelTag tag) throws WmiNoReadAccessException {
        if (rootView != null) {
            invalidate(rootView, tag);
        }
    }

    /** Invalidates the layout of every view under root whose model has the tag. */
    protected void invalidate(WmiView root, WmiModelTag tag) throws WmiNoReadAccessException {
        for (WmiView v : WmiViewSearcher.collectDescendants(root, WmiViewSearcher.matchModelTag(tag))) {
            v.invalidate(LAYOUT_INVALID);
        }
        if (root.getModel() != null && root.getModel().getTag() == tag) {
            root.invalidate(LAYOUT_INVALID);
        }
    }

    // ---- position marker, focus and selection ----

    public WmiPositionMarker getPositionMarker() {
        return _positionMarker;
    }

    public void setPositionMarker(WmiPositionMarker marker) {
        _positionMarker = marker;
        notifyMarkerPositionChanged();
    }

    public WmiCaret getCaret() {
        return _positionMarker instanceof WmiCaret ? (WmiCaret) _positionMarker : null;
    }

    public void notifyMarkerPositionChanged() {
        repaint();
    }

    /** The paragraph model holding the caret, or null. */
    public WmiParagraphModel getCurrentParagraphModel() throws WmiNoReadAccessException {
        WmiModel model = _positionMarker != null && _positionMarker.getView() != null ? _positionMarker.getView().getModel() : null;
        while (model != null && !(model instanceof WmiParagraphModel)) {
            model = model.getParent();
        }
        return (WmiParagraphModel) model;
    }

    /** Puts the marker at the view of a model position, trying the model's ancestors until the abort condition holds. */
    public void updatePosition(WmiModelPosition position, int direction) throws WmiNoReadAccessException {
        WmiModel model = position != null ? position.getModel() : null;
        int offset = position != null ? position.getOffset() : 0;
        while (model != null && !updatePositionAbortCondition(model)) {
            WmiView view = WmiViewUtil.modelToView(this, model, offset);
            if (view instanceof WmiPositionedView) {
                ((WmiPositionedView) view).setPositionMarker(offset);
                return;
            }
            model = model.getParent();
            offset = 0;
        }
    }

    protected boolean updatePositionAbortCondition(WmiModel model) {
        return model == _model;
    }

    public void setPendingPosition(WmiModelPosition position) {
        _pendingPosition = position;
    }

    public void setPendingPositionUpdateHandler(WmiPositionUpdateHandler handler) {
        _pendingHandler = handler;
    }

    public void resetSelectionOnUpdate() {
        _resetSelectionOnUpdate = true;
    }

    public WmiView getFocusedView() {
        return _focusedView;
    }

    public void setFocusedView(WmiView view) {
        _focusedView = view;
        repaint();
    }

    public WmiView activeContainer() {
        return _activeContainer;
    }

    public void setActiveContainer(WmiView container) {
        _activeContainer = container;
    }

    public WmiSelection getSelection() {
        return _selection;
    }

    public void setSelection(WmiSelection selection) {
        _selection = selection;
        for (WmiSelectionChangeListener l : new ArrayList<WmiSelectionChangeListener>(_selectionListeners)) {
            l.notifySelectionChange(selection);
        }
        repaint();
    }

    public void addSelectionChangeListener(WmiSelectionChangeListener listener) {
        if (!_selectionListeners.contains(listener)) {
            _selectionListeners.add(listener);
        }
    }

    public void removeSelectionChangeListener(WmiSelectionChangeListener listener) {
        _selectionListeners.remove(listener);
    }

    public void addHighlightPainter(WmiHighlightPainter painter) {
        if (!_highlightPainters.contains(painter)) {
            _highlightPainters.add(painter);
        }
        repaint();
    }

    public void removeHighlightPainter(WmiHighlightPainter painter) {
        _highlightPainters.remove(painter);
        repaint();
    }

    public void notifyMousePressed(MouseEvent e) {
        setActiveDocumentView(this);
        requestFocusInWindow();
    }

    public void notifyPopupRequest(WmiView view, MouseEvent e) {
    }

    public static WmiMathDocumentView getActiveDocumentView() {
        return _activeDocumentView;
    }

    public static void setActiveDocumentView(WmiMathDocumentView view) {
        _activeDocumentView = view;
    }

    // ---- painting ----

    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            Rectangle c = g.getClipBounds();
            if (c != null) {
                g.fillRect(c.x, c.y, c.width, c.height);
            } else {
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        WmiMathDocumentModel doc = _model;
        if (isInLayout) {
            return;
        }
        boolean locked = !WmiModelLock.ownsWriteLock(doc) && WmiModelLock.readLock(doc, false);
        if (!locked && !WmiModelLock.ownsWriteLock(doc)) {
            repaint(100);
            return;
        }
        try {
            if (rootView == null) {
                updateView();
            }
            if (!isLayoutValid()) {
                // a view updated while its document is laid out is laid out in the same pass
                isInLayout = true;
                try {
                    layoutView();
                } finally {
                    isInLayout = false;
                }
            }
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                Rectangle clip = g2.getClipBounds();
                WmiRenderContext context = new WmiRenderContext(this);
                context.setActiveLayer(1);
                rootView.draw(g2, context, clip == null ? null : new Rectangle(clip));
                context.setActiveLayer(2);
                rootView.draw(g2, context, clip == null ? null : new Rectangle(clip));
                paintSelectionHighlightInContext(g2);
                for (WmiHighlightPainter painter : new ArrayList<WmiHighlightPainter>(_highlightPainters)) {
                    painter.paint(g2);
                }
                if (_positionMarker != null && _selection == null) {
                    double zoom = getZoomFactor() / 100.0;
                    if (zoom != 1.0) {
                        g2.scale(zoom, zoom);
                    }
                    _positionMarker.draw(g2);
                }
            } finally {
                g2.dispose();
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            if (locked) {
                WmiModelLock.readUnlock(doc);
            }
        }
    }

    /**
     * Shades the positioned views (other than drawings, which their canvas frames) that the selection
     * covers; of a partly selected text only its selected characters.
     */
    public void paintSelectionHighlightInContext(Graphics g) {
        WmiSelection selection = _selection;
        if (selection == null || rootView == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            double zoom = getZoomFactor() / 100.0;
            g2.scale(zoom, zoom);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
            g2.setColor(new Color(51, 153, 255));
            for (WmiView v : WmiViewSearcher.collectDescendants(rootView, view -> !(view instanceof WmiCompositeView || view instanceof G2DView))) {
                if (v instanceof WmiPositionedView && selection.contains(v) != WmiSelection.SelectionType.None) {
                    WmiPositionedView pv = (WmiPositionedView) v;
                    Point p = WmiViewUtil.getAbsoluteOffset(pv);
                    int from = 0;
                    int to = pv.getWidth();
                    if (pv instanceof WmiTextView && selection.contains(v) == WmiSelection.SelectionType.Partial) {
                        // only the selected characters of a partly selected text
                        WmiTextView text = (WmiTextView) pv;
                        int first = text.getStartOffset();
                        while (first < text.getEndOffset() && !selection.contains(v, first)) {
                            first++;
                        }
                        int last = first;
                        while (last < text.getEndOffset() && selection.contains(v, last)) {
                            last++;
                        }
                        from = text.getOffsetPosition(first);
                        to = last < text.getEndOffset() ? text.getOffsetPosition(last) : to;
                    }
                    g2.fillRect(p.x + from, p.y, to - from, pv.getHeight());
                }
            }
        } finally {
            g2.dispose();
        }
    }

    /** Runs the position updates that waited for the model change to be shown. */
    private void runPendingPositionUpdates() throws WmiNoReadAccessException {
        if (_pendingHandler != null) {
            WmiPositionUpdateHandler handler = _pendingHandler;
            _pendingHandler = null;
            handler.updatePosition();
        }
        if (_pendingPosition != null) {
            WmiModelPosition position = _pendingPosition;
            _pendingPosition = null;
            updatePosition(position, 0);
        }
    }

    /** Relays document updates to the view tree: update, lay out, place pending markers, repaint. */
    private class LayoutController extends WmiModelAdapter {
        public void updateCompleteNotify(WmiModel model) {
            try {
                updateView();
                layoutView();
                runPendingPositionUpdates();
            } catch (WmiNoReadAccessException | RuntimeException e) {
                WmiErrorLog.log(e);
            }
            if (SwingUtilities.isEventDispatchThread()) {
                repaint();
            } else {
                SwingUtilities.invokeLater(WmiMathDocumentView.this::repaint);
            }
        }
    }

    /** The default root view: the top-level views stacked from top to bottom. */
    private static class StackedRootView extends WmiArrayCompositeView {
        StackedRootView(WmiModel model, WmiMathDocumentView docView) {
            super(model, docView);
        }

        public void layoutView() throws WmiNoReadAccessException {
            validateChildren();
            width = 0;
            height = 0;
            for (int i = 0; i < length; i++) {
                if (children[i] instanceof WmiPositionedView) {
                    WmiPositionedView child = (WmiPositionedView) children[i];
                    child.setHorizontalOffset(0);
                    child.setVerticalOffset(height);
                    height += child.getHeight();
                    width = Math.max(width, child.getWidth());
                }
            }
            markValid(LAYOUT_INVALID);
        }
    }
}
