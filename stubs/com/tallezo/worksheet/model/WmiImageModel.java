// Stand-in for the worksheet's image model: an image held in its attributes.
package com.tallezo.worksheet.model;

import com.tallezo.mathdoc.model.WmiAbstractModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiImageModel extends WmiAbstractModel {
    public WmiImageModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return WmiWorksheetTag.IMAGE;
    }
}
