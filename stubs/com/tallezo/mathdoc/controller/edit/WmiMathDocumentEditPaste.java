// Stand-in for the framework's Paste command: pastes the clipboard through the document's
// clipboard manager.
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiDocumentType;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

public class WmiMathDocumentEditPaste extends WmiCommand {

    private static final long serialVersionUID = 1L;

    public WmiMathDocumentEditPaste(String name) {
        super(name);
    }

    public String getDocumentTypeTag() {
        return WmiDocumentType.MATH_DOCUMENT_TYPE;
    }

    protected String getResourcePath() {
        return WmiMathDocumentEditCopy.RESOURCES;
    }

    public boolean isEnabled(WmiView view) {
        return view != null && view.getDocumentView() != null;
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView docView = getDocumentView(e);
        WmiClipboardManager manager = docView != null ? docView.getClipboardManager() : null;
        if (manager != null) {
            manager.paste();
        }
    }
}
