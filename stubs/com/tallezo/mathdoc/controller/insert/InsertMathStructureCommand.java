// Stand-in for the framework's math insertion: puts the content of a math wrapper into the math at
// the caret (or at a given position).
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;

public class InsertMathStructureCommand {

    private InsertMathStructureCommand() {
    }

    /**
     * Inserts the children of the math wrapper after the model at the position (before it when
     * the offset is 0); with no position, the caret of the document is used. The document must be
     * write-locked.
     *
     * @return true when the math was inserted
     */
    public static boolean performInsert(WmiMathDocumentView docView, WmiMathWrapperModel math, WmiModelPosition position)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (docView == null || math == null) {
            return false;
        }
        WmiModelPosition at = position;
        if (at == null) {
            WmiPositionMarker marker = docView.getPositionMarker();
            at = marker != null ? marker.getModelPosition() : null;
        }
        WmiModel target = at != null ? at.getModel() : null;
        WmiCompositeModel parent = target != null ? target.getParent() : null;
        if (parent == null) {
            return false;
        }
        int index = parent.indexOf(target) + (at.getOffset() == 0 ? 0 : 1);
        int count = math.getChildCount();
        WmiModel[] children = new WmiModel[count];
        for (int i = 0; i < count; i++) {
            children[i] = math.getChild(i);
        }
        try {
            math.removeChildren(0, count);
            parent.addChildren(children, index);
        } catch (WmiModelIndexOutOfBoundsException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            return false;
        }
        return true;
    }
}
