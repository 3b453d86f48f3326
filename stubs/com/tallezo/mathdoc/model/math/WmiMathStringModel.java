// Stand-in for the framework's math string literal (ms).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathStringModel extends WmiMathTokenModel {
    public WmiMathStringModel(WmiMathDocumentModel document, String text, WmiMathContext context) {
        super(document, WmiModelTag.MATH_STRING, text, text, context.getFontAttributes());
    }
}
