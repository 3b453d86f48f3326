/*
 * Toggles grid display for the View menu. The flag lives statically in VmCanvasView rather than in
 * the given view, so it applies to every canvas, and each toggle is saved to the system showGrid
 * property.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.view.VmCanvasView;
import com.tallezo.visualmodeling.view.VmDocumentView;

public class VmViewGrid extends VmViewToggleCommand {

	private static final long serialVersionUID = -2145065862238860082L;

	public VmViewGrid() {
		super("View.ShowGrid");
	}
	
	protected boolean getSetting(VmDocumentView view) {
		return VmCanvasView.showGrid();
	}

	protected void toggleSetting(VmDocumentView view) {
		boolean showGrid = !VmCanvasView.showGrid();
		VmCanvasView.showGrid(showGrid);
		VmProperties.setBooleanProperty("system", "showGrid", showGrid); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
