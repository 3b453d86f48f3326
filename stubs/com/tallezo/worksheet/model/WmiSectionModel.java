// Stand-in for the worksheet's section model: a collapsible group of worksheet content.
package com.tallezo.worksheet.model;

import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiSectionModel extends WmiAbstractArrayCompositeModel {
    public WmiSectionModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return WmiWorksheetTag.SECTION;
    }
}
