// Stand-in for the framework's Delete command: deletes the selection, or the character after the
// caret, and records the change for undo.
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

public class WmiDelete extends WmiCommand {

    private static final long serialVersionUID = 1L;

    public WmiDelete(String name) {
        super(name);
    }

    protected String getResourcePath() {
        return WmiMathDocumentEditCopy.RESOURCES;
    }

    public boolean isEnabled(WmiView view) {
        WmiMathDocumentView docView = view != null ? view.getDocumentView() : null;
        return docView != null && (docView.getSelection() != null || docView.getPositionMarker() != null);
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView docView = getDocumentView(e);
        if (docView == null) {
            return;
        }
        WmiModel document = docView.getModel();
        if (!WmiModelLock.writeLock(document, true)) {
            return;
        }
        // a selection commits its deletion itself: the edit named here holds it
        WmiUndoManager undo = document.getDocument().getUndoManager();
        boolean ownEdit = undo.beginEdit(getResource(UNDO));
        try {
            if (delete(docView)) {
                document.update(getResource(UNDO));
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
     * Deletes the selection (or one character at the caret) with the document write-locked.
     *
     * @return true when something was deleted
     */
    public boolean delete(WmiMathDocumentView docView) throws WmiNoReadAccessException {
        try {
            if (docView.getSelection() != null) {
                docView.getSelection().deleteSelection();
                docView.setSelection(null);
                return true;
            }
            return WmiTextEditing.deleteCharacter(docView, isForward());
        } catch (WmiNoWriteAccessException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            return false;
        }
    }

    /**
     * Whether a caret deletion removes the character after the caret (Delete) or before it.
     */
    protected boolean isForward() {
        return true;
    }
}
