// Stand-in helper for the framework's math tokens: the text shown and the text it stands for,
// edited like text.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextContainingModel;

public class WmiMathTokenModel extends WmiTextContainingModel implements WmiMathModel {
    private final WmiModelTag _tag;
    private String _text;
    private String _semantics;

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
        return ((WmiMathTokenModel) current())._text;
    }

    public String getSemantics() {
        return ((WmiMathTokenModel) current())._semantics;
    }

    /** Edited text: the token then stands for the text it shows. */
    public void setText(String text) throws WmiNoWriteAccessException {
        createPendingModel();
        WmiMathTokenModel t = (WmiMathTokenModel) target();
        t._text = text != null ? text : "";
        t._semantics = t._text;
    }

    public void prepareForEditCommit() throws WmiNoUpdateAccessException {
        super.prepareForEditCommit();
        if (pending != null && pending != this) {
            _text = ((WmiMathTokenModel) pending)._text;
            _semantics = ((WmiMathTokenModel) pending)._semantics;
        }
    }

    protected Object[] saveState() {
        return new Object[] {attributes, _text, _semantics};
    }

    protected void restoreState(Object[] state) {
        super.restoreState(state);
        _text = (String) state[1];
        _semantics = (String) state[2];
    }
}
