// Stand-in for the framework's row of math (mrow).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiInlineMathModel extends WmiMathCompositeModel {
    public WmiInlineMathModel(WmiMathDocumentModel document) {
        super(document, WmiModelTag.MATH_ROW, null, null);
    }
}
