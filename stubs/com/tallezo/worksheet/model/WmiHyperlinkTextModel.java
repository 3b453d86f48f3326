// Stand-in for the worksheet's hyperlink text: the text shown for a link.
package com.tallezo.worksheet.model;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;

public class WmiHyperlinkTextModel extends WmiTextModel {
    public WmiHyperlinkTextModel(WmiMathDocumentModel doc, String text) {
        super(doc, text);
    }

    public WmiModelTag getTag() {
        return WmiWorksheetTag.HYPERLINK_TEXT;
    }
}
