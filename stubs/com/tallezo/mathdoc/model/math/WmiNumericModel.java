// Stand-in for the framework's math number (mn).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiNumericModel extends WmiMathTokenModel {
    public WmiNumericModel(WmiMathDocumentModel document, String text, String semantics, WmiMathContext context) {
        super(document, WmiModelTag.MATH_NUMERIC, text, semantics, context.getFontAttributes());
    }

    public WmiNumericModel(WmiMathDocumentModel document, String text, WmiFontAttributeSet font) {
        super(document, WmiModelTag.MATH_NUMERIC, text, text, font);
    }
}
