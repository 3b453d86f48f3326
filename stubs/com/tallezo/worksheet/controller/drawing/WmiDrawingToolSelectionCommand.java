// Stand-in for the worksheet's commands that pick the current drawing tool of a document.
package com.tallezo.worksheet.controller.drawing;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DToolContext;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

public abstract class WmiDrawingToolSelectionCommand extends WmiCommand {
    private static final long serialVersionUID = 1L;

    protected WmiDrawingToolSelectionCommand(String name) {
        super(name);
    }

    /** The slot of the tool in the drawing tool context. */
    protected abstract int getToolIdentifier();

    /** Whether the tool changes the document (then it needs a document that may be changed). */
    protected boolean isWriteTool() {
        return false;
    }

    public int getType() {
        return 1;
    }

    private static G2DToolContext toolContext(WmiMathDocumentView view) {
        G2DDrawingContext context = view != null ? view.getDrawingContext() : null;
        return context != null ? context.getToolContext() : null;
    }

    public boolean isEnabled(WmiView view) {
        WmiMathDocumentView doc = view != null ? view.getDocumentView() : null;
        if (toolContext(doc) == null) {
            return false;
        }
        if (isWriteTool()) {
            WmiMathDocumentModel model = (WmiMathDocumentModel) doc.getModel();
            return model != null && !model.isReadOnly();
        }
        return true;
    }

    public boolean isSelected(WmiMathDocumentView view) {
        G2DToolContext context = toolContext(view);
        return context instanceof WmiDrawingToolContext
                && ((WmiDrawingToolContext) context).getCurrentToolIdentifier() == getToolIdentifier();
    }

    public void doCommand(ActionEvent e) {
        G2DToolContext context = toolContext(getDocumentView(e));
        if (context != null) {
            context.setCurrentTool(getToolIdentifier());
        }
    }
}
