/*
 * Builds a dockable inspector that shows one attachment of the active visual model document as a
 * small widget tree: a title row holding a read-only field and the Delete, Save, View and ViewWith
 * buttons, then a row with an editable name field. setActiveDocumentView records the document
 * model, and populateInspector must run after it, because the listeners it creates keep whichever
 * model was current at that moment. populateInspector clears and rebuilds the inspector's own
 * model under its write lock. The name field's listener renames the attachment and its "Custom:"
 * partner in place, and the delete listener removes both after a modal confirmation. The two error
 * dialogs are static, so every inspector instance shares them.
 */
package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.components.dockingtools.WmiDockingPanel;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonAttributeSet;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorLabelModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmProjectManagerButtonModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.controller.palettes.VmSaveAttachmentAs;
import com.tallezo.visualmodeling.controller.palettes.VmViewAttachment;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class VmAttachmentInspector extends WmiDockingPanel 
{
	private static final long serialVersionUID = -8869337795414822897L;

	public static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
	/**
	 * Loaded once per class from RESOURCES and used for the title label and the icon and tooltip
	 * keys of the buttons.
	 */
	private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);

	private JScrollPane _scroller = null;
	private VmInspectorDocumentView _docView;
	private VmDocumentModel _docModel;
    private VmDockPanel _dockPanel;

	private VmInspectorEditFieldModel _nameField;
	private NameFieldUpdateListener _nameFieldListener;

	/**
	 * Shared by all instances and configured once in the static block below; it is shown by both
	 * validateAttachmentName and notifyUpdate when a rename would clash with an existing name.
	 */
	public static VmMessageDialog duplicateNameErrorDialog = 
		new VmMessageDialog("com.tallezo.visualmodeling.components.resources.Components");
	static
	{
		duplicateNameErrorDialog.setMessageType(102);
		duplicateNameErrorDialog.setOptionType(0);
		duplicateNameErrorDialog.setMessage("DUPLICATE_ATTACHMENT_NAME_MESSAGE");			
	}

	/**
	 * Shown when the typed name is empty or, in notifyUpdate, when the text begins with a dot so
	 * that nothing is left before it.
	 */
	public static VmMessageDialog emptyNameErrorDialog =
		new VmMessageDialog("com.tallezo.visualmodeling.components.resources.Components");
	static
	{
		emptyNameErrorDialog.setMessageType(102);
		emptyNameErrorDialog.setOptionType(0);
		emptyNameErrorDialog.setMessage("EMPTY_ATTACHMENT_NAME_MESSAGE");			
	}


	/**
	 * The dock panel is kept so that a confirmed delete can switch it to its "Empty" inspector.
	 * Both scroll bars get the custom UI, and the document view becomes the viewport's content;
	 * populateInspector later rebuilds the model behind that view.
	 */
	public VmAttachmentInspector(VmDockPanel newDockPanel)
	{		
		_dockPanel = newDockPanel;
		this.setLayout(new BorderLayout());
		_scroller = new JScrollPane();
		_scroller.getHorizontalScrollBar().setUI(new VmScrollBarUI());
		_scroller.getVerticalScrollBar().setUI(new VmScrollBarUI());
		JViewport viewport = _scroller.getViewport();
        
		_docView = new VmInspectorDocumentView();
		this.add(_scroller, BorderLayout.CENTER);
		viewport.setView(_docView);
		_docView.setBackground(getBackground());

	}

	/**
	 * The panel is its own content, so callers embed this component directly.
	 */
	public JPanel getContentPanel() 
	{
		return this;
	}

	/**
	 * A null view is ignored and the previous model stays in place. The cast assumes the view's
	 * model is a VmDocumentModel.
	 */
	public void setActiveDocumentView(VmDocumentView documentView)
	{		
		if (documentView!=null)
		{
			this._docModel = (VmDocumentModel) documentView.getModel();
		}	
	}

	/**
	 * Writes text into the current name field and re-renders. It returns without change if the
	 * view has no model, if populateInspector has not yet created a name field, or if the write
	 * lock is not acquired.
	 */
	public void setAttachmentName(String name)
	{
		WmiMathDocumentModel model = (WmiMathDocumentModel)_docView.getModel();

		if (model==null) return;

		if (this._nameField==null) return;

		// The method returns before the try block when locking fails, so the finally block only
		// ever unlocks a lock that was actually taken.
		if (!WmiModelLock.writeLock(model, true)) return;

		try
		{
			_nameField.setValue(name);
			model.update(null);
		}
		catch(WmiNoReadAccessException e)
		{
			WmiErrorLog.log(e);
		}
		catch(WmiNoWriteAccessException e)
		{
			WmiErrorLog.log(e);
		}
		catch(WmiNoUpdateAccessException e)
		{
			WmiErrorLog.log(e);
		}
		finally
		{
			WmiModelLock.writeUnlock(model);
		}		
	}

	public void populateInspector(VmAttachment attachment)
	{
		WmiMathDocumentModel model = (WmiMathDocumentModel)_docView.getModel();		

		if (model==null) return;

		if (!WmiModelLock.writeLock(model, true)) return;

		try
		{		
			// Removing every existing child first keeps repeated calls from stacking a second set
			// of widgets under the first.
			int childCount = model.getChildCount();			
			model.removeChildren(0,childCount);

			// --------------------------------------
			// create group model for "Attachment:"
			// --------------------------------------
			VmInspectorGroupModel groupModel = new VmInspectorGroupModel(model);
			groupModel.addAttribute("left", 5);
			groupModel.addAttribute("top", 3);
			groupModel.addAttribute("bottom", 6);
			groupModel.addAttribute("right", 6);
			groupModel.addAttribute("orientation", "horizontal");
			model.appendChild(groupModel);

			String attachmentTitle = _resources.getStringForKey("Attachment_Title_Label");
			VmInspectorLabelModel nameFieldLabel = new VmInspectorLabelModel(model, attachmentTitle);
			groupModel.appendChild(nameFieldLabel);

			// A non-editable field with empty text and a minimum width of 45, placed beside the
			// title label in the same horizontal row.
			VmInspectorEditFieldModel nameLabel = new VmInspectorEditFieldModel(model);
			nameLabel.addAttribute("editable", false);
			nameLabel.addAttribute("minwidth", 45);
			nameLabel.setValue("");
			groupModel.appendChild(nameLabel);

			// --------------------------------------
			// create group model for the name
			// --------------------------------------

			VmInspectorGroupModel nameFieldGroupModel = new VmInspectorGroupModel(model);
			nameFieldGroupModel.addAttribute("left", 5);
			nameFieldGroupModel.addAttribute("top", 3);
			nameFieldGroupModel.addAttribute("bottom", 6);
			nameFieldGroupModel.addAttribute("right", 6);
			model.appendChild(nameFieldGroupModel);

			// A fresh field replaces the previous one on each call. setAttachmentName writes to
			// whichever field was created last, and the old field and its listener leave the model
			// with the cleared children.
			_nameField = new VmInspectorEditFieldModel(model);		
			_nameField.addAttribute("editable", true);
			_nameField.addAttribute("minwidth", 200);
			String name = attachment.getName();
			// Attachments with the "Custom:" prefix are shown without it, so "Custom:foo" appears
			// as "foo". Renames made from this field keep the prefix.
			if (name.startsWith("Custom:"))
			{
				name = name.substring("Custom:".length());
			}
			_nameField.setValue(name);
			nameFieldGroupModel.appendChild(_nameField);
			// The listener captures _docModel as it is now, so a later setActiveDocumentView has
			// no effect on renames until the inspector is populated again.
			_nameFieldListener = new NameFieldUpdateListener(_docModel, model, attachment);
			_nameField.addUpdateListener(_nameFieldListener);

			// --------------------------------------
			// create group model for "Attachment:" buttons
			// --------------------------------------

			VmInspectorGroupModel nameButtonGroupModel = new VmInspectorGroupModel(model);
			nameButtonGroupModel.addAttribute("left", 5);
			nameButtonGroupModel.addAttribute("top", 3);
			nameButtonGroupModel.addAttribute("bottom", 3);
			nameButtonGroupModel.addAttribute("right", 3);
			nameButtonGroupModel.addAttribute("gap", 10);
			nameButtonGroupModel.addAttribute("orientation", "horizontal");

			// The buttons group is a child of the first group, not of the root model, so the
			// buttons sit in the same horizontal row as the title and the read-only field.
			groupModel.appendChild(nameButtonGroupModel);

			// --------------------------------------
			// create the Delete button
			// --------------------------------------

			VmProjectManagerButtonModel deleteButtonModel = new VmProjectManagerButtonModel(model,
					_resources.getStringForKey("Delete_Icon"),
					_resources.getStringForKey("Delete_Attachment_ToolTip"),
					VmInspectorButtonModel.ButtonType.Plain);
			deleteButtonModel.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16); 			
			// The listener receives the document model as it is at population time, which is the
			// model a later delete acts on.
			deleteButtonModel.addButtonListener(new VmDeleteButtonListener(attachment, _docModel));
			nameButtonGroupModel.appendChild(deleteButtonModel);

			// --------------------------------------
			// create the Save button
			// --------------------------------------

			VmProjectManagerButtonModel saveButtonModel = new VmProjectManagerButtonModel(model,
					_resources.getStringForKey("Save_Icon"),
					_resources.getStringForKey("Save_Attachment_ToolTip"),
					VmInspectorButtonModel.ButtonType.Plain);
			saveButtonModel.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16); 
			saveButtonModel.addButtonListener(new VmSaveButtonListener(attachment));
			nameButtonGroupModel.appendChild(saveButtonModel);

			// --------------------------------------
			// create the View button
			// --------------------------------------

			VmProjectManagerButtonModel viewButtonModel = new VmProjectManagerButtonModel(model,
					_resources.getStringForKey("View_Icon"),
					_resources.getStringForKey("View_Attachment_ToolTip"),
					VmInspectorButtonModel.ButtonType.Plain);
			viewButtonModel.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16); 			
			// false opens the attachment directly; the ViewWith button below passes true to the
			// same viewer so the user picks the application.
			viewButtonModel.addButtonListener(new VmViewButtonListener(attachment, false));
			nameButtonGroupModel.appendChild(viewButtonModel);

			// --------------------------------------
			// create the ViewWith button
			// --------------------------------------

			VmProjectManagerButtonModel viewWithButtonModel = new VmProjectManagerButtonModel(model,
					_resources.getStringForKey("ViewWith_Icon"),
					_resources.getStringForKey("ViewWith_Attachment_ToolTip"),
					VmInspectorButtonModel.ButtonType.Plain);
			viewWithButtonModel.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16); 			
			viewWithButtonModel.addButtonListener(new VmViewButtonListener(attachment, true));
			nameButtonGroupModel.appendChild(viewWithButtonModel);

			// ---------------------------------
			// Re-render as the widgets are added
			// ---------------------------------

			model.update(null);
		}
		catch(WmiNoReadAccessException e)
		{
			WmiErrorLog.log(e);
		}
		catch(WmiNoWriteAccessException e)
		{
			WmiErrorLog.log(e);
		}
		catch(WmiNoUpdateAccessException e)
		{
			WmiErrorLog.log(e);
		}
		catch (WmiModelIndexOutOfBoundsException e) 
		{
			WmiErrorLog.log(e);
		}
		finally
		{
			WmiModelLock.writeUnlock(model);
		}	
	}

	// ----------------------------------------------------------------
	// ------- NameFieldUpdateListener
	// ----------------------------------------------------------------

	private class NameFieldUpdateListener implements VmInspectorEditFieldModel.EditFieldUpdateListener
	{		
		private VmDocumentModel _docModel;
		private WmiMathDocumentModel _inspectorDocModel;
		private VmAttachment _attachment;

		/**
		 * All three references are fixed when populateInspector creates the listener, and each
		 * later rename works on these objects.
		 */
		public NameFieldUpdateListener(VmDocumentModel docModel, WmiMathDocumentModel inspectorDocModel, 
				VmAttachment attachment)
		{
			super();
			_docModel = docModel;	
			_inspectorDocModel = inspectorDocModel;
			_attachment = attachment;
		}

		/**
		 * Reports problems without changing anything: under a read lock it trims the text and
		 * shows the empty-name dialog or the duplicate-name dialog. Unlike notifyUpdate, it checks
		 * the whole text, extension included, adds no "Custom:" prefix, and does not exempt the
		 * attachment's own current name.
		 */
		public void validateAttachmentName(VmInspectorEditFieldModel fieldModel)
		{
			if (!WmiModelLock.readLock(_inspectorDocModel, true)) return;
			try
			{
				String name = fieldModel.getAllText().trim();
				if (name.trim().equals(""))
				{
					emptyNameErrorDialog.showDialog();
				}
				else if (_docModel.attachmentNameInUse(name.trim()))
				{
					duplicateNameErrorDialog.showDialog();
				}
			}
			catch (WmiNoReadAccessException e)
			{
				WmiErrorLog.log(e);
			}
			finally
			{
				WmiModelLock.readUnlock(_inspectorDocModel);
			}
		}

		/**
		 * Applies a typed rename. It splits the text into name and extension, rejects an empty
		 * name or one that clashes with another attachment and restores the old text, then renames
		 * the attachment and its partner, keeping each at its own index, and refreshes the
		 * attachments and parameter-set palettes. The whole sequence holds the inspector model's
		 * write lock.
		 */
		public void notifyUpdate(VmInspectorEditFieldModel fieldModel)
		{
			if (!WmiModelLock.writeLock(_inspectorDocModel, true)) return;

			try
			{
				String currentName = _attachment.getName();
				String currentExtension = _attachment.getExtension();

				// Parse out, from the full name, the attachment name
				// and optional extension
				String fullName = fieldModel.getAllText().trim();
				// The split happens at the first dot. "report.final.csv" gives the name "report"
				// and the extension "final.csv", "notes" keeps the current extension, and "notes."
				// clears the extension to "".
				int index = fullName.indexOf('.');
				String name;
				String extension="";
				if (index>-1)
				{
					name = fullName.substring(0, index);
					extension = fullName.substring(index+1);
				}
				else 
				{
					name = fullName;
					extension = currentExtension;
				}

				// With text such as ".csv" the name is empty. The field is reset to the current
				// full name plus the current extension, and the inspector is re-rendered so the
				// reset shows.
				if (name.equals(""))
				{
					emptyNameErrorDialog.showDialog();
					fieldModel.setValue(currentName + (currentExtension.equals("")? "" : ("." + currentExtension)));
					_inspectorDocModel.update(null);
					return;
				}

				// The prefix comes from the attachment's current name, so when "Custom:data" is
				// renamed by typing "results", the stored name becomes "Custom:results".
				String prefix = currentName.startsWith("Custom:") ? "Custom:" : "";
				name = prefix + name;

				// ensure it's not a dupe
				if (_docModel.attachmentNameInUse(name))
				{
					// A match on the attachment's own name is allowed, so changing only the
					// extension, for example from "data.csv" to "data.txt", passes this check.
					if (!_attachment.getName().equals(name))
					{
						duplicateNameErrorDialog.showDialog();
						fieldModel.setValue(currentName + (currentExtension.equals("")? "" : ("." + currentExtension)));
						_inspectorDocModel.update(null);
						return;
					}
				}			

				// set the new name of the attachment
				// set the new extension of the attachment
				int refindex = _docModel.indexOfAttachment(_attachment);
				if (refindex>-1)
				{
					_docModel.removeAttachment(currentName);
					_attachment.setName(name);
					_attachment.setExtension(extension);
					_docModel.attachDocument(refindex, _attachment);
				}

				// The entry paired with this attachment (its "Custom:" variant, or the plain one for
				// a "Custom:" attachment) is renamed with it. It takes the
				// same extension, and it is also removed and re-inserted at its own index so its
				// position is kept. Example: renaming "data" to "results" turns "Custom:data" into
				// "Custom:results".
				String name2 = prefix.equals("") ? "Custom:" + currentName : currentName.substring(prefix.length());
				if (_docModel.attachmentNameInUse(name2))
				{
					VmAttachment attachment2 = _docModel.getAttachment(name2);
					int refindex2 = _docModel.indexOfAttachment(attachment2);
					if (refindex2>-1)
					{
						_docModel.removeAttachment(name2);
						attachment2.setName(prefix.equals("") ? "Custom:" + name : name.substring(prefix.length()));
						attachment2.setExtension(extension);
						_docModel.attachDocument(refindex2, attachment2);
					}					
				}

				// Both palettes are refreshed only after both renames, so the tree never shows one
				// partner renamed while the other still has its old name.
				VmAttachmentsPalette.refreshTreeContents();
				VmParameterSetsPalette.refreshParameterSets();
			}
			catch(WmiNoReadAccessException e)
			{
				WmiErrorLog.log(e);
			}
			catch(WmiNoWriteAccessException e)
			{
				WmiErrorLog.log(e);
			}
			catch(WmiNoUpdateAccessException e)
			{
				WmiErrorLog.log(e);
			}
			finally
			{
				WmiModelLock.writeUnlock(_inspectorDocModel);
			}
		}	
	}

	// ----------------------------------------------------------------
	// ------- VmDeleteButtonListener
	// ----------------------------------------------------------------

	public class VmDeleteButtonListener implements VmInspectorButtonModel.VmInspectorButtonListener 
	{
		/**
		 * _attachment stays null when the one-argument constructor is used; only the two-argument
		 * form, which populateInspector uses, sets it.
		 */
		private VmDocumentModel _docModel;
		private VmAttachment _attachment;
		/**
		 * Set only by the dialog's okAction through setConfirmed, and read right after the modal
		 * dialog closes.
		 */
		private boolean _confirmed;

		public VmDeleteButtonListener(VmDocumentModel docModel)
		{
			super();
			_docModel = docModel;
		}

		public VmDeleteButtonListener(VmAttachment attachment, VmDocumentModel docModel)
		{
			super();
			_attachment = attachment;
			_docModel = docModel;
		}

		/**
		 * Modal (the true passed to super), so setVisible in deleteAttachment blocks until the
		 * user closes it, and only OK marks the delete as confirmed.
		 */
		final class DeleteConfirmDialog extends VmDialog 
		{
			private static final long serialVersionUID = 0L;

			public DeleteConfirmDialog(JFrame owner) 
			{
				super(owner, true);
				this.setTitle(mapResourceKey("DELETE_ATTACHMENT_DIALOG_TITLE"));
				this.layoutDialog();
			}

			protected String getResourcePath()
			{
				return VmAttachmentInspector.RESOURCES;
			}

			protected void okAction() {
				setConfirmed();
				super.okAction();
			}

			protected void addComponents()
			{
				// Two rows: the message label above the default button panel.
				GridLayout layout = new GridLayout(2, 1);
				this.getContentPane().setLayout(layout);
				this.getContentPane().add(createLabel("DELETE_ATTACHMENT_DIALOG_MESSAGE"));			
				this.getContentPane().add(createDefaultButtonsPanel());
			}			
		}

		public void actionPerformed(VmInspectorButtonModel source) {

			deleteAttachment();

		}

		public void deleteAttachment()
		{
			// Cleared before each prompt so that a confirmation from an earlier click cannot carry
			// over to this one.
			_confirmed = false;
			VisualModelerFrameWindow vFrame = VisualModelerFrameWindow.getInstance();
			DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog(vFrame);
			confirmDialog.setVisible(true);
			// Nothing is removed unless OK was pressed and a document model was captured.
			if (_confirmed && _docModel!=null)
			{
				String currentName = _attachment.getName();
				_docModel.removeAttachment(currentName);

				// The partner entry is removed as well: deleting "Custom:x" also removes "x", and
				// deleting "x" also removes "Custom:x".
				if (currentName.startsWith("Custom:"))
				{
					String customName = currentName.substring("Custom:".length());
					_docModel.removeAttachment(customName);					
				}
				else
				{
					String customName = "Custom:"+ currentName;
					_docModel.removeAttachment(customName);
				}

				VmAttachmentsPalette.refreshTreeContents();

                // Return to empty state
                _dockPanel.showInspector("Empty");

			}
		}

		private void setConfirmed()
		{
			_confirmed = true;
		}

		/**
		 * Required by the listener interface; the button reacts only through actionPerformed.
		 */
		public void stateChanged() {
		}		
	}

	// ----------------------------------------------------------------
	// ------- VmSaveButtonListener
	// ----------------------------------------------------------------

	private class VmSaveButtonListener implements VmInspectorButtonModel.VmInspectorButtonListener 
	{
		private VmAttachment _attachment;

		public VmSaveButtonListener(VmAttachment attachment)
		{
			super();
			_attachment = attachment;
		}

		/**
		 * Saving is handed entirely to VmSaveAttachmentAs with the attachment captured at
		 * population time.
		 */
		public void actionPerformed(VmInspectorButtonModel source) 
		{
			VmSaveAttachmentAs.saveAttachment(_attachment);
		}

		public void stateChanged() 
		{
		}		
	}

	// ----------------------------------------------------------------
	// ------- VmViewButtonListener
	// ----------------------------------------------------------------

	private class VmViewButtonListener implements VmInspectorButtonModel.VmInspectorButtonListener 
	{
		private VmAttachment _attachment;
		private boolean _chooseApplication;

		public VmViewButtonListener(VmAttachment attachment, boolean chooseApplication)
		{
			super();
			_attachment = attachment;
			_chooseApplication = chooseApplication;
		}

		/**
		 * The flag fixed at construction selects between the View and ViewWith behaviour of the
		 * shared viewer.
		 */
		public void actionPerformed(VmInspectorButtonModel source) 
		{
			VmViewAttachment.viewAttachment(_attachment, _chooseApplication);
		}

		public void stateChanged() 
		{
		}		
	}
}
