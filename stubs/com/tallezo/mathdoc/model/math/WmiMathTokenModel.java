// Stand-in helper for the framework's math tokens: the text shown and the text it stands for.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextContainingModel;

public class WmiMathTokenModel extends WmiTextContainingModel implements WmiMathModel {
    private final WmiModelTag _tag;
    private final String _text;
    private final String _semantics;

    protected WmiMathTokenModel(WmiMathDocumentModel document, WmiModelTag tag, String text, String semantics,
            WmiFontAttributeSet font) {
        super(document);
        _tag = tag;
        _text = text != null ? text : "";
        _semantics = semantics != null ? semantics : _text;
        if (font != null) {
            attributes = font.copyAttributes();
        }
    }

    public WmiModelTag getTag() {
        return _tag;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAttributeSet();
    }

    public String getAllText() throws WmiNoReadAccessException {
        return _text;
    }

    public String getSemantics() {
        return _semantics;
    }
}
