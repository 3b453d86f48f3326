/*
 * Provides the Edit.Copy command for visual modeling documents. It reuses the inherited copy
 * behaviour, enables the command only when a selection exists, and supplies this package's Edit
 * resource bundle path.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.edit.WmiMathDocumentEditCopy;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

public class VmEditCopy extends WmiMathDocumentEditCopy {

    private static final long serialVersionUID = 6379396007964918120L;

    public static final String RESOURCES = "com.tallezo.visualmodeling.controller.edit.resources.Edit";

    public VmEditCopy() {
        super("Edit.Copy");
    }

    /*
     * this method is a no-op, it only overrides the base class's post-copy step.
     */
    protected void postCopy(WmiMathDocumentView docView) {
        // This empty override keeps the base class's post-copy step from running, so a copy leaves
        // the view and its selection as they were.
        return;
    }

    public boolean isEnabled(WmiView view) {
        WmiMathDocumentView docView = null;
        if (view != null) {
            docView = view.getDocumentView();
        }

        // The command is enabled only if there is both a document view and a non-null selection. A
        // null view, or a view with no document view, leaves it disabled.
        boolean isEnabled = false;
        if (docView != null) {
            isEnabled = docView.getSelection() != null;
        }
        return isEnabled;
    }

    protected String getResourcePath() {
        return RESOURCES;
    }
}
