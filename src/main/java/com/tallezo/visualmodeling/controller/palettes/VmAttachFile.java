/*
 * Lets the user pick a readable file and adds it to the active document as an attachment, after
 * asking before it replaces an attachment with the same file name. The listener only forwards to
 * the static attachFile, so the same flow can run without an event. The chooser starts in the
 * folder stored under the "system"/"DocfolderDir" property, and each successful attach writes the
 * chosen file's folder back there. When the attachments palette exists, the new attachment takes
 * the category selected in its tree and the tree is refreshed; an IOException from attaching shows
 * an error dialog instead.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmFileChooser;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * Attaches the specified file to the current document.
 */
public class VmAttachFile extends VmPaletteActionListener
{
	public static final String RESOURCES =
	    "com.tallezo.visualmodeling.controller.view.resources.View";
	/**
	 * Shared by all instances and loaded once by the static block below; supplies the chooser
	 * labels and every dialog message in this class.
	 */
	protected static WmiResourcePackage _resources;

    static
    {
    	_resources = WmiResourcePackage.getResourcePackage(RESOURCES);
    }
    
	/**
	 * Constructs a new instance.
	 * @param aDockPanel A reference to the dock panel containing all palettes
	 */
	public VmAttachFile(VmDockPanel aDockPanel)
	{
		super(aDockPanel);
	}

	/**
	 * Performs the specified action upon invocation.
	 * @param e The ActionEvent used to generate the invocation.
	 */
	public void actionPerformed(ActionEvent e)
	{
		attachFile();
	}
	
	/**
	 * Returns silently when there is no frame or no active document; nothing changes unless the
	 * chooser is approved and the choice is a readable regular file.
	 */
	public static void attachFile()
	{
		VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
		VmDocumentView document = VisualModelerFrameWindow.getActiveDocument();
		
		if(frame != null)
		{
			if(document != null)
			{
				VmDocumentModel docModel = (VmDocumentModel)document.getModel();
				File selectedFile = null;
				// Folder of the last attached file; when it is null the chooser keeps its own
				// default folder.
				String curDir = VmProperties.getProperty("system", "DocfolderDir");
				JFileChooser chooser = new VmFileChooser();

				if(curDir != null)
				{
					chooser.setCurrentDirectory(new File(curDir));
				}

				chooser.setApproveButtonText(_resources.getStringForKey("ATTACH_LABEL"));
				chooser.setDialogTitle(_resources.getStringForKey("ATTACH_TITLE"));

				int retVal = chooser.showOpenDialog(frame);

				if(retVal == JFileChooser.APPROVE_OPTION)
				{
					selectedFile = chooser.getSelectedFile();
					// Directories and unreadable files are dropped without any message.
					if(selectedFile.isFile() && selectedFile.canRead())
					{
						try
						{
							boolean attachAttachment = true;
							String attachmentName = selectedFile.getName();
							VmAttachment replacedAttachment = null;
							
							// determine if we need to replace attachment
							// by the same name
							if(docModel.getAttachment(attachmentName) != null)
							{
								VmMessageDialog messageDialog = new VmMessageDialog("");
								messageDialog.setMessage(_resources.getStringForKey("REPLACE_DUPLICATE_ATTACHMENT"));
								messageDialog.setMessageType(105);
								messageDialog.setOptionType(2);

								int result = messageDialog.showDialog();

								// Only a result of 2 keeps the replacement; any other answer
								// cancels the whole attach, leaving the document unchanged.
								if (result == 2)
								{
									replacedAttachment = docModel.getAttachment(attachmentName);
								}
								else
								{
									attachAttachment = false;
								}
							}
							
							// do attachment action
							if(attachAttachment)
							{
								docModel.attachDocument(selectedFile.getAbsolutePath());
								// The old attachment goes only once the new file has been read.
								if(replacedAttachment != null)
								{
									docModel.removeAttachment(replacedAttachment);
								}
								
								VmAttachment attachedModel;
								// Looked up by the same name, after any replaced entry has already
								// been removed.
								attachedModel = docModel.getAttachment(selectedFile.getName());

								VmAttachmentsPalette palette = getAttachmentsPalette();
								
								if(palette != null)
								{
									// The new attachment is filed under whatever category is
									// selected in the palette tree at this moment.
									attachedModel.setCategory(palette.getCategoryAtSelectionPath());
									VmAttachmentsPalette.refreshTreeContents();
								}
								
								docModel.setDocumentChanged();
								
								// getParent is null for a bare file name; the stored folder is
								// then left as it was.
								if(selectedFile.getParent() != null)
								{
									VmProperties.setProperty("system", "DocfolderDir", selectedFile.getParent());
								}
							}
						}
						catch(IOException e)
						{
							// Reached on any IOException from attaching; the document is not
							// marked changed and the stored folder is not updated.
							VmMessageDialog messageDialog = new VmMessageDialog("");
							messageDialog.setMessage(_resources.getStringForKey("UNABLE_TO_ATTACH"));
							messageDialog.setMessageType(102);
							messageDialog.setVisible(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Walks dock panel, then project palette stack, then the attachments palette; returns null if
	 * any link is missing, which attachFile treats as no palette to update.
	 */
	private static VmAttachmentsPalette getAttachmentsPalette()
	{
		VmAttachmentsPalette palette = null;
		VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
		
		if(dockPanel != null)
		{
			VmProjectManagerPaletteStackPanel paletteStack;
			paletteStack = dockPanel.getProjectPaletteStackPanel();
			
			if(paletteStack != null)
			{
				palette = (VmAttachmentsPalette)paletteStack.getPaletteOfType(VmAttachmentsPalette.class);
			}
		}
		
		return palette;
	}
}
