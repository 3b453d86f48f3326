// Stand-in for the framework's alignment mark of math (malignmark); it has attributes only.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathAlignMarkModel extends WmiMathCompositeModel {
    public WmiMathAlignMarkModel(WmiMathDocumentModel document, WmiAttributeSet attributes) {
        super(document, WmiModelTag.MATH_ALIGN_MARK, null, null);
        if (attributes != null) {
            this.attributes = attributes.copyAttributes();
        }
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAlignMarkAttributeSet();
    }

    public static class WmiMathAlignMarkAttributeSet extends WmiGenericAttributeSet {
        public WmiMathAlignMarkAttributeSet() {
        }
    }
}
