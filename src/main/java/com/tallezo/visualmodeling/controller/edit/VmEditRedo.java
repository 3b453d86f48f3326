/*
 * Redo command. Both enabling and running it ask the undo manager of the view's document, and a
 * redo on a visual modeling document also fires that document's edit notifications. A menu
 * listener relabels the item each time the menu opens, using the name of the pending redo and a
 * tilde-marked mnemonic.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Controller for the Redo menu option.
 * 
 *
 */
public class VmEditRedo extends VmEditCommand {

	private static final long serialVersionUID = 6047049778567161057L;
	/**
	 * Label templates are read from resources once, at construction. The active one has a %1 slot
	 * that receives the redo name.
	 */
	private String _activeRedoName, _inactiveRedoName;

	/**
	 * Constructor.
	 */
	public VmEditRedo() {
		super("Edit.Redo");
        _activeRedoName = getResource("Edit.Redo.activemenuitem");
        _inactiveRedoName = getResource("Edit.Redo.inactivemenuitem");
	}

    public boolean isEnabled(WmiView view) {
        boolean enable = false;
        if (view != null) {
            WmiModel model = view.getModel();
            if (model != null) {
                enable = model.getDocument().getUndoManager().canRedo();
            }
        }
        return enable;
    }
    
	/**
	 * Invoked when the action occurs. This method will invoke Redo on the Undo
	 * Manager.
	 */
	public void doCommand(ActionEvent e)
			throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Object source = e.getSource();
		if (source instanceof WmiView) {
			WmiView view = (WmiView) source;
			WmiMathDocumentModel document = view.getModel().getDocument();
			WmiUndoManager undoManager = document.getUndoManager();
			// canRedo is checked again when the command runs. If there is nothing to redo, the
			// system beep sounds and the document is left unchanged.
			if (undoManager.canRedo()) {
				undoManager.redo();
				// Only VmDocumentModel has fireEditNotifications; other documents just redo.
				if (document instanceof VmDocumentModel) {
					VmDocumentModel vmDoc = (VmDocumentModel)document;
					vmDoc.fireEditNotifications();
				}
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	public void addMenuListeners(JMenu menu, JMenuItem item) {
		super.addMenuListeners(menu, item);
		// The relabelling listener is added after the inherited listeners.
		menu.addMenuListener(new WmiEditRedoListener(item));
	}
	
	private class WmiEditRedoListener implements MenuListener {
		JMenuItem item;
		
		private WmiEditRedoListener(JMenuItem item) {
			this.item = item;
		}
		 
		@Override
		public void menuCanceled(MenuEvent e) {
	        
		}

		@Override
		public void menuDeselected(MenuEvent e) {

		}

		@Override
		public void menuSelected(MenuEvent e) {		
			  WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();
		       // If there is no active document view, the inactive label is kept.
		       WmiMathDocumentModel docModel = docView != null ? (WmiMathDocumentModel) docView.getModel() : null;
		       String redoName = _inactiveRedoName;
		       
		       if (docModel != null) {
		           redoName = docModel.getUndoManager().getRedoName();
		           if (redoName != null) {
		               // The first %1 is replaced by the redo name. For example, a redo name of
		               // "Move" with a template of "~Redo %1" gives "~Redo Move".
		               redoName = _activeRedoName.replaceFirst("%1", redoName);
		           } else {
		               redoName = _inactiveRedoName;
		           }
		       }
		       
		       // Every tilde is removed, and the character that followed the first one, now at the
		       // same index, becomes the mnemonic. So "~Redo Move" shows "Redo Move" with mnemonic
		       // R. On Mac the text is still stripped, but no mnemonic is set.
		       int ind = redoName.indexOf("~");
		       if (ind >= 0) {
		       	redoName = redoName.replace("~", "");
		           if( !RuntimePlatform.isMac()) {
		           	char mnemonic = redoName.charAt(ind);
		           	item.setMnemonic(mnemonic);
		           } 
		       }
		        
			item.setText(redoName);
			
		}

	}
}
