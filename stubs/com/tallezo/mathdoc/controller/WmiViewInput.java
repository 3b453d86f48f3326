// Stand-in helper of the framework's controllers: finds the view under a point of a document,
// hands document input to the controllers of views, and does caret placement, selection, caret
// movement and typing for text views.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextContainingModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class WmiViewInput {

    private static final Map<WmiMathDocumentView, WmiModelPosition> _anchors = new WeakHashMap<WmiMathDocumentView, WmiModelPosition>();

    private WmiViewInput() {
    }

    /** The document view an event belongs to: its source, or the document of its source view. */
    static WmiMathDocumentView documentOf(Object source) {
        if (source instanceof WmiMathDocumentView) {
            return (WmiMathDocumentView) source;
        }
        return source instanceof WmiView ? ((WmiView) source).getDocumentView() : null;
    }

    /** A point of the document component in unzoomed document coordinates. */
    static Point toDocument(WmiMathDocumentView docView, Point p) {
        int zoom = docView.getZoomFactor();
        if (zoom <= 0 || zoom == 100) {
            return new Point(p);
        }
        return new Point(p.x * 100 / zoom, p.y * 100 / zoom);
    }

    /** The deepest view holding a point given in document coordinates, or null. */
    static WmiPositionedView viewAt(WmiMathDocumentView docView, Point p) {
        WmiPositionedView view = docView.getNearestChildView(p);
        WmiPositionedView deepest = view;
        while (view instanceof WmiCompositeView) {
            Point local = local(view, p);
            WmiPositionedView child = ((WmiCompositeView) view).getChildView(local);
            if (child == null || child == view) {
                break;
            }
            deepest = child;
            view = child;
        }
        return deepest;
    }

    /** A document point relative to the origin of a view. */
    static Point local(WmiView view, Point documentPoint) {
        Point origin = WmiViewUtil.getAbsoluteOffset(view);
        return new Point(documentPoint.x - origin.x, documentPoint.y - origin.y);
    }

    /** A copy of a document mouse event with the view as source and the point relative to it. */
    static MouseEvent retarget(MouseEvent e, WmiMathDocumentView docView, WmiView view) {
        Point p = local(view, toDocument(docView, e.getPoint()));
        MouseEvent copy;
        if (e instanceof MouseWheelEvent) {
            MouseWheelEvent w = (MouseWheelEvent) e;
            copy = new MouseWheelEvent(docView, e.getID(), e.getWhen(), e.getModifiersEx() | e.getModifiers(), p.x, p.y,
                    e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), w.getScrollType(),
                    w.getScrollAmount(), w.getWheelRotation(), w.getPreciseWheelRotation());
        } else {
            copy = new MouseEvent(docView, e.getID(), e.getWhen(), e.getModifiersEx() | e.getModifiers(), p.x, p.y,
                    e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
        }
        copy.setSource(view);
        return copy;
    }

    /**
     * The nearest view, from the given one up, whose model has a controller; controllers are made
     * once per model tag and document.
     */
    static WmiView controlledView(WmiView view, Map<WmiModelTag, WmiController> cache) {
        WmiMathDocumentView docView = view != null ? view.getDocumentView() : null;
        WmiViewFactory factory = docView != null ? docView.getViewFactory() : null;
        for (WmiView v = view; v != null && factory != null; v = v.getParentView()) {
            if (controllerOf(v, factory, cache) != null) {
                return v;
            }
            if (v == docView) {
                break;
            }
        }
        return null;
    }

    static WmiController controllerOf(WmiView view, WmiViewFactory factory, Map<WmiModelTag, WmiController> cache) {
        WmiModel model = view.getModel();
        WmiModelTag tag = model != null ? model.getTag() : null;
        if (tag == null) {
            return null;
        }
        if (!cache.containsKey(tag)) {
            WmiController controller = null;
            try {
                controller = factory.createController(model);
            } catch (WmiNoReadAccessException e) {
                com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            }
            cache.put(tag, controller);
        }
        return cache.get(tag);
    }

    static Map<WmiModelTag, WmiController> newCache() {
        return new HashMap<WmiModelTag, WmiController>();
    }

    /** The text view under the event's point and the offset nearest to it, or null. */
    private static Object[] textPositionAt(MouseEvent e) {
        Object source = e.getSource();
        WmiMathDocumentView docView = documentOf(source);
        if (docView == null) {
            return null;
        }
        Point docPoint;
        if (source instanceof WmiView && !(source instanceof WmiMathDocumentView)) {
            Point origin = WmiViewUtil.getAbsoluteOffset((WmiView) source);
            docPoint = new Point(e.getX() + origin.x, e.getY() + origin.y);
        } else {
            docPoint = toDocument(docView, e.getPoint());
        }
        WmiPositionedView view = viewAt(docView, docPoint);
        if (view == null) {
            return null;
        }
        Point p = local(view, docPoint);
        int offset;
        if (view instanceof WmiTextView) {
            WmiTextView text = (WmiTextView) view;
            offset = text.getStartOffset();
            int best = Integer.MAX_VALUE;
            for (int i = text.getStartOffset(); i <= text.getEndOffset(); i++) {
                int d = Math.abs(text.getOffsetPosition(i) - p.x);
                if (d < best) {
                    best = d;
                    offset = i;
                }
            }
        } else {
            offset = p.x < view.getWidth() / 2 ? 0 : 1;
        }
        return new Object[] { view, Integer.valueOf(offset) };
    }

    /** Puts the caret at the point of a mouse event, or extends the selection to it. */
    static void placeCaret(MouseEvent e, boolean extendSelection) {
        Object[] hit = textPositionAt(e);
        if (hit == null) {
            return;
        }
        WmiPositionedView view = (WmiPositionedView) hit[0];
        int offset = ((Integer) hit[1]).intValue();
        WmiMathDocumentView docView = view.getDocumentView();
        WmiModel model = view.getModel();
        if (docView == null || model == null) {
            return;
        }
        WmiModelPosition anchor = _anchors.get(docView);
        if (extendSelection && anchor != null && docView.getSelectionManager() != null) {
            WmiModelPosition end = new WmiModelPosition(model, offset);
            boolean forward = comesBefore(docView, anchor, end);
            WmiSelection selection = docView.getSelectionManager().createSelection(forward ? anchor : end, forward ? end : anchor);
            docView.setSelection(selection);
            view.setPositionMarker(offset);
        } else {
            docView.setSelection(null);
            view.setPositionMarker(offset);
            _anchors.put(docView, new WmiModelPosition(model, offset));
        }
        docView.repaint();
    }

    // Whether the first position comes before the second in the document (document order of
    // their views, then offset).
    private static boolean comesBefore(WmiMathDocumentView docView, WmiModelPosition a, WmiModelPosition b) {
        if (a.getModel() == b.getModel()) {
            return a.getOffset() <= b.getOffset();
        }
        try {
            WmiView va = WmiViewUtil.modelToView(docView, a);
            WmiView vb = WmiViewUtil.modelToView(docView, b);
            if (va != null && vb != null) {
                Point pa = WmiViewUtil.getAbsoluteOffset(va);
                Point pb = WmiViewUtil.getAbsoluteOffset(vb);
                return pa.y < pb.y || (pa.y == pb.y && pa.x <= pb.x);
            }
        } catch (WmiNoReadAccessException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
        }
        return true;
    }

    static void requestPopup(WmiMathDocumentView docView, MouseEvent e) {
        if (docView == null) {
            return;
        }
        Object source = e.getSource();
        WmiView view = source instanceof WmiView && source != docView ? (WmiView) source
                : viewAt(docView, toDocument(docView, e.getPoint()));
        docView.notifyPopupRequest(view != null ? view : docView, e);
    }

    /** The text view and offset of the caret of the event's document, or null. */
    private static WmiPositionMarker caretOf(KeyEvent e) {
        WmiMathDocumentView docView = documentOf(e.getSource());
        if (docView == null) {
            docView = WmiMathDocumentView.getActiveDocumentView();
        }
        return docView != null ? docView.getPositionMarker() : null;
    }

    /** Left and right move the caret by a character, Home and End to the ends of the text. */
    static void handleNavigationKey(KeyEvent e) {
        WmiPositionMarker marker = caretOf(e);
        if (marker == null || !(marker.getView() instanceof WmiTextView)) {
            return;
        }
        WmiTextView view = (WmiTextView) marker.getView();
        int offset = marker.getOffset() < 0 ? view.getEndOffset() : marker.getOffset();
        int target;
        switch (e.getKeyCode()) {
        case KeyEvent.VK_LEFT:
            target = offset - 1;
            break;
        case KeyEvent.VK_RIGHT:
            target = offset + 1;
            break;
        case KeyEvent.VK_HOME:
            target = 0;
            break;
        case KeyEvent.VK_END:
            target = Integer.MAX_VALUE;
            break;
        default:
            return;
        }
        WmiMathDocumentView docView = view.getDocumentView();
        WmiModel model = view.getModel();
        try {
            int length = model instanceof WmiTextContainingModel ? ((WmiTextContainingModel) model).getLength() : view.getEndOffset();
            target = Math.max(0, Math.min(length, target));
            docView.setSelection(null);
            docView.updatePosition(new WmiModelPosition(model, target), target < offset ? -1 : 1);
            _anchors.put(docView, new WmiModelPosition(model, target));
            e.consume();
        } catch (WmiNoReadAccessException ex) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(ex);
        }
    }

    /** Inserts a typed character into the text at the caret, replacing a selection. */
    static void typeCharacter(KeyEvent e) {
        char c = e.getKeyChar();
        if (c == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(c) || e.isControlDown() || e.isMetaDown()) {
            return;
        }
        editText(e, String.valueOf(c), 0);
    }

    /** Backspace and Delete remove the character before or after the caret, or the selection. */
    static void deleteCharacter(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE) {
            editText(e, "", e.getKeyCode() == KeyEvent.VK_BACK_SPACE ? -1 : 1);
        }
    }

    // Replaces the selection, or the character before (remove -1) or after (1) the caret, by the
    // inserted text.
    private static void editText(KeyEvent e, String insert, int remove) {
        WmiPositionMarker marker = caretOf(e);
        WmiMathDocumentView docView = marker != null && marker.getView() != null ? marker.getView().getDocumentView() : null;
        WmiModel model = marker != null && marker.getView() != null ? marker.getView().getModel() : null;
        if (!(model instanceof WmiTextContainingModel) || docView == null) {
            return;
        }
        WmiModel document = docView.getModel();
        if (!WmiModelLock.writeLock(document, true)) {
            return;
        }
        try {
            WmiSelection selection = docView.getSelection();
            if (selection != null) {
                selection.replaceSelection(insert);
                docView.setSelection(null);
            } else {
                WmiTextContainingModel text = (WmiTextContainingModel) model;
                String all = text.getAllText();
                int offset = marker.getOffset() < 0 ? all.length() : Math.min(marker.getOffset(), all.length());
                int from = remove < 0 ? Math.max(0, offset - 1) : offset;
                text.setText(all.substring(0, from) + insert + all.substring(remove > 0 ? Math.min(all.length(), offset + 1) : offset));
                docView.setPendingPosition(new WmiModelPosition(text, from + insert.length()));
            }
            document.update("Typing");
            e.consume();
        } catch (WmiNoReadAccessException | WmiNoWriteAccessException | WmiNoUpdateAccessException ex) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(ex);
        } finally {
            WmiModelLock.writeUnlock(document);
        }
    }
}
