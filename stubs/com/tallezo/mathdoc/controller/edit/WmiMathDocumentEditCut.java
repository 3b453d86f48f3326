// Stand-in for the framework's Cut command: a copy that then deletes the selection.
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;

public class WmiMathDocumentEditCut extends WmiMathDocumentEditCopy {

    private static final long serialVersionUID = 1L;

    public WmiMathDocumentEditCut(String name) {
        super(name);
    }

    protected void postCopy(WmiMathDocumentView docView) throws WmiNoReadAccessException {
        WmiSelection selection = docView.getSelection();
        if (selection != null) {
            selection.deleteSelection();
            docView.setSelection(null);
        }
    }
}
