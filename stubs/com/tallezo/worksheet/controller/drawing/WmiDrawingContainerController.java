// Stand-in for the worksheet's controller of drawing containers (text boxes): input over a text
// box that is not being edited goes to the current drawing tool of its canvas, as input over the
// canvas does (a press outside the text box being edited ends its edit: WmiDrawingContainerView).
package com.tallezo.worksheet.controller.drawing;

import com.tallezo.mathdoc.controller.WmiController;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingController;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.worksheet.view.drawing.WmiDrawingContainerView;

import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public class WmiDrawingContainerController implements WmiController {
    private final MouseAdapter mouseHandler = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            toCanvas(e);
        }

        public void mouseReleased(MouseEvent e) {
            toCanvas(e);
        }

        public void mouseClicked(MouseEvent e) {
            toCanvas(e);
        }

        public void mouseDragged(MouseEvent e) {
            toCanvas(e);
        }

        public void mouseMoved(MouseEvent e) {
            toCanvas(e);
        }
    };

    public WmiDrawingContainerController() {
    }

    // Hands input over a text box that is not being edited to the canvas's drawing controller, at
    // the point in canvas coordinates.
    private static void toCanvas(MouseEvent e) {
        Object source = e.getSource();
        if (!(source instanceof WmiDrawingContainerView) || source == WmiDrawingContainerView.getActiveEdit()) {
            return;
        }
        WmiView box = (WmiView) source;
        WmiView canvas = box.getParentView();
        while (canvas != null && !(canvas instanceof G2DCanvasView)) {
            canvas = canvas.getParentView();
        }
        WmiMathDocumentView docView = box.getDocumentView();
        if (canvas == null || docView == null || docView.getDrawingContext() == null) {
            return;
        }
        Point boxOrigin = WmiViewUtil.getAbsoluteOffset(box);
        Point canvasOrigin = WmiViewUtil.getAbsoluteOffset(canvas);
        MouseEvent copy = new MouseEvent(docView, e.getID(), e.getWhen(), e.getModifiersEx() | e.getModifiers(),
                e.getX() + boxOrigin.x - canvasOrigin.x, e.getY() + boxOrigin.y - canvasOrigin.y,
                e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
        copy.setSource(canvas);
        G2DDrawingController canvasInput = new G2DDrawingController(docView.getDrawingContext());
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                canvasInput.getMouseListener().mousePressed(copy);
                break;
            case MouseEvent.MOUSE_RELEASED:
                canvasInput.getMouseListener().mouseReleased(copy);
                break;
            case MouseEvent.MOUSE_CLICKED:
                canvasInput.getMouseListener().mouseClicked(copy);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                canvasInput.getMouseMotionListener().mouseDragged(copy);
                break;
            default:
                canvasInput.getMouseMotionListener().mouseMoved(copy);
                break;
        }
        if (copy.isConsumed()) {
            e.consume();
        }
    }

    public KeyListener getKeyListener() {
        return null;
    }

    public MouseListener getMouseListener() {
        return mouseHandler;
    }

    public MouseMotionListener getMouseMotionListener() {
        return mouseHandler;
    }

    public MouseWheelListener getMouseWheelListener() {
        return null;
    }
}
