// Stand-in for the framework's tool context: the drawing tools by number, the current one, the
// selection tool and the object factories giving the manipulator highlight for each model tag.
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.model.WmiModelTag;

public interface G2DToolContext {

    void addTool(G2DDrawingTool tool, int id);

    void setCurrentTool(int id);

    /**
     * The tool receiving the canvas input, or null.
     */
    G2DDrawingTool getCurrentTool();

    void setSelectionTool(G2DSelectionTool tool);

    G2DSelectionTool getSelectionTool();

    void addManipulator(WmiModelTag tag, G2DObjectFactory factory);

    /**
     * The factory registered for the tag with addManipulator, or null.
     */
    G2DObjectFactory getManipulatorFactory(WmiModelTag tag);
}
