// Stand-in for the worksheet's drawing container: a text box on a drawing canvas whose data
// array holds its origin (entry 0) and its width and height (entry 1).
package com.tallezo.worksheet.model.drawing;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAbstractCompositeModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;
import com.tallezo.worksheet.model.WmiWorksheetTag;

public class WmiDrawingContainerModel extends G2DAbstractCompositeModel implements G2DDrawingContainerModel {
    public WmiDrawingContainerModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return WmiWorksheetTag.DRAWING_CONTAINER;
    }

    public void setBoundingBox(float x, float y, float width, float height) throws WmiNoWriteAccessException {
        GfxMutableArray array = GfxArrayFactory.createEmptySingleStructureArrayF();
        array.appendValue2F(x, y);
        array.appendValue2F(width, height);
        setDataArray(array);
    }
}
