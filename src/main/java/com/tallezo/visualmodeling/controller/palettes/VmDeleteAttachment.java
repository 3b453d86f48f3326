package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;

import java.awt.event.ActionEvent;

/**
 * Deletes the selected file attachment.
 */
public class VmDeleteAttachment extends VmPaletteActionListener
{
	/**
	 * Constructs a new instance.
	 * @param aDockPanel A reference to the dock panel containing all palettes
	 */
	public VmDeleteAttachment(VmDockPanel aDockPanel)
	{
		super(aDockPanel);
	}

	/**
	 * Performs the specified action upon invocation.
	 * @param e The ActionEvent used to generate the invocation.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// The dock panel is fetched globally rather than from _dockPanel.
		VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
		
		if(dockPanel != null)
		{
			VmProjectManagerPaletteStackPanel paletteStack;
			paletteStack = dockPanel.getProjectPaletteStackPanel();
			
			if(paletteStack != null)
			{
				VmAttachmentsPalette palette = (VmAttachmentsPalette)paletteStack.getPaletteOfType(VmAttachmentsPalette.class);
				
				if(palette != null)
				{
					// The active document and selection path are passed unchecked; a null document
					// or empty selection is left for the palette to handle.
					palette.deleteAttachmentAtTreePath(VisualModelerFrameWindow.getActiveDocument(), palette.getSelectionPath());
				}
			}
		}
	}
}
