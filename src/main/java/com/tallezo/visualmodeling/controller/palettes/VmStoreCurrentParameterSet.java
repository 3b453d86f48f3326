package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetsPalette;
import com.tallezo.visualmodeling.connection.simulation.VmUnicodeEscapeEncoder;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Implements storing of the current parameter set values. This parameter set
 * will be defined by a file inside the model.
 * 
 */
public class VmStoreCurrentParameterSet extends VmPaletteActionListener {

	private static final String RESOURCE_PATH = "com.tallezo.visualmodeling.controller.view.resources.View";

	/**
	 * Constructor. Calls the superclass constructor to set _dockPanel.
	 * 
	 * @param dockPanel
	 *            the dock panel this object works on
	 */
	public VmStoreCurrentParameterSet(VmDockPanel dockPanel) {
		super(dockPanel);
	}

	public void actionPerformed(ActionEvent e) {
		storeCurrentParameters();
	}

	/**
	 * Opens a dialog asking for a name for the parameter set and then stores
	 * the current parameters for the model
	 */
	public void storeCurrentParameters() {
		VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
		VmDocumentView documentView = VisualModelerFrameWindow.getActiveDocument();
		if ((frame != null) && (documentView != null)) {
			VmDocumentModel document = (VmDocumentModel) documentView.getModel();
			String name = "";

			boolean containsDirtyModelVar = false;
			// The warning flag is read under a read lock. If the lock is not obtained, the flag
			// stays false and the dialog shows no warning.
			if (WmiModelLock.readLock(document, true)) {
				try {
					containsDirtyModelVar = document.containsOverriddenVariable();
				} catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				} finally {
					WmiModelLock.readUnlock(document);
				}
			}

			// The dialog is re-created until a non-blank name is given. A null name means cancel
			// and ends the action.
			while (name.trim().equals("")) {
				NameQueryDialog dialog = new NameQueryDialog(frame, "STORE_PARAMSET_TITLE", containsDirtyModelVar);
				dialog.setVisible(true);
				// Get the name of the dialog from the dialog.
				name = dialog.getName();

				if (name == null) {
					// The user pressed cancel.
					return;
				}

				if (name.trim().equals("")) {
					VmMessageDialog m = new VmMessageDialog("");
					m.setMessage(_resources.getStringForKey("Empty_Parameter_Set_Name_Message"));
					m.setMessageType(102);
					m.setVisible(true);
				}
			}

			// If the name ends in ".params", strip that off,
			// since we are adding it below.
			String ext = "";
			// The suffix is normalised so "set.params" and "set" both become "set.params".
			// "set.txt" becomes "set.txt.params".
			int index = name.lastIndexOf('.');
			if (index >= 0) {
				ext = name.substring(index + 1);
			}
			if (ext.equals("params")) {
				name = name.substring(0, index);
			}
			name = name + ".params";

			List<VmSubmodel.VmModelParameter> paramList = null;
			// The result of readLock is ignored here, unlike the earlier call, yet readUnlock
			// always runs.
			WmiModelLock.readLock(document, true);
			try {
				paramList = document.getParameters(true);
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.readUnlock(document);
			}
			// A null list, for example after a logged read error, stores nothing.
			if (paramList != null) {
				storeParameters(paramList, name);
			}
		}
	}

	/**
	 * Stores the parameters in <code>list</code> to the model. The parameters
	 * will be stored as an attachment in the model. The information will be
	 * written to a temporary file and then attached to the model. If an
	 * attachment in the model already exists with the same name as
	 * <code>attachmentName</code>, the user will be queried as to whether or
	 * not the attachment should be overwritten.
	 * 
	 * If the attachment already exists, but the user decides not to overwrite
	 * the parameter set, then the parameter set will not be stored.
	 * 
	 * @param list
	 *            a list of the parameters to store
	 * @param attachmentName
	 *            the name to store the file under.
	 */
	public void storeParameters(List<VmSubmodel.VmModelParameter> list, String attachmentName) {
		VisualModelerFrameWindow window = VisualModelerFrameWindow.getInstance();
		VmDocumentView documentView = VisualModelerFrameWindow.getActiveDocument();
		if ((window != null) && (documentView != null)) {
			VmDocumentModel doc = (VmDocumentModel) documentView.getModel();
			try {
				// This should be invisible to the end user, so this should
				// have its own extension, and go into the system temp directory
				File attachmentFile = File.createTempFile("msimp", ".params");
				PrintWriter out = new PrintWriter(new FileWriter(attachmentFile));
				WmiLPrintOptions options = new WmiLPrintOptions();
				options.setEscapeResult(true);
				options.setInLineIfPossible(true);

				for (VmSubmodel.VmModelParameter par : list) {
					// print out the value
					Dag paramDag = par.getValue();
					Dag escaped = VmUnicodeEscapeEncoder.escapeUnicode(paramDag);

					// print out the extra fields
					StringBuffer modifiedFields = new StringBuffer();
					Map<String, Dag> fieldHash = par.getExtraFields();
					if ((fieldHash != null)) {

						Set<String> keys = fieldHash.keySet();
						if ((keys != null)) {

							for (String key : keys) {
								Dag fieldExpr = fieldHash.get(key);
								Dag escapedFieldExpr = VmUnicodeEscapeEncoder.escapeUnicode(fieldExpr);
								String fieldValue = DagBuilder.lPrint(escapedFieldExpr, options);
								// Each extra field becomes key = (value), joined by commas. The
								// trailing comma is removed below.
								modifiedFields.append(key + " = " + "(" + fieldValue + ")" + ",");
							}
						}
					}
					if (modifiedFields.length() > 0) {
						// delete trailing comma
						modifiedFields.delete(modifiedFields.length() - 1, modifiedFields.length());
					}
					// write out the parameter name, and dag followed by any
					// extra fields
					String dagString = DagBuilder.lPrint(escaped, options);
					// Each parameter becomes one line. For example, gain 2 with field min 0 gives:
					// "k", 2, !!min = (0)!!
					out.println("\"" + par.getName() + "\", " + dagString + ", !!" + modifiedFields.toString() + "!!");
				}
				out.close();

				// Now we'll attach the file. However, we'll first check
				// to see if the attachment already exists.
				boolean attachFile = true;
				VmAttachment existingAttach = doc.getAttachment(attachmentName);
				if (existingAttach != null) {
					WmiMessageDialog dialog = new WmiMessageDialog(RESOURCE_PATH, window);
					dialog.setTitle("CONFIRM_REPLACE_TITLE");
					dialog.setMessage("CONFIRM_REPLACE_MESSAGE");
					dialog.setMessageType(104);
					dialog.setOptionType(2);
					int result = dialog.showDialog();
					// Only Yes (2) replaces the existing attachment. No (3) or closing the
					// dialog (1) keeps it and skips the store.
					if (result == 2) {
						doc.removeAttachment(attachmentName);
					} else {
						attachFile = false;
					}
				}
				if (attachFile) {
					// The file is written and closed before it is attached, so the attachment sees
					// the complete contents.
					doc.attachDocument(attachmentName, attachmentFile.getAbsolutePath());
					VmAttachment attachment = doc.getAttachment(attachmentName);
                    if (attachment != null) {
                    	attachment.setCategory(VmAttachment.INTERNAL_CATEGORY);
                        VmAttachmentsPalette.refreshTreeContents();
                    }
					attachmentFile.deleteOnExit();
					// The document is marked changed only when an attachment was actually added.
					doc.setDocumentChanged();

					// Update the parameter sets palette. We do this
					// here so the user can immediately see the change
					// that resulted from storing the parameter set.
					VmParameterSetsPalette.refreshParameterSets();
					VmParameterSetsPalette.selectParameterSet(attachmentName);
				}

			} catch (IOException ex) {
				WmiErrorLog.log(ex);
			}
		}
	}

	/**
	 * Modal dialog asking for the parameter set name. It can warn that the document contains
	 * overridden variables.
	 */
	private class NameQueryDialog extends VmDialog {
		private static final long serialVersionUID = 3759278237941944997L;

		private String _name = "";
		private JTextField _nameField;
		private boolean _displayVariablesWarning;

		public NameQueryDialog(JFrame frame, String titleKey, boolean displayVariablesWarning) {
			super(frame, true);
			_displayVariablesWarning = displayVariablesWarning;

			this.setTitle(mapResourceKey(titleKey));
			layoutDialog();
		}

		protected String getResourcePath() {
			return RESOURCE_PATH;
		}

		@Override
		protected void okAction() {
			_name = _nameField.getText();
			super.okAction();
		}

		@Override
		protected void cancelAction() {
			// Null distinguishes cancel from an empty OK, which yields "" and makes the caller ask
			// again.
			_name = null; // cancel means no name
			super.cancelAction();
		}

		/**
		 * Returns the name that the user entered in the text field.
		 * 
		 * @return the name of the parameter set
		 */
		public String getName() {
			return _name;
		}

		@SuppressWarnings("deprecation")
		protected void addComponents() {

			BoxLayout layout = new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS);
			this.getContentPane().setLayout(layout);

			if (_displayVariablesWarning) {
				String warningText = mapResourceKey("PARAMETER_SET_VARIABLES_WARNING");
				JLabel warningLabel = new JLabel(warningText);
				JPanel panel = new JPanel(new BorderLayout());

				panel.setBorder(new TitledBorder("Warning")); //$NON-NLS-1$
				panel.add(warningLabel);
				this.getContentPane().add(panel);
				this.getContentPane().add(Box.createVerticalStrut(15));
			}

			_nameField = new JTextField(20);
			// _name is still "" at this point, so the field starts empty and the selection covers
			// nothing.
			_nameField.setText(_name);
			_nameField.setSelectionStart(0);
			_nameField.setSelectionEnd(_name.length());

			JPanel panel = new JPanel(new BorderLayout());
			panel.add(new JLabel(mapResourceKey("PARAMSET_NAME_LABEL")), BorderLayout.WEST);
			this.getContentPane().add(panel);

			this.getContentPane().add(Box.createVerticalStrut(7));
			this.getContentPane().add(_nameField);

			this.getContentPane().add(Box.createVerticalStrut(7));
			this.getContentPane().add(this.createDefaultButtonsPanel());
		}
	}

}
