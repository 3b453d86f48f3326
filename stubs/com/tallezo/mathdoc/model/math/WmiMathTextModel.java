// Stand-in for the framework's text inside math (mtext).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathTextModel extends WmiMathTokenModel {
    public WmiMathTextModel(WmiMathDocumentModel document, String text, WmiMathContext context) {
        super(document, WmiModelTag.MATH_TEXT, text, text, context.getFontAttributes());
    }
}
