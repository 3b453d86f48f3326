// Stand-in for the worksheet's text box tool: creates a drawing container (without an outline)
// where the user clicks and opens it for typing; the selection tool then takes the canvas input
// again.
package com.tallezo.worksheet.controller.drawing;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectCreationTool;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.worksheet.view.drawing.WmiDrawingContainerView;

import java.awt.event.MouseEvent;

public class WmiDrawingContainerTool extends G2DObjectCreationTool {
    public WmiDrawingContainerTool(G2DDrawingContext context, G2DObjectFactory textFactory) {
        super(context, textFactory);
    }

    /** A text box is made without an outline. */
    public G2DAttributeSet getAttributes() throws WmiNoReadAccessException {
        G2DAttributeSet attributes = super.getAttributes();
        attributes.setOutline(null);
        return attributes;
    }

    protected void objectCreated(G2DModel model, G2DCanvasView canvas, MouseEvent e) {
        WmiMathDocumentView docView = canvas.getDocumentView();
        WmiModel document = docView.getModel();
        WmiView view = null;
        if (WmiModelLock.readLock(document, true)) {
            try {
                view = WmiViewUtil.modelToView(docView, model, 0);
            } catch (WmiNoReadAccessException ex) {
                WmiErrorLog.log(ex);
            } finally {
                WmiModelLock.readUnlock(document);
            }
        }
        if (view instanceof WmiDrawingContainerView) {
            ((WmiDrawingContainerView) view).createPopupEditor(e);
        }
        WmiCommand.invokeCommand("Drawing.SelectionTool");
    }
}
