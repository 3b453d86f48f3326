/*
 * Opens the model browser dialog over the main frame window, then reads the dialog's selection as
 * soon as setVisible returns. If there is a selection, it is printed to standard output.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.controller.file.dialog.VmModelBrowserDialog;

import java.awt.event.ActionEvent;

/**
 * Brings up a dialog that lets the user browse what's available in the
 * local library.
 */
public class VmBrowseLibrary
	extends VmFileCommand
{
	private static final long serialVersionUID = 8497543942518687231L;

	public VmBrowseLibrary() {
		super("File.BrowseLibrary");
	}

	/**
	 * Always reports true, whatever view is passed.
	 */
	public boolean isEnabled(WmiView wmiView) {
		boolean enabled = true;
	
		return enabled;
	}

	@Override
	public void doCommand(ActionEvent event)
			throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		VisualModelerFrameWindow owner = VisualModelerFrameWindow.getInstance();
		
		VmModelBrowserDialog modelBrowser = new VmModelBrowserDialog(owner);
		
		modelBrowser.setVisible(true);
		
		// A null selection prints nothing.
		String sel  = modelBrowser.getSelection();
		
		
		if(sel != null){
			System.out.println("selection = " + sel);
		}
	}
}
