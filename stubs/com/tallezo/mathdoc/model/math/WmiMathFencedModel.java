// Stand-in for the framework's math in brackets (mfenced).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathFencedModel extends WmiMathCompositeModel {
    public WmiMathFencedModel(WmiMathDocumentModel document, WmiModel[] children, WmiMathContext context)
            throws WmiInvalidModelInitializationException {
        super(document, WmiModelTag.MATH_FENCED, children, context);
        if (children == null) {
            throw new WmiInvalidModelInitializationException("mfenced needs its children");
        }
    }

    /** The open, close and separator characters. */
    public static class WmiFencedAttributeSet extends WmiGenericAttributeSet {
        public WmiFencedAttributeSet() {
            addAttribute("open", "(");
            addAttribute("close", ")");
            addAttribute("separators", ",");
        }
    }
}
