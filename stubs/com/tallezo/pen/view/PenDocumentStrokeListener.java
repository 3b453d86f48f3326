// Stand-in for the framework's document stroke listener: adds each completed ink stroke to the
// model of the canvas it was drawn on and records it for undo.
package com.tallezo.pen.view;

import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.pen.controller.PenStrokeListener;

public class PenDocumentStrokeListener implements PenStrokeListener {

    private final WmiMathDocumentView _documentView;

    public PenDocumentStrokeListener(WmiMathDocumentView documentView) {
        _documentView = documentView;
    }

    public void strokeCompleted(G2DCanvasView canvas, G2DModel stroke) {
        WmiModel canvasModel = canvas != null ? canvas.getModel() : null;
        if (!(canvasModel instanceof WmiCompositeModel) || stroke == null || _documentView == null) {
            return;
        }
        WmiModel document = _documentView.getModel();
        if (WmiModelLock.writeLock(document, true)) {
            try {
                ((WmiCompositeModel) canvasModel).appendChild(stroke);
                document.update("Ink");
            } catch (WmiNoWriteAccessException e) {
                com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(document);
            }
        }
    }
}
