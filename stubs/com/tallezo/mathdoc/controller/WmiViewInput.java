// Stand-in helper of the framework's controllers: finds the view under a point of a document,
// hands document input to the controllers of views, and does caret placement, selection, caret
// movement and typing for text views.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextContainingModel;
import com.tallezo.mathdoc.model.WmiTextModel;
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

    // Whether the first position comes before the second in the document (order in a shared
    // parent, else document order of their views, then offset).
    private static boolean comesBefore(WmiMathDocumentView docView, WmiModelPosition a, WmiModelPosition b) {
        if (a.getModel() == b.getModel()) {
            return a.getOffset() <= b.getOffset();
        }
        try {
            WmiCompositeModel parent = a.getModel().getParent();
            if (parent != null && parent == b.getModel().getParent()) {
                return parent.indexOf(a.getModel()) < parent.indexOf(b.getModel());
            }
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

    /**
     * Left and right move the caret by a character, from one text of a paragraph into the next,
     * Home and End to the ends of the paragraph's run of texts; with Shift they select from the
     * anchor to the new position.
     */
    static void handleNavigationKey(KeyEvent e) {
        WmiPositionMarker marker = caretOf(e);
        int code = e.getKeyCode();
        if (marker == null || !(marker.getView() instanceof WmiTextView)
                || code != KeyEvent.VK_LEFT && code != KeyEvent.VK_RIGHT && code != KeyEvent.VK_HOME && code != KeyEvent.VK_END) {
            return;
        }
        WmiTextView view = (WmiTextView) marker.getView();
        WmiMathDocumentView docView = view.getDocumentView();
        WmiModel model = view.getModel();
        if (docView == null || !(model instanceof WmiTextContainingModel) || !WmiModelLock.readLock(docView.getModel(), true)) {
            return;
        }
        try {
            WmiTextContainingModel text = (WmiTextContainingModel) model;
            int offset = marker.getOffset() < 0 ? text.getLength() : Math.min(marker.getOffset(), text.getLength());
            WmiModelPosition caret = new WmiModelPosition(text, offset);
            WmiModelPosition target;
            if (code == KeyEvent.VK_HOME || code == KeyEvent.VK_END) {
                int step = code == KeyEvent.VK_HOME ? -1 : 1;
                while (textBeside(text, step) != null) {
                    text = textBeside(text, step);
                }
                target = new WmiModelPosition(text, step < 0 ? 0 : text.getLength());
            } else if (code == KeyEvent.VK_LEFT) {
                WmiTextContainingModel before = textBeside(text, -1);
                // a place between two texts is the end of the first
                target = offset > 1 || before == null ? new WmiModelPosition(text, Math.max(0, offset - 1))
                        : new WmiModelPosition(before, offset == 1 ? before.getLength() : Math.max(0, before.getLength() - 1));
            } else {
                WmiTextContainingModel after = textBeside(text, 1);
                target = offset < text.getLength() || after == null ? new WmiModelPosition(text, Math.min(text.getLength(), offset + 1))
                        : new WmiModelPosition(after, Math.min(1, after.getLength()));
            }
            if (e.isShiftDown() && docView.getSelectionManager() != null) {
                WmiModelPosition anchor = docView.getSelection() != null && _anchors.get(docView) != null ? _anchors.get(docView) : caret;
                boolean forward = comesBefore(docView, anchor, target);
                docView.setSelection(docView.getSelectionManager().createSelection(forward ? anchor : target, forward ? target : anchor));
                _anchors.put(docView, anchor);
            } else {
                docView.setSelection(null);
                _anchors.put(docView, target);
            }
            docView.updatePosition(target, comesBefore(docView, target, caret) ? -1 : 1);
            e.consume();
        } catch (WmiNoReadAccessException ex) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(ex);
        } finally {
            WmiModelLock.readUnlock(docView.getModel());
        }
    }

    // The text right before (step -1) or after (1) a text in its parent, or null.
    private static WmiTextContainingModel textBeside(WmiModel model, int step) throws WmiNoReadAccessException {
        WmiCompositeModel parent = model.getParent();
        int index = parent != null ? parent.indexOf(model) + step : -1;
        WmiModel beside = index >= 0 && index < parent.getChildCount() ? parent.getChild(index) : null;
        return beside instanceof WmiTextContainingModel ? (WmiTextContainingModel) beside : null;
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
                // Typed text takes the document's active edit attributes: empty text takes them
                // over, other text gets a new run of them at the caret where they differ.
                WmiFontAttributeSet typing = insert.isEmpty() || text.getTag() != WmiModelTag.TEXT ? null
                        : document.getDocument().getActiveEditAttributes();
                boolean differ = typing != null && !typing.equals(text.getAttributesForRead());
                if (differ && !all.isEmpty()) {
                    int index = WmiModelUtil.splitModel(text, offset);
                    text = new WmiTextModel(document.getDocument(), insert, typing);
                    model.getParent().addChild(text, index);
                    from = 0;
                } else {
                    if (differ) {
                        text.setAttributes(typing.copyAttributes());
                    }
                    text.setText(all.substring(0, from) + insert + all.substring(remove > 0 ? Math.min(all.length(), offset + 1) : offset));
                }
                docView.setPendingPosition(new WmiModelPosition(text, from + insert.length()));
            }
            document.update("Typing");
            e.consume();
        } catch (WmiNoReadAccessException | WmiNoWriteAccessException | WmiNoUpdateAccessException | WmiModelIndexOutOfBoundsException ex) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(ex);
        } finally {
            WmiModelLock.writeUnlock(document);
        }
    }
}
