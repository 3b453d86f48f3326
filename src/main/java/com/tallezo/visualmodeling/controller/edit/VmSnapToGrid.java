package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

/**
 * Toggles snapping to the grid.
 */
public class VmSnapToGrid extends VmEditCommand {

	/**
     * A version number for this class so that it can be serialized.
     */
	private static final long serialVersionUID = -2145065862238860082L;
    
	public VmSnapToGrid() {
		super("Edit.SnapToGrid");
	}

	/**
	 * Returns 1, the same value the port-label toggle returns, and isSelected reports the snap
	 * state.
	 */
	public int getType() {
		return 1;
	}
	
	/**
	 * Toggles snap to grid. 
	 */
	@Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		
		// The snap setting is held statically by the pin tool, so it applies regardless of the
		// event's source.
		VmPinTool.toggleSnapToGrid();
	}
	
	public boolean isEnabled(WmiView view) {
		
		return true; 
	}
	
	public boolean isSelected() {
		
		// null is passed, so the shared snap state is queried rather than one tied to a particular
		// view.
		return VmPinTool.isSnapToGridEnabled(null);
	}
}
