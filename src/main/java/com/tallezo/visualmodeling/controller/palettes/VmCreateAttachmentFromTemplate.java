package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.controller.view.docfolder.VmCreateAttachmentFromTemplateDialog;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 * Copies the selected template to a new filename to create a new attachment.
 * 
 *
 */
public class VmCreateAttachmentFromTemplate extends VmPaletteActionListener
{
	/**
	 * Constructs a VmCreateAttachmentFromTemplate action listener for the specified dock panel.
	 * @param aDockPanel A reference to the dock panel containing all palettes
	 */
	public VmCreateAttachmentFromTemplate(VmDockPanel aDockPanel)
	{
		super(aDockPanel);
	}
	
	/**
	 * Handles the invocation of this action.
	 * @param e The ActionEvent used to initiate the invocation.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Nothing happens without an active document with a model.
		VmDocumentView docView = VisualModelerFrameWindow.getActiveDocument();

		if(docView != null)
		{
			VmDocumentModel docModel = (VmDocumentModel)docView.getModel();
			if(docModel != null)
			{
				// The dialog does the copying; this listener only opens it on the main frame,
				// which may be null.
				VmDialog dialog = new VmCreateAttachmentFromTemplateDialog(docModel, 
																			VisualModelerFrameWindow.getInstance());
				dialog.setVisible( true );
			}
		}						
	}
}
