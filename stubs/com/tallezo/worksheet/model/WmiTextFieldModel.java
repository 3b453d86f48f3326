// Stand-in for the worksheet's text field model: one line (paragraph) of worksheet text.
package com.tallezo.worksheet.model;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiParagraphModel;

public class WmiTextFieldModel extends WmiParagraphModel {
    public WmiTextFieldModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return WmiWorksheetTag.TEXT_FIELD;
    }
}
