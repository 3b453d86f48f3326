// Stand-in for the framework's model editing helpers.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public class WmiModelUtil {
    /**
     * Splits a text model at the offset into two models with the same attributes, and gives the
     * index in the parent between the two parts (after the model for other models).
     */
    public static int splitModel(WmiModel model, int offset)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiCompositeModel parent = model.getParent();
        int index = parent.indexOf(model);
        if (model instanceof WmiTextModel) {
            WmiTextModel text = (WmiTextModel) model;
            String all = text.getAllText();
            if (offset > 0 && offset < all.length()) {
                WmiTextModel tail = new WmiTextModel(text.getDocument(), all.substring(offset), text.getAttributesForRead());
                text.setText(all.substring(0, offset));
                parent.addChild(tail, index + 1);
                return index + 1;
            }
            return offset <= 0 ? index : index + 1;
        }
        return index + 1;
    }
}
