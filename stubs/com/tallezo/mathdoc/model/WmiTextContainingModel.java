// Stand-in for the framework's model holding a run of text.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public abstract class WmiTextContainingModel extends WmiAbstractModel {
    protected WmiTextContainingModel(WmiMathDocumentModel document) {
        super(document);
    }

    public abstract String getAllText() throws WmiNoReadAccessException;

    public abstract void setText(String text) throws WmiNoWriteAccessException;

    /** Appends the whole text to the buffer. */
    public void getAllText(StringBuffer buffer) throws WmiNoReadAccessException {
        buffer.append(getAllText());
    }

    public int getLength() throws WmiNoReadAccessException {
        return getAllText().length();
    }
}
