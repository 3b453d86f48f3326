// Stand-in for the worksheet's hyperlink: wraps the content that follows a link target.
package com.tallezo.worksheet.model;

import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiHyperlinkWrapperModel extends WmiAbstractArrayCompositeModel {
    public WmiHyperlinkWrapperModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return WmiWorksheetTag.HYPERLINK;
    }
}
