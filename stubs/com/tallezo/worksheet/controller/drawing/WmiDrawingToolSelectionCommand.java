// Stand-in for the worksheet's commands that pick the current drawing tool of a document, with
// the drawing bundle's commands for the selection, text, line, rectangle and oval tools.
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

    public static final String RESOURCES = "com/tallezo/worksheet/controller/drawing/resources/Drawing";

    private final int toolIdentifier;
    private final boolean writeTool;

    protected WmiDrawingToolSelectionCommand(String name) {
        this(name, -1, false);
    }

    /** A command of the drawing bundle for the tool in that slot. */
    private WmiDrawingToolSelectionCommand(String name, int slot, boolean changesDocument) {
        super(name);
        toolIdentifier = slot;
        writeTool = changesDocument;
    }

    protected String getResourcePath() {
        return RESOURCES;
    }

    /** The slot of the tool in the drawing tool context. */
    protected int getToolIdentifier() {
        return toolIdentifier;
    }

    /** Whether the tool changes the document (then it needs a document that may be changed). */
    protected boolean isWriteTool() {
        return writeTool;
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

    public static class SelectionTool extends WmiDrawingToolSelectionCommand {
        private static final long serialVersionUID = 1L;

        public SelectionTool() {
            super("Drawing.SelectionTool", 0, false);
        }
    }

    public static class TextTool extends WmiDrawingToolSelectionCommand {
        private static final long serialVersionUID = 1L;

        public TextTool() {
            super("Drawing.TextTool", 3, true);
        }
    }

    public static class LineTool extends WmiDrawingToolSelectionCommand {
        private static final long serialVersionUID = 1L;

        public LineTool() {
            super("Drawing.LineTool", 4, true);
        }
    }

    public static class RectangleTool extends WmiDrawingToolSelectionCommand {
        private static final long serialVersionUID = 1L;

        public RectangleTool() {
            super("Drawing.RectangleTool", 5, true);
        }
    }

    public static class OvalTool extends WmiDrawingToolSelectionCommand {
        private static final long serialVersionUID = 1L;

        public OvalTool() {
            super("Drawing.OvalTool", 7, true);
        }
    }
}
