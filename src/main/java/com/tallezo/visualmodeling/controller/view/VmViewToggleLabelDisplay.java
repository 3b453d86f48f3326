package com.tallezo.visualmodeling.controller.view;

import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.view.VmDocumentView;

/**
 * This class is used to toggle whether or not model labels are being shown.
 */
public class VmViewToggleLabelDisplay extends VmViewToggleCommand {

	private static final long serialVersionUID = -9087865081260405756L;

	public VmViewToggleLabelDisplay() {
		super("View.ToggleLabel");
	}
	
	protected boolean getSetting(VmDocumentView view) {
		// The label flag is stored on each view, while the saved property is shared by all
		// documents.
		return view.showLabels();
	}

	protected void toggleSetting(VmDocumentView view) {
		boolean showLabels = !view.showLabels();
		view.showLabels(showLabels);
		// The new value is saved so that it persists as a system property.
		VmProperties.setBooleanProperty("system", "showLabels", showLabels); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
