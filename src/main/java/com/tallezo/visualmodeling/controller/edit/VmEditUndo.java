/*
 * Undoes one step in a visual-modeling document. The command is enabled when the undo manager of
 * the view's document can undo. Invoking it reverts pending updates on a dirty document, undoes
 * one step, and for a VmDocumentModel fires edit notifications; with nothing to undo it beeps. A
 * menu listener rewrites the undo item's label and mnemonic each time the menu opens, based on the
 * active document.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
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

public class VmEditUndo extends VmEditCommand {

	private static final long serialVersionUID = 4512639968586579624L;

	/**
	 * Label templates are loaded once from resources; the active one holds a "%1" placeholder that
	 * is filled with the undo step's name.
	 */
	private String _activeUndoName;
	private String _inactiveUndoName;

	public VmEditUndo() {
		super("Edit.Undo");
		_activeUndoName = getResource("Edit.Undo.activemenuitem");
		_inactiveUndoName = getResource("Edit.Undo.inactivemenuitem");
	}

	public boolean isEnabled(WmiView e) {
		boolean canUndo = false;

		// A null view or model, or a model with no document, leaves the command disabled.
		if (e != null && e.getModel() != null) {
			WmiMathDocumentModel doc = (WmiMathDocumentModel) e.getModel().getDocument();

			if (doc != null) {
				canUndo = doc.getUndoManager().canUndo();
			}
		}

		return canUndo;
	}

	public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Object source = evt.getSource();

		if (source instanceof WmiView) {
			WmiMathDocumentModel docModel = (WmiMathDocumentModel) ((WmiView) source).getModel().getDocument();

			WmiUndoManager undoMgr = docModel.getUndoManager();

			if (undoMgr.canUndo()) {
				if (docModel.isDirty()) {
					// Pending updates are reverted before undoing, so the undo manager works on
					// the document's committed state rather than on unapplied changes.
					docModel.revertPendingUpdates();
				}
				undoMgr.undo();
				// Notifications fire only after the undo and only for VmDocumentModel documents;
				// other document models get none.
				if (docModel instanceof VmDocumentModel) {
					((VmDocumentModel) docModel).fireEditNotifications();
				}
			} else
				Toolkit.getDefaultToolkit().beep();
		}
	}

	public void addMenuListeners(JMenu menu, JMenuItem undoMenuItem) {
		super.addMenuListeners(menu, undoMenuItem);

		menu.addMenuListener(new WmiEditUndoListener(undoMenuItem));
	}

	private class WmiEditUndoListener implements MenuListener {

		private JMenuItem undoMenuItem;

		private WmiEditUndoListener(JMenuItem undoMenuItem) {
			this.undoMenuItem = undoMenuItem;
		}

		public void menuCanceled(MenuEvent event) {
		}

		public void menuDeselected(MenuEvent event) {
		}

		/**
		 * The label is recomputed on every menu open, from the active document view rather than
		 * from any particular view.
		 */
		public void menuSelected(MenuEvent event) {
			WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();

			WmiMathDocumentModel docModel = null;
			if (docView != null) {
				docModel = (WmiMathDocumentModel) docView.getModel();
			}

			String name = _inactiveUndoName;

			if (docModel != null) {
				WmiUndoManager undoMgr = docModel.getUndoManager();

				if (undoMgr.canUndo()) {
					String undoName = undoMgr.getUndoName();

					if (undoName != null) {
						// The active template is used only when the manager can undo and reports a
						// non-null name; otherwise the inactive label stays.
						name = _activeUndoName.replaceFirst("%1", undoName);
					}
				}
			}
			// A tilde marks the mnemonic letter, and its index is taken before the tilde is
			// removed so that it points at the character that followed it. For example, "~Undo"
			// gives the text "Undo" and the mnemonic 'U'. Every tilde is stripped, but a mnemonic
			// is set only on non-Mac platforms.
			int mnemonicIndex = name.indexOf("~");
			if (mnemonicIndex >= 0) {
				name = name.replace("~", "");
				if (!RuntimePlatform.isMac()) {
					char mnemonic = name.charAt(mnemonicIndex);
					undoMenuItem.setMnemonic(mnemonic);
				}
			}
			undoMenuItem.setText(name);
		}
	}

}
