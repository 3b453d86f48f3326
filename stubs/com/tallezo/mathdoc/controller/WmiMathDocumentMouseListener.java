// Stand-in for the framework's document mouse listener: hands mouse (and key) events to the
// controller of the view under the mouse (or caret), as the event source; otherwise a press
// places the caret, a drag or shift-press selects, and a popup trigger asks for the menu.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Map;

import javax.swing.SwingUtilities;

public class WmiMathDocumentMouseListener extends WmiMouseInputAdapter {

    private static final String INPUT_KEY = "WmiMathDocumentMouseListener.input";

    protected final WmiMathDocumentView _documentView;
    private final Map<WmiModelTag, WmiController> _controllers = WmiViewInput.newCache();
    private WmiView _hoverView;

    public WmiMathDocumentMouseListener(WmiMathDocumentView documentView) {
        _documentView = documentView;
        if (documentView != null && documentView.getClientProperty(INPUT_KEY) == null) {
            DocumentInput input = new DocumentInput(documentView);
            documentView.putClientProperty(INPUT_KEY, input);
            documentView.addKeyListener(input);
            documentView.addMouseWheelListener(input);
        }
    }

    private DocumentInput input() {
        Object o = _documentView != null ? _documentView.getClientProperty(INPUT_KEY) : null;
        return o instanceof DocumentInput ? (DocumentInput) o : null;
    }

    /**
     * Whether a drag over the document may extend the selection.
     */
    protected boolean enableDragOperation(MouseEvent e) {
        return true;
    }

    public static void snapToNearestView(MouseEvent e) {
        WmiViewInput.placeCaret(e, false);
    }

    public static void updateSelection(MouseEvent e) {
        WmiViewInput.placeCaret(e, true);
    }

    private WmiView targetAt(MouseEvent e) {
        return WmiViewInput.controlledView(WmiViewInput.viewAt(_documentView, WmiViewInput.toDocument(_documentView, e.getPoint())), _controllers);
    }

