// Stand-in helper of the framework's edit commands: deletion of one character at the caret.
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiTextContainingModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;

final class WmiTextEditing {

    private WmiTextEditing() {
    }

    /**
     * Removes the character after (forward) or before the caret in its text; the document must be
     * write-locked.
     *
     * @return true when a character was removed
     */
    static boolean deleteCharacter(WmiMathDocumentView docView, boolean forward) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiPositionMarker marker = docView.getPositionMarker();
        WmiModel model = marker != null && marker.getView() != null ? marker.getView().getModel() : null;
        if (!(model instanceof WmiTextContainingModel)) {
            return false;
        }
        WmiTextContainingModel text = (WmiTextContainingModel) model;
        String all = text.getAllText();
        int offset = marker.getOffset() < 0 ? all.length() : Math.min(marker.getOffset(), all.length());
        int remove = forward ? offset : offset - 1;
        if (remove < 0 || remove >= all.length()) {
            return false;
        }
        text.setText(all.substring(0, remove) + all.substring(remove + 1));
        docView.setPendingPosition(new WmiModelPosition(text, remove));
        return true;
    }
}
