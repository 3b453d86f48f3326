// Stand-in for the worksheet's table cell model.
package com.tallezo.worksheet.model;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiTableCellModel;

public class WmiWorksheetTableCellModel extends WmiTableCellModel {
    public WmiWorksheetTableCellModel(WmiMathDocumentModel doc) {
        super(doc);
    }
}
