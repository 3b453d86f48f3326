// Stand-in for the framework's math deletion helper: deletes a selection lying in math.
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;

public class WmiMathDeleteUtil {

    private WmiMathDeleteUtil() {
    }

    /**
     * Whether the selection of the document starts inside math.
     */
    public static boolean isMathSelectionDelete(WmiMathDocumentView docView) {
        WmiSelection selection = docView != null ? docView.getSelection() : null;
        if (selection == null) {
            return false;
        }
        try {
            for (WmiModel m = selection.getStartModel(); m != null; m = m.getParent()) {
                if (m instanceof WmiMathModel) {
                    return true;
                }
            }
        } catch (WmiNoReadAccessException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
        }
        return false;
    }

    /**
     * Deletes the selection; a replacement model, when given, is put where the selection started.
     */
    public static void deleteMathSelection(WmiMathDocumentView docView, WmiModel replacement) throws WmiNoReadAccessException {
        WmiSelection selection = docView.getSelection();
        if (selection == null) {
            return;
        }
        WmiModel start = selection.getStartModel();
        WmiCompositeModel parent = start != null ? start.getParent() : null;
        int index = parent != null ? parent.indexOf(start) : -1;
        try {
            selection.deleteSelection();
            docView.setSelection(null);
            if (replacement != null && parent != null && index >= 0) {
                parent.addChild(replacement, Math.min(index, parent.getChildCount()));
            }
        } catch (WmiNoWriteAccessException | WmiModelIndexOutOfBoundsException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
        }
    }
}
