// Stand-in helper for the framework's math models with children (rows, fractions, scripts, ...).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathCompositeModel extends WmiAbstractArrayCompositeModel implements WmiMathModel {
    private final WmiModelTag _tag;

    /** A new model of the tag holding the children (null entries are left out). */
    protected WmiMathCompositeModel(WmiMathDocumentModel document, WmiModelTag tag, WmiModel[] kids, WmiMathContext context) {
        super(document);
        _tag = tag;
        if (kids != null) {
            setChildren(kids);
        }
        if (context != null) {
            attributes = context.getFontAttributes().copyAttributes();
        }
    }

    /** Sets the children of a model still being built (null entries are left out). */
    void setChildren(WmiModel[] kids) {
        children = new WmiModel[Math.max(4, kids.length)];
        length = 0;
        for (WmiModel kid : kids) {
            if (kid != null) {
                children[length++] = kid;
                adopt(kid, this);
            }
        }
    }

    public WmiModelTag getTag() {
        return _tag;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathAttributeSet();
    }
}
