package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 * This class provides the architecture for a command which toggles a setting.
 * In order to simplify the implementation of the commands, this class prevents
 * the commands from being applied a document that is not an instance of the 
 * VmDocumentView class. 
 */
public abstract class VmViewToggleCommand extends VmViewCommand {

	protected VmViewToggleCommand(String commandName) {
		super(commandName);
	}

	// toggle command type
	public int getType() {
		// Type 1 marks this as a toggle command.
		return 1;
	}

	/**
	 * The view argument is ignored, and enablement depends only on the globally active document
	 * view.
	 */
	public boolean isEnabled(WmiView view) {
		return WmiMathDocumentView.getActiveDocumentView() instanceof VmDocumentView;
	}

	/**
	 * Toggles only when the event source belongs to a VmDocumentView, so subclasses always receive
	 * a non-null VmDocumentView.
	 */
	public void doCommand(ActionEvent arg)
			throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Object sourceView = arg.getSource();
		if (sourceView instanceof WmiView) {
			WmiMathDocumentView view = ((WmiView)sourceView).getDocumentView();
			if (view instanceof VmDocumentView) {
				toggleSetting((VmDocumentView)view);
			}
		}
	}
	
	public boolean isSelected() {
		WmiMathDocumentView activeDocument = WmiMathDocumentView.getActiveDocumentView();
		// With no active document view the toggle reads as unselected.
		return activeDocument != null ? isSelected(activeDocument) : false;
	}

	/**
	 * Returns false for a null view or for any view that is not a VmDocumentView.
	 */
	public boolean isSelected(WmiMathDocumentView sourceView) {
		boolean showLabels = false;
		if(sourceView != null) {
			WmiMathDocumentView view = sourceView.getDocumentView();
			if (view instanceof VmDocumentView) {
				showLabels = getSetting((VmDocumentView) view);
			}
		}
		return showLabels;
	}
	
	/**
	 * Returns the value of the setting.  For example, if the command toggles
	 * whether or not model labels are shown, this method should return whether
	 * or not the labels are being shown.
	 * @param view the view whose model is under consideration
	 * @return value of the setting
	 */
	protected abstract boolean getSetting(VmDocumentView view);
	
	/**
	 * This method is where the actual work of the command is to be done.  For
	 * example, if the command toggles whether or not labels are being shown, 
	 * this method should update the labels accordingly.
	 * @param view the view whose models command is to be applied to
	 */
	protected abstract void toggleSetting(VmDocumentView view);
}
