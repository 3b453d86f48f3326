// Stand-in for the framework's top of a piece of math (the math element).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathWrapperModel extends WmiMathCompositeModel {
    public WmiMathWrapperModel(WmiMathDocumentModel document) {
        super(document, WmiModelTag.MATH, null, null);
    }
}
