// Stand-in for the worksheet's table model.
package com.tallezo.worksheet.model;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTableModel;

public class WmiWorksheetTableModel extends WmiTableModel {
    public WmiWorksheetTableModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return WmiWorksheetTag.TABLE;
    }
}
