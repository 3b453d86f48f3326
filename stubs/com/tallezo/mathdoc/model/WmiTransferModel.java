// Stand-in for the framework's clipboard model: copies of a range of the children of a
// composite, which can be trimmed without changing the document.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public class WmiTransferModel extends WmiAbstractArrayCompositeModel {
    /** Holds copies of the children start to end (inclusive; -1: the last child) of the parent. */
    public WmiTransferModel(WmiCompositeModel parent, int start, int end) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        super(parent.getDocument());
        int last = end < 0 ? parent.getChildCount() - 1 : end;
        children = new WmiModel[Math.max(4, last - start + 1)];
        for (int i = start; i <= last; i++) {
            WmiModel copy = copy(parent.getChild(i));
            children[length++] = copy;
            adopt(copy, this);
        }
    }

    private static WmiModel copy(WmiModel model) {
        if (!(model instanceof WmiAbstractModel)) {
            return model;
        }
        try {
            WmiAbstractModel m = (WmiAbstractModel) model;
            WmiAbstractModel c = (WmiAbstractModel) m.clone();
            c.pending = c;
            if (m.attributes != null) {
                c.attributes = m.attributes.copyAttributes();
            }
            if (c instanceof WmiAbstractArrayCompositeModel) {
                WmiAbstractArrayCompositeModel cc = (WmiAbstractArrayCompositeModel) c;
                cc.children = new WmiModel[Math.max(4, cc.length)];
                for (int i = 0; i < cc.length; i++) {
                    cc.children[i] = copy(((WmiAbstractArrayCompositeModel) m).children[i]);
                    adopt(cc.children[i], cc);
                }
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public WmiModelTag getTag() {
        return WmiModelTag.TRANSFER;
    }
}
