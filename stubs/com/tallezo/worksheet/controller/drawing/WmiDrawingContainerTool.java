// Stand-in for the worksheet's text box tool: creates a drawing container where the user clicks.
package com.tallezo.worksheet.controller.drawing;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectCreationTool;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectFactory;

public class WmiDrawingContainerTool extends G2DObjectCreationTool {
    public WmiDrawingContainerTool(G2DDrawingContext context, G2DObjectFactory textFactory) {
        super(context, textFactory);
    }
}
