// Stand-in for the framework's math space (mspace); its size is in its attributes.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathSpaceModel extends WmiMathTokenModel {
    public WmiMathSpaceModel(WmiMathDocumentModel document, String text, WmiMathSpaceAttributeSet attributes) {
        super(document, WmiModelTag.MATH_SPACE, text, text, null);
        this.attributes = attributes;
    }

    public static class WmiMathSpaceAttributeSet extends WmiGenericAttributeSet {
        public WmiMathSpaceAttributeSet() {
        }
    }
}
