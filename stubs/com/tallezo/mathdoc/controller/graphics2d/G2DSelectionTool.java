// Stand-in for the framework's selection tool: a press selects the drawing object under the mouse
// (shift adds to the selection) and a manipulator then moves or resizes it.
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class G2DSelectionTool extends G2DDrawingTool {

    /** The manipulator of the selected object, or null. */
    protected G2DManipulator manipulator;

    private G2DView _viewUnderMouse;
    private final SelectionMouseListener _selectionListener = new SelectionMouseListener();

    public G2DSelectionTool(G2DDrawingContext context) {
        super(context);
    }

    public Cursor createCursor() {
        return Cursor.getDefaultCursor();
    }

    public MouseListener getMouseListener() {
        return _selectionListener;
    }

    public MouseMotionListener getMouseMotionListener() {
        return _selectionListener;
    }

    /**
     * The drawing object the mouse was last over, or null.
     */
    public G2DView getViewUnderMouse() {
        return _viewUnderMouse;
    }

    /**
     * Makes the selection the document's selection and prepares the manipulator of a single
     * selected object.
     */
    public void setSelection(G2DCanvasView canvasView, G2DSelection selection) {
        if (canvasView == null) {
            return;
        }
        WmiMathDocumentView docView = canvasView.getDocumentView();
        if (docView != null) {
            docView.setSelection(selection);
        }
        manipulator = null;
        if (selection != null && selection.getViewCount() == 1) {
            G2DView view = selection.getFirstSelectedView();
            if (view instanceof G2DMutableView) {
                G2DObjectFactory factory = null;
                G2DToolContext tools = getDrawingContext() != null ? getDrawingContext().getToolContext() : null;
                if (tools != null && view.getModel() != null) {
                    factory = tools.getManipulatorFactory(view.getModel().getTag());
                }
                G2DViewHighlighter highlighter = factory != null ? factory.createHighlighter((G2DMutableView) view, canvasView) : null;
                createManipulator(highlighter, canvasView);
            }
        }
        if (docView != null) {
            docView.repaint();
        }
    }

    /**
     * Creates the manipulator for the selected object of the canvas.
     */
    protected void createManipulator(G2DViewHighlighter highlighter, G2DCanvasView canvasView) {
        try {
            manipulator = new G2DManipulator(highlighter, this);
        } catch (WmiNoReadAccessException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            manipulator = null;
        }
    }

    public void notifyToolLostFocus() throws WmiNoWriteAccessException {
        manipulator = null;
        _viewUnderMouse = null;
    }

    private class SelectionMouseListener extends DrawingToolMouseListener implements MouseMotionListener {

        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            G2DCanvasView canvas = getCanvasView(e);
            if (canvas == null) {
                return;
            }
            G2DView hit = G2DSelectionSupport.findView(canvas, e.getPoint());
            _viewUnderMouse = hit;
            WmiMathDocumentView docView = canvas.getDocumentView();
            G2DSelection current = docView != null && docView.getSelection() instanceof G2DSelection ? (G2DSelection) docView.getSelection() : null;
            if (hit == null) {
                setSelection(canvas, null);
                return;
            }
            if (current == null || !G2DSelectionSupport.contains(current, hit)) {
                G2DSelection selection = e.isShiftDown() && current != null ? current : G2DSelectionSupport.createSelection(docView);
                if (selection != null) {
                    selection.add(hit);
                    setSelection(canvas, selection);
                }
            }
            if (manipulator != null) {
                manipulator.mousePressed(e);
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (manipulator != null) {
                manipulator.mouseReleased(e);
            }
        }

        public void mouseClicked(MouseEvent e) {
            if (manipulator != null) {
                manipulator.mouseClicked(e);
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (manipulator != null) {
                manipulator.mouseDragged(e);
            }
        }

        public void mouseMoved(MouseEvent e) {
            updateCursorOnMouseEvent(e);
            G2DCanvasView canvas = getCanvasView(e);
            _viewUnderMouse = canvas != null ? G2DSelectionSupport.findView(canvas, e.getPoint()) : null;
            if (manipulator != null) {
                manipulator.mouseMoved(e);
            }
        }
    }
}
