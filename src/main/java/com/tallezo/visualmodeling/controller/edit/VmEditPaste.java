/*
 * Provides Edit.Paste for visual modeling documents by reusing the inherited paste behaviour and
 * pointing it at this package's Edit resource bundle.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.edit.WmiMathDocumentEditPaste;

public class VmEditPaste extends WmiMathDocumentEditPaste {

    private static final long serialVersionUID = 3822285352675338208L;

    public static final String RESOURCES = "com.tallezo.visualmodeling.controller.edit.resources.Edit";

    public VmEditPaste() {
        super("Edit.Paste");
    }

    protected String getResourcePath() {
        return RESOURCES;
    }
}
