// Stand-in for the framework's run of text with character attributes.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public class WmiTextModel extends WmiTextContainingModel {
    protected String text;

    public WmiTextModel(WmiMathDocumentModel document, String text) {
        super(document);
        this.text = text != null ? text : "";
    }

    public WmiTextModel(WmiMathDocumentModel document, String text, WmiAttributeSet attributes) {
        this(document, text);
        if (attributes != null) {
            this.attributes = attributes.copyAttributes();
        }
    }

    public WmiModelTag getTag() {
        return WmiModelTag.TEXT;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiFontAttributeSet();
    }

    public String getText() throws WmiNoReadAccessException {
        return getAllText();
    }

    public String getAllText() throws WmiNoReadAccessException {
        verifyReadLock();
        return ((WmiTextModel) current()).text;
    }

    public void setText(String text) throws WmiNoWriteAccessException {
        createPendingModel();
        ((WmiTextModel) target()).text = text != null ? text : "";
    }

    public void prepareForEditCommit() throws com.tallezo.mathdoc.exception.WmiNoUpdateAccessException {
        super.prepareForEditCommit();
        if (pending != null && pending != this) {
            text = ((WmiTextModel) pending).text;
        }
    }

    protected Object[] saveState() {
        return new Object[] {attributes, text};
    }

    protected void restoreState(Object[] state) {
        super.restoreState(state);
        text = (String) state[1];
    }

    /** Makes the text follow the named document style. */
    public void updateFontStyle(String styleName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiAttributeSet a = getAttributes();
        if (!(a instanceof WmiFontAttributeSet)) {
            WmiFontAttributeSet font = new WmiFontAttributeSet();
            font.addAttributes(a);
            a = font;
        }
        ((WmiFontAttributeSet) a).setNamedFontStyle(styleName, getDocument());
        setAttributes(a);
    }
}
