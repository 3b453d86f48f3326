// Stand-in for the framework's eraser tool: a press or drag over a drawing object of a canvas
// removes it from the document.
package com.tallezo.pen.controller.pentool;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingTool;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class PenEraserTool extends G2DDrawingTool {

    private final EraserListener _listener = new EraserListener();

    public PenEraserTool(G2DDrawingContext context) {
        super(context);
    }

    public Cursor createCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public MouseListener getMouseListener() {
        return _listener;
    }

    public MouseMotionListener getMouseMotionListener() {
        return _listener;
    }

    private void erase(MouseEvent e) {
        G2DCanvasView canvas = getCanvasView(e);
        G2DView view = canvas != null ? getViewAt(canvas, e.getPoint()) : null;
        WmiModel model = view != null ? view.getModel() : null;
        WmiMathDocumentView docView = canvas != null ? canvas.getDocumentView() : null;
        if (model == null || docView == null) {
            return;
        }
        WmiModel document = docView.getModel();
        if (WmiModelLock.writeLock(document, true)) {
            try {
                WmiCompositeModel parent = model.getParent();
                if (parent == null) {
                    return;
                }
                docView.setSelection(null);
                parent.removeChild(model);
                document.update(mapResource("Erase"));
                e.consume();
            } catch (WmiNoReadAccessException | WmiNoWriteAccessException | WmiModelIndexOutOfBoundsException
                    | WmiNoUpdateAccessException ex) {
                com.tallezo.mathdoc.exception.WmiErrorLog.log(ex);
            } finally {
                WmiModelLock.writeUnlock(document);
            }
        }
    }

    private class EraserListener extends DrawingToolMouseListener implements MouseMotionListener {

        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            erase(e);
        }

        public void mouseDragged(MouseEvent e) {
            erase(e);
        }

        public void mouseMoved(MouseEvent e) {
            updateCursorOnMouseEvent(e);
        }
    }
}
