// Stand-in for the framework's math insertion helper: the selection as one model that new math
// can replace.
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;

public class MathInsertUtil {

    private MathInsertUtil() {
    }

    /**
     * The position of the single model the selection covers, or null when the selection covers
     * more (or nothing).
     */
    public static WmiModelPosition wrapSelection(WmiMathDocumentView docView) {
        WmiSelection selection = docView != null ? docView.getSelection() : null;
        if (selection == null) {
            return null;
        }
        WmiModel start = selection.getStartModel();
        try {
            if (start == null || start != selection.getEndModel() || start.getParent() == null) {
                return null;
            }
        } catch (WmiNoReadAccessException e) {
            return null;
        }
        return new WmiModelPosition(start, 0);
    }
}
