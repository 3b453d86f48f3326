// Stand-in for the framework's math with its own style attributes (mstyle).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathStyleModel extends WmiMathCompositeModel {
    public WmiMathStyleModel(WmiMathDocumentModel document) {
        super(document, WmiModelTag.MATH_STYLE, null, null);
    }
}
