/*
 * Opens a dialog for creating an attachment from a template for the document behind the view that
 * fired the command. getDocument turns a view into its VmDocumentModel, and uses the active
 * document instead when the view belongs to an inspector. isEnabled and doCommand both go through
 * getDocument, so the command is enabled exactly when doCommand has a document to open the dialog
 * for.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorDocumentModel;
import com.tallezo.visualmodeling.controller.view.docfolder.VmCreateAttachmentFromTemplateDialog;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.event.ActionEvent;

/**
 * A document folder command that opens a dialog for creating a new attachment
 * from a template for the current document view's document.
 */
public class VmViewDocFolder extends VmViewCommand {

	private static final long serialVersionUID = 932861206646205705L;

	public VmViewDocFolder() {
		super("View.VmDocFolder"); //$NON-NLS-1$
	}

	public boolean isEnabled(WmiView view) {
		return getDocument(view) != null;
	}

	/**
	 * Does nothing unless the event source is a WmiView whose document resolves to a
	 * VmDocumentModel.
	 */
	public void doCommand(ActionEvent arg)
			throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Object sourceView = arg.getSource();
		if (sourceView instanceof WmiView) {
			VmDocumentModel rootDocument = getDocument((WmiView) sourceView);
			if (rootDocument != null) {
				VmDialog dialog = null;
				// The dialog gets the main frame window instance along with the document and is
				// shown as soon as it is built.
				VmCreateAttachmentFromTemplateDialog attachmentDialog =
						new VmCreateAttachmentFromTemplateDialog(rootDocument, VisualModelerFrameWindow.getInstance());
				attachmentDialog.setVisible(true);
			}
		}
	}

	public VmDocumentModel getDocument(WmiView view) {
		WmiMathDocumentModel documentModel = null;
		if (view != null) {
			documentModel = (WmiMathDocumentModel) view.getDocumentView().getModel();
			// inspector documents defer to the active document
			if (documentModel instanceof VmInspectorDocumentModel) {
				documentModel =
						(WmiMathDocumentModel) ((WmiMathDocumentView) VisualModelerFrameWindow.getActiveDocument()).getModel();
			}
		}
		// A null view or any other model type gives null, which also disables the command.
		return( documentModel instanceof VmDocumentModel ? (VmDocumentModel) documentModel : null );
	}
}
