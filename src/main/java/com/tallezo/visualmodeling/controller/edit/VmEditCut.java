/*
 * Provides Edit.Cut for visual modeling documents. The inherited command copies the selection, and
 * then postCopy deletes it and registers a handler that updates the caret position after the
 * deletion. Enabling the command also requires that a visual modeling document view is not
 * immutable.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.edit.WmiMathDeleteUtil;
import com.tallezo.mathdoc.controller.edit.WmiMathDocumentEditCut;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPostDeletePositionUpdateHandler;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.view.VmDocumentView;

public class VmEditCut extends WmiMathDocumentEditCut {

    private static final long serialVersionUID = -7404431430813841359L;

    public static final String RESOURCES = "com.tallezo.visualmodeling.controller.edit.resources.Edit";

    public VmEditCut() {
        super("Edit.Cut");
    }

    public boolean isEnabled(WmiView view) {

        WmiMathDocumentView docView = null;
        if (view != null) {
            docView = view.getDocumentView();
        }

        boolean isEnabled = false;
        if (docView != null) {
            isEnabled = docView.getSelection() != null;
            // Only a VmDocumentView has the immutability check. Any other document view that has a
            // selection stays enabled, while an immutable VmDocumentView disables cutting.
            if(isEnabled && docView instanceof VmDocumentView) {
                VmDocumentView vmDocView = (VmDocumentView) docView;
                isEnabled = !vmDocView.isImmutable();
            }
        }
        return isEnabled;
    }

    /**
     * Deletes the selection after it has been copied.
     * 
     * @param docView
     */
    protected void postCopy(WmiMathDocumentView docView) throws WmiNoReadAccessException {
        WmiSelection selection = docView.getSelection();
        WmiPositionMarker posMark = docView.getPositionMarker();
        WmiModelPosition p = null;
        // Only a caret provides a position to restore. Any other position marker leaves p null,
        // and then no update handler is installed.
        if (posMark instanceof WmiCaret) {
        	p = posMark.getModelPosition();
        }
        
        // The handler is registered before the delete runs, so it is already pending when the
        // model changes. It holds the caret position from before the delete.
        if (p != null) {
            docView.setPendingPositionUpdateHandler(new WmiPostDeletePositionUpdateHandler(docView, p));
        }
        if (selection != null) {
            // Math selections are removed through the math delete utility, and any other selection
            // deletes itself. If the selection is null, nothing is deleted, even though a handler
            // may already be pending.
            if (WmiMathDeleteUtil.isMathSelectionDelete(docView)) {
                WmiMathDeleteUtil.deleteMathSelection(docView, null);
            } else {
                selection.deleteSelection();
            }
        }
    }

    protected String getResourcePath() {
        return RESOURCES;
    }
}
