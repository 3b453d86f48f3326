// Stand-in for the framework's alignment group of math (maligngroup); it has attributes only.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathAlignGroupModel extends WmiMathCompositeModel {
    public WmiMathAlignGroupModel(WmiMathDocumentModel document, WmiAttributeSet attributes) {
        super(document, WmiModelTag.MATH_ALIGN_GROUP, null, null);
        if (attributes != null) {
            this.attributes = attributes.copyAttributes();
        }
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAlignGroupAttributeSet();
    }

    public static class WmiMathAlignGroupAttributeSet extends WmiGenericAttributeSet {
        public WmiMathAlignGroupAttributeSet() {
        }
    }
}
