/*
 * Toggles subsystem marker display, keeping the flag only in the system showSubsystemMarkers
 * property, which reads as true when unset.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.view.VmDocumentView;

public class VmViewSubsystemMarkers extends VmViewToggleCommand {
    
    private static final long serialVersionUID = 1L;

    public VmViewSubsystemMarkers() {
        super("View.ShowSubsystemMarkers");
    }
    
    protected boolean getSetting(VmDocumentView view) {
        return VmProperties.getBooleanProperty("system", //$NON-NLS-1$
            "showSubsystemMarkers", true); //$NON-NLS-1$
    }
    
    protected void toggleSetting(VmDocumentView view) {
        boolean showMarkers = getSetting(view);
        VmProperties.setBooleanProperty("system", //$NON-NLS-1$
            "showSubsystemMarkers", !showMarkers); //$NON-NLS-1$

        // Only the property changed, not the view, so the repaint is what makes the new marker
        // setting visible.
        view.repaint();
    }
}
