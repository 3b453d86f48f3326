/*
 * A button view whose only change from its parent is that createUI returns a ToggleButtonUI
 * instead of the default UI.
 */
package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

public class VmInspectorToggleButtonView extends VmInspectorButtonView
{
    public VmInspectorToggleButtonView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    protected DefaultButtonUI createUI() {
        return new ToggleButtonUI();
    }
}
