// Stand-in for the framework's math operator (mo).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathOperatorModel extends WmiMathTokenModel {
    public WmiMathOperatorModel(WmiMathDocumentModel document, String text, String semantics, WmiMathContext context) {
        this(document, text, semantics, context.getFontAttributes());
    }

    public WmiMathOperatorModel(WmiMathDocumentModel document, String text, String semantics, WmiFontAttributeSet font) {
        super(document, WmiModelTag.MATH_OPERATOR, text, semantics, font);
    }
}
