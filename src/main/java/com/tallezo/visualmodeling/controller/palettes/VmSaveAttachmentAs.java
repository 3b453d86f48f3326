package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.Slashifier;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmFileChooser;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.model.VmAttachment;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * Implements 'Save Attachment As' - this gets invoked when the Save Attachment
 * As button is pressed in Attachment Palette.
 * 
 */
public class VmSaveAttachmentAs extends VmPaletteActionListener {

	public static final String RESOURCES = "com.tallezo.visualmodeling.controller.view.resources.View";
	protected static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);

	/**
	 * Opens a save dialog in the last used folder and writes the raw attachment bytes. On success
	 * it remembers the chosen folder for next time.
	 */
	public static void saveAttachment(VmAttachment saveAttachment) {
		String defaultPath = VmProperties.getProperty("system", "DocfolderDir");
		JFileChooser fc = new VmFileChooser();
		if (defaultPath != null) {
			fc.setCurrentDirectory(new File(defaultPath));
		}
		fc.setApproveButtonText(_resources.getStringForKey("SAVE_LABEL"));
		fc.setDialogTitle(_resources.getStringForKey("SAVE_AS_LABEL"));
		String saveName = saveAttachment.getName();

		// If the attachment name begins with "Custom:", remove that string.
		String customPrefix = "Custom:";
		// For example, "Custom:results" becomes "results" before the extension is added.
		if (saveName.startsWith(customPrefix)) {
			saveName = saveName.substring(customPrefix.length());
		}

		// Add an extension, if the name of the attachment doesn't already
		// include one.
		if (saveName.indexOf('.') == -1) {
			// For example, "results" with extension "csv" becomes "results.csv". Any dot at all,
			// such as "v1.2", counts as an existing extension.
			saveName = saveName + "." + saveAttachment.getExtension();
		}
		fc.setSelectedFile(new File(fc.getCurrentDirectory(), saveName));
		VisualModelerFrameWindow window = VisualModelerFrameWindow.getInstance();
		// Without a frame window no dialog is shown and nothing is saved.
		if (window != null) {
			int result = fc.showSaveDialog(window);

			// If the user didn't press cancel...
			if (result == JFileChooser.APPROVE_OPTION) {
				File saveFile = fc.getSelectedFile();

				/*
				 * If it's a directory, then we don't try to save it, even if
				 * the file name was filled in.
				 */
				if (!saveFile.isDirectory()) {
					// Check for existence of the file.
					if (saveFile.exists()) {
						VmMessageDialog confirmDialog = new VmMessageDialog(RESOURCES);
						confirmDialog.setOptionType(2);
						confirmDialog.setMessageType(104);
						confirmDialog.setTitle("File_Overwrite_Dialog_Title");
						confirmDialog.setMessage("File_Overwrite_Yes_No");

						// Only option 2 proceeds with the overwrite. Any other answer returns
						// without writing.
						if (confirmDialog.showDialog() != 2) {
							return;
						}
					}
					try {
						FileOutputStream out = new FileOutputStream(saveFile);
						out.write(saveAttachment.getData());
						// If write throws, the stream is not closed here.
						out.close();
						if (saveFile.getParent() != null) {
							// The folder is stored only after a successful write.
							VmProperties.setProperty("system", "DocfolderDir", saveFile.getParent());
						}
					} catch (IOException ex) {
						VmMessageDialog m = new VmMessageDialog("");

						String[] args = new String[] { Slashifier.slashify(saveFile.getAbsolutePath()) };
						m.setMessage(_resources.getStringForKey("UNABLE_TO_SAVE", args));
						m.setMessageType(102);
						m.setVisible(true);
					}
				} else {
					// A chosen directory is reported as a failure, with no path argument in the
					// message.
					VmMessageDialog m = new VmMessageDialog("");
					m.setMessage(_resources.getStringForKey("UNABLE_TO_SAVE"));
					m.setMessageType(102);
					m.setVisible(true);
				}
			}
		}
	}

	/**
	 * Creates a new <code>VmSaveAttachmentAs</code> object acting on the dock
	 * panel <code>panel</code>
	 * 
	 * @param panel
	 *            the panel to act upon
	 */
	public VmSaveAttachmentAs(VmDockPanel panel) {
		super(panel);
	}

	public void actionPerformed(ActionEvent e) {
		VmAttachment saveAttachment = null;
		VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
		if (dockPanel != null) {
			VmProjectManagerPaletteStackPanel projectPanel = dockPanel.getProjectPaletteStackPanel();
			if (projectPanel != null) {
				VmAttachmentsPalette attachPalette = (VmAttachmentsPalette) projectPanel.getPaletteOfType(VmAttachmentsPalette.class);
				if (attachPalette != null) {
					// Nothing happens unless an attachment is selected in the attachments palette
					// of the active document.
					saveAttachment = attachPalette.getAttachmentForPath(VisualModelerFrameWindow.getActiveDocument(), attachPalette.getSelectionPath());
				}
			}
		}

		if (saveAttachment != null) {
			saveAttachment(saveAttachment);
		}
	}

}
