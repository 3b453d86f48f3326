package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * Defines a Visual Modeler Inspector document - disables Maple Syntax mapping
 * of inline math, so that it is handled as pure MathML.
 */
public class VmInspectorDocumentModel extends WmiMathDocumentModel {
    @Override
    public WmiModelTag getTag() {
        return VmInspectorTag.VM_INSPECTOR_DOC;
    }

    @Override
    public boolean enableMapleSyntaxMappingInMath() {
        return false;
    }
}
