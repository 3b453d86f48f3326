/*
 * Supplies the edit.delete command. It is enabled only when the base class allows it and the
 * document view has either a selection or a caret as its position marker.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.edit.WmiDelete;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

public class VmEditDelete extends WmiDelete {

    private static final long serialVersionUID = -6186775257104108568L;

    public VmEditDelete() {
        this("edit.delete");
    }

    protected VmEditDelete(String name) {
        super(name);
    }

    public boolean isEnabled(WmiView view) {
        return super.isEnabled(view) ? enableDeleteOperations(view) : false;
    }

    /**
     * The result starts as true, so a null view, or a view with no document view, counts as
     * enabled. With a document view, a selection enables it; otherwise only a caret marker does.
     */
    public static boolean enableDeleteOperations(WmiView view) {

        boolean enabled = true;
        if (view != null) {
            WmiMathDocumentView docView = view.getDocumentView();
            if (docView != null) {
                WmiPositionMarker posMarker = docView.getPositionMarker();
                enabled = docView.getSelection() != null ? true : posMarker instanceof WmiCaret;
            }
        }

        return enabled;
    }
}
