// Stand-in for the framework's line tool: a drag in a canvas creates a line from the press to the
// release point with the tool's factory.
package com.tallezo.mathdoc.controller.graphics2d;

public class G2DLineTool extends G2DObjectCreationTool {

    public G2DLineTool(G2DDrawingContext context, G2DObjectFactory factory) {
        super(context, factory);
    }

    protected boolean isLineObject() {
        return true;
    }
}
