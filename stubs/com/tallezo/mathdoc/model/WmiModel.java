// Stand-in for the framework's document model node: documents are trees of these models, each with
// a tag, an attribute set, a parent and a chain of observers (views).
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public interface WmiModel {
    WmiMathDocumentModel getDocument();

    WmiCompositeModel getParent() throws WmiNoReadAccessException;

    void setParent(WmiCompositeModel parent) throws WmiNoWriteAccessException;

    WmiModelTag getTag();

    /** The child at the index; a model without children has none. */
    default WmiModel getChild(int index) throws WmiNoReadAccessException {
        return null;
    }

    WmiAttributeSet getAttributes() throws WmiNoReadAccessException;

    WmiAttributeSet getAttributesForRead() throws WmiNoReadAccessException;

    void setAttributes(WmiAttributeSet attributes) throws WmiNoWriteAccessException;

    void addAttribute(Object key, Object value) throws WmiNoWriteAccessException;

    void addAttributes(WmiAttributeSet attributes) throws WmiNoWriteAccessException;

    void update(String param) throws WmiNoUpdateAccessException;

    void addObserver(WmiModelObserver observer);

    WmiModelObserver getObserver();

    void releaseObserver(WmiModelObserver observer);

    void release() throws WmiNoWriteAccessException;
}
