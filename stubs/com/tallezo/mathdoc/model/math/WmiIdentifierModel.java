// Stand-in for the framework's math identifier (mi).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiIdentifierModel extends WmiMathTokenModel {
    public WmiIdentifierModel(WmiMathDocumentModel document, String text, String semantics, WmiMathContext context, boolean function) {
        super(document, WmiModelTag.MATH_IDENTIFIER, text, semantics, context.getFontAttributes());
    }
}
