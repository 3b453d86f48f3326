/*
 * Toggles parameter display on the given document view and records each new value in the system
 * showParams property, so the view's flag and the property are updated together.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.view.VmDocumentView;

public class VmViewToggleParamDisplay extends VmViewToggleCommand {

    private static final long serialVersionUID = -3632390754921171536L;

    public VmViewToggleParamDisplay() {
        super("View.ToggleParam");
    }

    protected boolean getSetting(VmDocumentView view) {
        return view.showParams();
    }

    protected void toggleSetting(VmDocumentView view) {
        boolean showParams = !view.showParams();
        view.showParams(showParams);
        VmProperties.setBooleanProperty("system", "showParams", showParams); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
