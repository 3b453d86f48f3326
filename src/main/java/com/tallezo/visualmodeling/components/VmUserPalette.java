/*
 * Shows the models of a user Modelica library as palette buttons, lets dragged submodels be
 * appended to that library, and offers a dialog to manage the library's attachments. Buttons are
 * built by ResourceLoader, either on a background thread when the palette is populated or on the
 * caller's thread in reload(); both paths clear _buttonPanel and add to it under the palette's
 * tree lock. UserLibraryPaletteButton copies a model's stored document and Modelica text into a
 * document model, recursing through the icons on its diagram. VmUserLibAttachmentDialog maps
 * display names back to library keys, and any delete or rename arms a library resave that runs
 * when the dialog is disposed.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.controller.VmPalettePopupMenu;
import com.tallezo.visualmodeling.controller.file.VmCreateLibrary;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.controller.palettes.VmRenameSubsystem;
import com.tallezo.visualmodeling.controller.view.docfolder.ExternalLauncher;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * User library palette
 */
public class VmUserPalette extends VmDecoratedPalette {
	private static final long serialVersionUID = -6828245335352776823L;
	/**
	 * Icon returned by getIcon for every user palette instance.
	 */
	private static final Icon USER_PALETTE_ICON = WmiComponentUtil.getImageIcon("com/tallezo/visualmodeling/components/resources/person.png");
	/**
	 * Resource bundle shared by the attachment dialog and the confirmation and rename dialogs it
	 * opens.
	 */
	private static final String DIALOG_RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";

	public VmUserPalette(String resourceName, String name, VmModelicaLibrary lib, VmDockPanel dockPanel) {
		super(resourceName, name, lib, dockPanel);
	}