    private boolean dispatch(MouseEvent e, WmiView target) {
        if (target == null || _documentView == null) {
            return false;
        }
        WmiController controller = WmiViewInput.controllerOf(target, _documentView.getViewFactory(), _controllers);
        if (controller == null) {
            return false;
        }
        MouseEvent copy = WmiViewInput.retarget(e, _documentView, target);
        switch (e.getID()) {
        case MouseEvent.MOUSE_PRESSED:
        case MouseEvent.MOUSE_RELEASED:
        case MouseEvent.MOUSE_CLICKED:
        case MouseEvent.MOUSE_ENTERED:
        case MouseEvent.MOUSE_EXITED: {
            MouseListener l = controller.getMouseListener();
            if (l == null) {
                return false;
            }
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                l.mousePressed(copy);
            } else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
                l.mouseReleased(copy);
            } else if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                l.mouseClicked(copy);
            } else if (e.getID() == MouseEvent.MOUSE_ENTERED) {
                l.mouseEntered(copy);
            } else {
                l.mouseExited(copy);
            }
            break;
        }
        case MouseEvent.MOUSE_DRAGGED:
        case MouseEvent.MOUSE_MOVED: {
            MouseMotionListener l = controller.getMouseMotionListener();
            if (l == null) {
                return false;
            }
            if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
                l.mouseDragged(copy);
            } else {
                l.mouseMoved(copy);
            }
            break;
        }
        case MouseEvent.MOUSE_WHEEL: {
            MouseWheelListener l = controller.getMouseWheelListener();
            if (l == null) {
                return false;
            }
            l.mouseWheelMoved((MouseWheelEvent) copy);
            break;
        }
        default:
            return false;
        }
        if (copy.isConsumed()) {
            e.consume();
        }
        return true;
    }

    public void mousePressed(MouseEvent e) {
        if (_documentView != null) {
            _documentView.notifyMousePressed(e);
        }
        WmiView target = targetAt(e);
        DocumentInput input = input();
        if (input != null) {
            input.pressedView = target;
        }
        boolean taken = dispatch(e, target);
        if (e.isConsumed()) {
            return;
        }
        if (isPopupTrigger(e)) {
            WmiViewInput.requestPopup(_documentView, e);
        } else if (!taken && e.getButton() == MouseEvent.BUTTON1) {
            if (e.isShiftDown()) {
                updateSelection(e);
            } else {
                snapToNearestView(e);
            }
        }
    }

    public void mouseReleased(MouseEvent e) {
        DocumentInput input = input();
        WmiView target = input != null && input.pressedView != null ? input.pressedView : targetAt(e);
        dispatch(e, target);
        if (!e.isConsumed() && isPopupTrigger(e)) {
            WmiViewInput.requestPopup(_documentView, e);
        }
    }

    public void mouseClicked(MouseEvent e) {
        dispatch(e, targetAt(e));
    }

    public void mouseDragged(MouseEvent e) {
        DocumentInput input = input();
        if (dispatch(e, input != null ? input.pressedView : null)) {
            return;
        }
        if (enableDragOperation(e) && SwingUtilities.isLeftMouseButton(e)) {
            updateSelection(e);
        }
    }

    public void mouseMoved(MouseEvent e) {
        WmiView target = targetAt(e);
        if (target != _hoverView) {
            if (_hoverView != null) {
                dispatch(new MouseEvent(_documentView, MouseEvent.MOUSE_EXITED, e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(), 0, false), _hoverView);
            }
            if (target != null) {
                dispatch(new MouseEvent(_documentView, MouseEvent.MOUSE_ENTERED, e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(), 0, false), target);
            }
            _hoverView = target;
        }
        dispatch(e, target);
    }

    public void mouseExited(MouseEvent e) {
        if (_hoverView != null) {
            dispatch(e, _hoverView);
            _hoverView = null;
        }
    }

    /**
     * Key and wheel input of a document, and the view the last press went to.
     */
    private static class DocumentInput implements KeyListener, MouseWheelListener {

        private final WmiMathDocumentView _doc;
        private final Map<WmiModelTag, WmiController> _keyControllers = WmiViewInput.newCache();
        WmiView pressedView;

        DocumentInput(WmiMathDocumentView doc) {
            _doc = doc;
        }

        // The view keys go to: the one holding the caret, else the focused one, else the last
        // one pressed.
        private WmiView keyTarget() {
            WmiPositionMarker marker = _doc.getPositionMarker();
            WmiView view = marker != null ? marker.getView() : null;
            if (view == null) {
                view = _doc.getFocusedView();
            }
            if (view == null) {
                view = pressedView;
            }
            return view != null ? WmiViewInput.controlledView(view, _keyControllers) : null;
        }

        private void dispatch(KeyEvent e) {
            WmiView target = keyTarget();
            WmiController controller = target != null ? WmiViewInput.controllerOf(target, _doc.getViewFactory(), _keyControllers) : null;
            KeyListener l = controller != null ? controller.getKeyListener() : null;
            if (l != null) {
                KeyEvent copy = new KeyEvent(_doc, e.getID(), e.getWhen(), e.getModifiersEx() | e.getModifiers(), e.getKeyCode(), e.getKeyChar(), e.getKeyLocation());
                copy.setSource(target);
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    l.keyPressed(copy);
                } else if (e.getID() == KeyEvent.KEY_TYPED) {
                    l.keyTyped(copy);
                } else {
                    l.keyReleased(copy);
                }
                if (copy.isConsumed()) {
                    e.consume();
                    return;
                }
            }
            if (e.getID() != KeyEvent.KEY_RELEASED) {
                WmiDefaultKeyListener.executeCommand(e);
            }
        }

        public void keyPressed(KeyEvent e) {
            dispatch(e);
        }

        public void keyTyped(KeyEvent e) {
            dispatch(e);
        }

        public void keyReleased(KeyEvent e) {
            dispatch(e);
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            WmiView target = WmiViewInput.controlledView(WmiViewInput.viewAt(_doc, WmiViewInput.toDocument(_doc, e.getPoint())), _keyControllers);
            WmiController controller = target != null ? WmiViewInput.controllerOf(target, _doc.getViewFactory(), _keyControllers) : null;
            MouseWheelListener l = controller != null ? controller.getMouseWheelListener() : null;
            if (l != null) {
                MouseWheelEvent copy = (MouseWheelEvent) WmiViewInput.retarget(e, _doc, target);
                l.mouseWheelMoved(copy);
                if (copy.isConsumed()) {
                    return;
                }
            }
            // Not taken by a view: scrolling goes on to the enclosing scroll pane.
            Container parent = _doc.getParent();
            if (parent != null) {
                parent.dispatchEvent(SwingUtilities.convertMouseEvent(_doc, e, parent));
            }
        }
    }
}
