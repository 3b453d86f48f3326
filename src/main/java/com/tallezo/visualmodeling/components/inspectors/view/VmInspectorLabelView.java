/*
 * Label text view for inspectors that inherits all of its layout and drawing from WmiTextView,
 * adding no fields or overrides of its own.
 */
package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiTextView;

/**
 * Label view manager for the Visual Modeling inspectors
 *
 */
public class VmInspectorLabelView extends WmiTextView { 

    
    public VmInspectorLabelView(WmiModel wmiModel, WmiMathDocumentView documentView) {
        super(wmiModel, documentView);
    }
}