	/**
	 * Load Modelica models and populate the Modelica button panel.
	 */
	@Override
	protected void populateButtonPanel() {

		// Create a thread to load the resources
		Thread rl = new Thread(new ResourceLoader());
		// Loading runs on its own thread, so this method returns before any button exists; the
		// drop target below is installed on an empty palette and works once the loader has filled
		// it.
		rl.start();

		// Create a drop target for this palette to append dropped models to the user library
		// ...even though there is likely nothing loaded yet
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetListener() {

			/* (non-Javadoc)
			 * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
			 */
			public void dragEnter(DropTargetDragEvent dtde) {
			}

			/* (non-Javadoc)
			 * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
			 */
			public void dragExit(DropTargetEvent dte) {
			}

			/* (non-Javadoc)
			 * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
			 */
			public void dragOver(DropTargetDragEvent dtde) {
				// Only a dragged button whose getModelicaModel() is null may land here; any button
				// backed by a Modelica model is refused during the drag.
				VmButton source = (VmButton) VmPaletteButtonDnDManager.getDragButton();
				if (source.getModelicaModel() != null) {
					dtde.rejectDrag();
				}
			}

			/* (non-Javadoc)
			 * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
			 */
			public void drop(DropTargetDropEvent dtde) {
				// The dropped submodel comes from the drag manager's current button, not from the
				// transfer data carried by the event.
				VmButton source = (VmButton) VmPaletteButtonDnDManager.getDragButton();
				VmSubmodel libSubmodel = source.getSubmodel();
				// The file path of the library is looked up under the "user library" property,
				// keyed by this palette's resource name, and the submodel is appended to the
				// library stored there.
				String dropPath = VmProperties.getProperty("user library", VmUserPalette.this.getResourceName());
				
				VmCreateLibrary.append(dropPath, VmUserPalette.this.getLibrary(), libSubmodel);
			}

			/* (non-Javadoc)
			 * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
			 */
			public void dropActionChanged(DropTargetDragEvent dtde) {
			}

		}, true, null);
	}

	@Override
	public Icon getIcon() {
		return USER_PALETTE_ICON;
	}
	
	/**
	 * Forces a reload of the palette contents
	 */
	public void reload() {
		// Unlike populateButtonPanel, reload runs the loader synchronously on the calling thread.
		ResourceLoader rl = new ResourceLoader();
		// The library reload and the clearing of the panel happen together under the tree lock, so
		// layout never sees a panel that is half cleared.
		synchronized(this.getTreeLock()) {
			_lib.reload();
			_buttonPanel.removeAll();
		}
		rl.load();
        // Expansion is queued on the event thread so it runs after the buttons added by load() are
        // in place.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	setExpanded(true, true);
            }
        });
	}
	
	/**
	 * Runnable class for loading the palette resources
	 */
	private class ResourceLoader implements Runnable {
		ResourceLoader() {
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// The background path skips loading when there is no library; reload() calls load()
			// directly without this check.
			if (_lib != null) {
				load();
			}
		}
		
		@SuppressWarnings("unchecked")
		void load() {

			// Clearing first keeps repeated loads from piling up duplicate buttons.
			_buttonPanel.removeAll();

			// getNames may return null; that case is handled by one reload and a second attempt.
			Iterator itr = _lib.getNames();

			// If the library is empty, refresh it before trying again
			if (itr == null) {
				_lib.reload();
				itr = _lib.getNames();
			}

			// This can still be null if the library is empty
			if (itr != null) {
				while (itr.hasNext()) {
					String name = (String) itr.next();
					// Only entries ending in ".m" become buttons; for example "Motor.m" is trimmed
					// to "Motor" before its icon is looked up.
					if (name.endsWith(".m")) {
						// Strip the .m bit
						name = name.substring(0, name.length() - 2);
						BufferedImage img = null;
						boolean isShared = false;
						if (_lib != null) {
							img = _lib.getIconImage(name);
							isShared = VmModelicaLibrary.isShared(name);
						}
						// A button is made only when the model has an icon image and isShared
						// reports true; other models are silently left off the palette.
						if (img != null && isShared) {
							// We don't care what type of model this is, load it up on the
							// palette
							UserLibraryPaletteButton button = new UserLibraryPaletteButton(_lib, name, img, _dockPanel);
							// Registering with the palette manager's DnD manager is what makes the
							// button draggable onto diagrams or other palettes.
							_dockPanel.getPaletteManager().getDndManager().installDragGestureListener(button);
							synchronized (VmUserPalette.this.getTreeLock()) {
								_buttonPanel.add(button);
							}
						}
					}
				}
				
				// The attachments button is appended after all model buttons, and only when the
				// library has at least one attachment entry.
				if (_lib.getAttachmentEntries().hasNext()) {
					// Create attachment browser button
					VmAttachmentsButton btn = new VmAttachmentsButton(_lib, _dockPanel);
					_buttonPanel.add(btn);
				}
			}
			
			// An empty panel gets a disabled "<empty>" label so the palette still shows something.
			if (_buttonPanel.getComponentCount() == 0) {
				// If empty, place a label in the palette
				JLabel label = new JLabel("<empty>");
				label.setEnabled(false);
				synchronized (VmUserPalette.this.getTreeLock()) {
					_buttonPanel.add(label);
				}
			}

			// Revalidation is done once, after every add, so the layout is recomputed for the
			// finished panel.
			synchronized (VmUserPalette.this.getTreeLock()) {
				_buttonPanel.revalidate();
			}
		}
	} // end of class ResourceLoader


	/**
	 * Palette button for a model in the user library
	 */
	public static class UserLibraryPaletteButton extends VmButton {

		private static final long serialVersionUID = -3196482441337101271L;
		/**
		 * Popup resource key that gives user library buttons their own menu, distinct from the
		 * inherited button menu.
		 */
		private static final String RESOURCE_USER_POPUP_KEY = "User-Library-Palette-Button-Popup";
		protected static final String USER_POPUP_RESOURCES = "com/tallezo/visualmodeling/controller/palettes/resources/Palette-Popup";

		public UserLibraryPaletteButton(VmModelicaLibrary lib, String modelName, BufferedImage img, VmDockPanel dockPanel) {
			super(lib, modelName, img, dockPanel);
		}

		/**
		 * Overrides createPopupMenu to supply a different resource key.
		 * 
		 * @return the popup menu
		 */
		@Override
		protected JPopupMenu createPopupMenu() {
			// The menu is built from USER_POPUP_RESOURCES with the user-library key, replacing the
			// inherited popup.
			return new VmPalettePopupMenu(_dockPanel, RESOURCE_USER_POPUP_KEY, USER_POPUP_RESOURCES);
		}
		
		/**
		 * Add the attachments required by this button's model, and by the models
		 * it contains, to the supplied model.
		 * 
		 * @param model the model to process
		 */
		public void addAttachments(VmDocumentModel model) {
			// A fresh visited set per call lets the recursion process each model name once, so
			// shared or cyclic icon references still terminate.
			Set<String> attachmentSet = new HashSet<String>();
			addAttachments(model, getModelName(), attachmentSet);
		}
		
		/**
		 * Scan the tree structure hierarchically.
		 * 
		 * @param model the model being saved
		 * @param modelName the root model name to process
		 */
		private void addAttachments(VmDocumentModel model, String modelName, Set<String> attachmentSet) {

	        // Mark this model as configured
			attachmentSet.add(modelName);
	        
	        // This model, supplied by the Modelica library has the following
	        // characteristics:
	        // 1. It is a visual representation of the underlying Modelica model
	        // 2. It can be a hierarchical collection of models

            String name = modelName;
            // Prefix and bare name come from the first dot: "Lib.Motor" gives prefix "Custom:Lib."
            // and name "Motor", "A.B.C" gives "Custom:A." and "B.C", and an undotted name keeps
            // the plain "Custom:" prefix.
            String prefix = "Custom:";
            int index = modelName.indexOf(".");
            if (index > 0) {
            	// Setup prefix
            	prefix = "Custom:" + modelName.substring(0,index+1);
            	name = modelName.substring(index+1);
            }
	        
            // The lookup key omits the package prefix, e.g. "Custom:Motor.meta-mw" for
            // "Lib.Motor", while the document is attached below under prefix + name with extension
            // "mw".
            String attachmentKey = "Custom:" + name + ".meta-mw";
            byte[] data = null;
            try {
            	// A read failure is only logged, leaving data null; the attach step is then
            	// skipped but the recursion into child icons still runs.
            	data = _lib.getAttachmentData(attachmentKey);
            } catch (IOException ex) {
            	// Log to console and continue attaching models.
                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmUserPalette.class, ex.getMessage());
            }
            
			// Attaching happens only when data was found and the model has no attachment yet under
			// the lookup key, so reprocessing a model does not attach it again.
			if (data != null && (model.getAttachment(attachmentKey) == null)) {
				model.attachDocument(prefix + name, "mw", data);
				
				VmSubmodel submodel = null;
				
				// Apply modelica contents to model
				WmiModelLock.writeLock(model, true);
				try {
					submodel = model.getSubmodel(modelName);
					if (submodel != null) {
						
						// The Modelica source is stored beside the model as modelName + ".mo" and
						// decoded as UTF-8 before being set on the submodel's attributes.
						byte[] modelicaData = _lib.getAttachmentData(modelName + ".mo");
						if (modelicaData != null) {
							String mo = new String(modelicaData, "UTF-8");
							
							VmSubmodel.VmSubmodelAttributeSet attr = (VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributes();
							attr.setModelica(mo);
							submodel.setAttributes(attr);
						}
					}
					// update(null) is called even when no submodel or Modelica data was found.
					model.update(null);
				} catch (WmiNoReadAccessException ex) {
		        	WmiErrorLog.log(ex);
				} catch (WmiNoUpdateAccessException ex) {
		        	WmiErrorLog.log(ex);
				} catch (WmiNoWriteAccessException ex) {
		        	WmiErrorLog.log(ex);
				} catch (IOException ex) {
		        	WmiErrorLog.log(ex);
				} finally {
					WmiModelLock.writeUnlock(model);
				}
			}

			// A second write lock covers the walk of the diagram; it is still held while the
			// recursive calls take their own locks on the same model.
			WmiModelLock.writeLock(model, true);
			try {
				VmSubmodel submodel = model.getSubmodel(modelName);
				if (submodel != null) {
					VmDiagramModel diagModel = submodel.getDiagramCanvas();
					int count = diagModel.getChildCount();
					// Recurse into the icon models not processed yet
					for (int i = 0;i < count; i++) {
						WmiModel child = diagModel.getChild(i);
						// Only VmIconModel children name submodels to recurse into; other diagram
						// children are ignored.
						if (child instanceof VmIconModel) {
							String mName = ((VmIconModel)child).getModelName();
							if (!attachmentSet.contains(mName)) {
								addAttachments(model, mName, attachmentSet);
							}
						}
					}
				}
			} catch (WmiNoReadAccessException ex) {
		        WmiErrorLog.log(ex);
		        // A read failure abandons the rest of this model's children; the finally block
		        // still unlocks.
		        return;
			} finally {
				WmiModelLock.writeUnlock(model);
			}
		}
	}
	
	/**
	 * Extension of VmExampleButton to implement customized UI dialog. This
	 * button is implicitly displayed if the user modelica library has attachment
	 * entries.
	 */
	private static class VmAttachmentsButton extends VmExampleButton {
		private static final long serialVersionUID = -2951535545792972206L;
		/**
		 * The library whose attachments this button's dialog opens.
		 */
		private VmModelicaLibrary _lib;

		/**
		 * @param lib
		 * @param dockPanel
		 */
		public VmAttachmentsButton(VmModelicaLibrary lib, VmDockPanel dockPanel) {
			// The button is created with "Attachments" as its name and label.
			super(lib, "Attachments", "Attachments", dockPanel);
			_lib = lib;
		}

		/**
		 * Override of configureButton
		 * @param img
		 */
		@Override
		protected void configureButton(BufferedImage img) {
			// The image is not used; configuring the button only wires the click that opens the
			// attachment dialog for this button's library.
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
					VmUserLibAttachmentDialog dialog = new VmUserLibAttachmentDialog(frame, _lib);
					dialog.setVisible(true);
				}
			});
		}
	}

	/** 
	 * Dialog for managing the attachments of the user library 
	 */
	private static class VmUserLibAttachmentDialog extends VmDialog {
		private static final long serialVersionUID = 3744388792530203786L;
		/**
		 * Static, so it is shared by all dialogs: it maps an attachment to the temp file it was
		 * written to, letting later opens reuse that file while it is still readable.
		 */
		private static Map<VmAttachment, String> _filecache = new HashMap<VmAttachment, String>();
		private VmModelicaLibrary _lib;
		private JList _list;
		/**
		 * Maps each display name shown in the list to the full library entry key; filled by
		 * createList.
		 */
		private Map<String,String> _displayMap = new HashMap<String, String>(); 
		private JScrollPane _spane;
		/**
		 * Set by rebuildList after a delete or rename; dispose saves the library only when it is
		 * true.
		 */
		private boolean _armedResave = false;

		/**
		 * Constructor
		 * @param frame
		 * @param lib
		 */
		public VmUserLibAttachmentDialog(Frame frame, VmModelicaLibrary lib) {
			super(frame);
			_lib = lib;
			setTitle("Library_Attachment_Title");
			layoutDialog();
		}
		
		/**
		 * Override 
		 * @return
		 */
		protected String getResourcePath() {
			return DIALOG_RESOURCES;
		}
		
		/**
		 * Override
		 */
		protected void addComponents() {
			
			// Layout puts the list in column 0 spanning four rows, the add, open, delete and
			// rename buttons in rows 0 to 3 of column 1, and the close button in a right-aligned
			// strip at the bottom.
			this.setLayout(new BorderLayout());

			JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());
			JButton button;

			// List contains all attachments
			_list = createList();
			_spane = new JScrollPane(_list);
			
			GridBagConstraints gbc = new GridBagConstraints();

			// List widget fills the first element
			gbc.weighty = 1;
			gbc.weightx = 1;
			gbc.gridy = 0;
			gbc.gridx = 0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridwidth = 1;
			gbc.gridheight = 4;
			gbc.insets = new Insets(5,5,5,5);
			panel.add(_spane, gbc);
			
			gbc.gridheight = 1;

			// Add button into the doc
			gbc.gridx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weighty = 0;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.NORTH;
			// The add label defaults to "add_label"; with an active visual document it names the
			// target file, e.g. save path "dir/Plant" gives "Plant" in place of %1.
			String label2update = mapResourceKey("add_label");
			boolean haveDocumentView = false;
			WmiMathDocumentView documentView = WmiMathDocumentView.getActiveDocumentView();
			if (documentView instanceof VmDocumentView) {
				VmDocumentModel model = (VmDocumentModel)documentView.getModel();
				String modelName = model.getSavePath();
				if (modelName == null) {
					modelName = model.getModelName();
				}
				File f = new File(modelName); 
				modelName = f.getName();
				String labelName = "add_to_doc_label";
				label2update = mapResourceKey(labelName);
				if (label2update != null) {
					label2update = label2update.replace("%1", modelName);
					// The add action is enabled only when a visual document is active and the
					// "add_to_doc_label" resource exists.
					haveDocumentView = true;
				}
			}
			button = createButton(label2update);
			if (haveDocumentView) {
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						doAdd();
					}
				});
			} else {
				button.setEnabled(false);
			}
			panel.add(button, gbc);

			// Open it with an external application
			gbc.gridy = 1;
			button = createButton("open_label");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					doOpen();
				}
			});
			panel.add(button, gbc);

			// Delete it
			gbc.gridy = 2;
			button = createButton("delete_label");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					doDelete();
				}
			});
			panel.add(button, gbc);

			// Rename it
			gbc.gridy = 3;
			button = createButton("rename_label");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					doRename();
				}
			});
			panel.add(button, gbc);

			JPanel bPanel = new JPanel();
			bPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			button = createButton("close_label");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					doClose();
				}
			});
			bPanel.add(button);

			add(panel, BorderLayout.CENTER);
			add(bPanel, BorderLayout.SOUTH);
		}
		
		/**
		 * Adds each selected attachment to the active document, beeping if nothing is selected, no
		 * visual document is active, a key cannot be resolved or reading fails.
		 */
		private void doAdd() {
			boolean okay = false;
			int[] idx = _list.getSelectedIndices();
			if (idx != null && idx.length > 0) {
				WmiMathDocumentView documentView = WmiMathDocumentView.getActiveDocumentView();
				if (documentView instanceof VmDocumentView) {
					VmDocumentModel model = (VmDocumentModel)documentView.getModel();
					try {
						okay = true;
						for (int i = 0;i < idx.length; i++) {
							String attachmentPath = getAttachmentPath(idx[i]);
							if (attachmentPath != null) {
								// Submodel name
								int ix = attachmentPath.lastIndexOf(".");
								String name = attachmentPath;
								if (ix > 0) {
									name = attachmentPath.substring(0, ix);
								}
								if (model.acceptAttachment(name)) {
									_lib.insertAttachment(model, attachmentPath);
								}
							} else {
								okay = false;
							}
						}
					} catch (IOException ex) {
						WmiErrorLog.log(ex);
						okay = false;
					}
				}
			}

			if (!okay) {
				// No model or get data failed
				Toolkit.getDefaultToolkit().beep();
			}
		}
		
		/**
		 * Helper method to extract the filename for the specified selected index.
		 * @param idx
		 * @return
		 */
		private String getAttachmentPath(int idx) {
			// Duplicate display names cannot be told apart: the map keeps only the entry key put
			// last.
			String displayName = _list.getModel().getElementAt(idx).toString();
			return _displayMap.get(displayName);
		}
		
		@SuppressWarnings("unchecked")
		private JList createList() {
			String name;
			Vector v = new Vector();
			// Each entry key is turned into a display name; for example "Custom:Motor.meta-mw"
			// loses "Custom:" to give "Motor.meta-mw", and removing "meta-" gives "Motor.mw".
			Iterator itr = _lib.getAttachmentEntries();
			while (itr.hasNext()) {
				name = (String)itr.next();
				String displayName = name;
				if (displayName.startsWith("Custom:")) {
					displayName = displayName.substring("Custom:".length());
				}
				int ix = displayName.indexOf(".meta-");
				if (ix > 0) {
					// remove the "meta-"
					displayName = displayName.substring(0, ix + 1) + displayName.substring(ix + ".meta-".length());
				}
				_displayMap.put(displayName, name);
				v.add(displayName);
			}
			// The new list is also stored in _list, which rebuildList relies on after calling
			// createList.
			_list = new JList(v);
			return _list;
		}

		private void rebuildList() {
			// The list is swapped inside the viewport under the scroll pane's tree lock so layout
			// never sees the viewport without its list.
			synchronized (_spane.getTreeLock()) {
				JViewport jvp = _spane.getViewport();
				jvp.remove(_list);
				createList();
				jvp.add(_list);
			}
			_spane.revalidate();
			repaint();
			
			// Any delete or rename path that reaches here arms the resave, even when the user
			// cancelled every prompt.
			_armedResave = true;
		}
		
		/**
		 * Each selected attachment is inserted into a throwaway document model to obtain its data,
		 * written to a temp file and passed to the external launcher chosen by its extension; the
		 * dialog then closes.
		 */
		private void doOpen() {
			boolean okay = false;
			int[] idx = _list.getSelectedIndices();
			if (idx != null && idx.length > 0) {
				try {
					okay = true;
					for (int i = 0;i < idx.length; i++) {
						String attachmentPath = getAttachmentPath(idx[i]);
						String fileName;
						if (attachmentPath != null) {
							// Derive file name from the attachment name
							VmUserPaletteDocModel model = new VmUserPaletteDocModel(_lib);
							VmAttachment attach = _lib.insertAttachment(model, attachmentPath);
							if (attach != null) {

								fileName = _filecache.get(attach);
								File f = null;
								if (fileName != null) {
									f = new File(fileName);
								}
								// The null test comes first, so canRead is never called when no
								// cached file exists; a missing or unreadable file is rewritten to
								// a new temp file named "msim" plus the attachment's extension.
								if (fileName == null || !f.canRead()) {
									f = File.createTempFile("msim", "." + attach.getExtension());
									FileOutputStream fous = new FileOutputStream(f);
									fous.write(attach.getData());
									fous.close();
									_filecache.put(attach, f.getAbsolutePath());
								}
								if (f != null) {
									// Extension
									ExternalLauncher launcher = ExternalLauncher.getLauncher(attach.getExtension());
									launcher.launch(f, attach);
								}
							}
						}
					}
					// Close this dialog
					setVisible(false);
					// Disposing here also runs the resave check in dispose().
					dispose();
				} catch (IOException ex) {
					WmiErrorLog.log(ex);
				}

				if (!okay) {
					// No model or get data failed
					Toolkit.getDefaultToolkit().beep();
				}
			}
		}

		/**
		 * Deletion asks for confirmation per selected entry; choice 0 removes it and any other
		 * choice stops the remaining selections, and the list is rebuilt whenever something was
		 * selected.
		 */
		private void doDelete() {
			boolean okay = false;
			VisualModelerFrameWindow frame;

			if (_lib != null) {
				int[] idx = _list.getSelectedIndices();
				if (idx != null && idx.length > 0) {
					okay = true;
					for (int i = 0;i < idx.length; i++) {
						String attachmentPath = getAttachmentPath(idx[i]);
						if (attachmentPath != null) {

							// Confirm the deletion
							frame = VisualModelerFrameWindow.getInstance();
							VmMessageDialog dialog = new VmMessageDialog(DIALOG_RESOURCES, frame);
							dialog.setOptionType(1);
							dialog.setMessageType(104);
							dialog.setTitle("Delete_Rename_Title");
							dialog.setMessage("Delete_Label_Confirm_Message", attachmentPath);
							int choice = dialog.showDialog();
							if (choice == 0) {
								_lib.removeAttachment(attachmentPath);
							} else {
								break;
							}
						}
					}
				}
			}
			
			if (okay) {
				rebuildList();
			} else {
				Toolkit.getDefaultToolkit().beep();
			}

		}

		/**
		 * Renaming prefills the prompt with the key minus its last extension; e.g.
		 * "Custom:Motor.meta-mw" shows "Custom:Motor" and keeps "meta-mw" to re-append.
		 */
		private void doRename() {
			boolean okay = false;
			VisualModelerFrameWindow frame;

			if (_lib != null) {
				int[] idx = _list.getSelectedIndices();
				if (idx != null && idx.length > 0) {
					try {
						okay = true;
						for (int i = 0;i < idx.length; i++) {
							String attachmentPath = getAttachmentPath(idx[i]);
							if (attachmentPath != null) {
								// Prompt for it
								frame = VisualModelerFrameWindow.getInstance();
								VmRenameSubsystem.VmInputDialog dialog = new VmRenameSubsystem.VmInputDialog(DIALOG_RESOURCES, frame);
								dialog.setOptionType(1);
								dialog.setMessageType(104);
								dialog.setTitle("Attachment_Rename_Title");
								dialog.setMessage("Attachment_Rename_Message");
								int ix = attachmentPath.lastIndexOf(".");
								String ext = null;
								if (ix > 0) {
									ext = attachmentPath.substring(ix+1);
								}
								String attachmentName = attachmentPath;
								if (ext != null) {
									attachmentName = attachmentPath.substring(0, ix);
								}
								dialog.setInput(attachmentName);

								boolean unique = false;
								int choice;
								while (!unique) {
									choice = dialog.showDialog();
									if (choice == 0) {
										attachmentName = dialog.getInput();
										// Double check that no entries with the same input exist
										if (attachmentName.indexOf(".") < 0 && ext != null) {
											attachmentName = attachmentName + "." + ext;
										}
										unique = true;
										
										// Enumerate all the entries
										Iterator itr = _lib.getAttachmentEntries();
										// The prompt repeats, with a beep, until the new name
										// matches no existing entry key; cancelling ends this
										// entry and all later selections.
										while (itr.hasNext()) {
											String key = (String)itr.next();
											if (key.equals(attachmentName)) {
												Toolkit.getDefaultToolkit().beep();
												unique = false;
												break;
											}	
										}
									} else {
										break;
									}
								}
								if (unique) {
									_lib.renameAttachment(attachmentPath, attachmentName);
								} else {
									break;
								}
							}
						}
					} catch (IOException ex) {
						WmiErrorLog.log(ex);
						okay = false;
					}
				}
			}
			
			if (okay) {
				rebuildList();
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
		
		private void doClose() {
			setVisible(false);
			dispose();
		}
		
		@Override
		public void dispose() {
			// The library is saved only when the resave is armed and a palette, a resource name
			// and a "user library" path can all be found; otherwise the dialog just closes.
			if (_armedResave) {
				// Save the library
				VmUserPalette up = (_lib != null ? _lib.getUserPalette() : null);
				String resourceName = (up != null ? up.getResourceName() : null);
				String dropPath = (resourceName != null ? VmProperties.getProperty("user library", resourceName) : null);
				if (dropPath != null) {
					VmCreateLibrary.doSave(dropPath, _lib, null, null);
				}
			}
			super.dispose();
		}

		// Internal dummy document model
		private class VmUserPaletteDocModel extends VmDocumentModel {
			/**
			 * Holds its own library reference, used only for the key in the log message.
			 */
			private VmModelicaLibrary _lib;
			VmUserPaletteDocModel(VmModelicaLibrary lib) {
				_lib = lib;
			}
			@Override
			public void setDocumentChanged() {
				super.setDocumentChanged();
                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmUserPalette.class, "resave " + _lib.getKey());
			}
		}
	}
}
