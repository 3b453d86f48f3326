// Stand-in for the framework's Copy command: puts the selection of the document on the clipboard
// through the document's clipboard manager, then runs postCopy.
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiDocumentType;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

public class WmiMathDocumentEditCopy extends WmiCommand {

    private static final long serialVersionUID = 1L;

    public static final String RESOURCES = "com.tallezo.mathdoc.controller.edit.resources.Edit";

    public WmiMathDocumentEditCopy(String name) {
        super(name);
    }

    public String getDocumentTypeTag() {
        return WmiDocumentType.MATH_DOCUMENT_TYPE;
    }

    protected String getResourcePath() {
        return RESOURCES;
    }

    public boolean isEnabled(WmiView view) {
        WmiMathDocumentView docView = view != null ? view.getDocumentView() : null;
        return docView != null && docView.getSelection() != null;
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView docView = getDocumentView(e);
        if (docView == null) {
            return;
        }
        WmiModel document = docView.getModel();
        WmiClipboardManager manager = docView.getClipboardManager();
        if (manager == null || !WmiModelLock.writeLock(document, true)) {
            return;
        }
        // a cut's selection commits its deletion itself: the edit named here holds it
        WmiUndoManager undo = document.getDocument().getUndoManager();
        boolean ownEdit = undo.beginEdit(getResource(UNDO));
        try {
            if (manager.copy()) {
                postCopy(docView);
                if (document instanceof WmiMathDocumentModel && ((WmiMathDocumentModel) document).isDirty()) {
                    document.update(getResource(UNDO));
                }
            }
        } catch (WmiNoUpdateAccessException ex) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(ex);
        } finally {
            if (ownEdit) {
                undo.endEdit();
            }
            WmiModelLock.writeUnlock(document);
        }
    }

    /**
     * Runs after the selection was copied, with the document write-locked; changes it makes are
     * then recorded for undo.
     */
    protected void postCopy(WmiMathDocumentView docView) throws WmiNoReadAccessException {
    }
}
