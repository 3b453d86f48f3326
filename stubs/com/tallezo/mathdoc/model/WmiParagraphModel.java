// Stand-in for the framework's paragraph: a composite of text and math with layout attributes.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public class WmiParagraphModel extends WmiAbstractArrayCompositeModel {
    public WmiParagraphModel(WmiMathDocumentModel document) {
        super(document);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.PARAGRAPH;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiLayoutAttributeSet();
    }

    public boolean isEmpty() throws WmiNoReadAccessException {
        return getChildCount() == 0;
    }
}
