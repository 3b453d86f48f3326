package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.controller.view.docfolder.VmDocFolderDialog;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.event.ActionEvent;
import java.io.IOException;

/**
 * This command steps into the component represented by the selected 2D component
 * view.  If multiple components or no components are selected then action has no effect.
 */
public class VmViewOpenComponent extends VmViewCommand {

	private static final long serialVersionUID = -7114438064751529140L;

	public VmViewOpenComponent() {
		super("View.Component"); //$NON-NLS-1$
	}
	
	/**
	 * Enabled only when exactly one icon view is selected in the view's document.
	 */
	public boolean isEnabled(WmiView view) {
		WmiMathDocumentView sourceView = null;
		if (view != null) {
			sourceView = view.getDocumentView();
		}
		VmIconView selectedIcon = getSelectedIcon(sourceView);
		return selectedIcon != null;
	}
	
	/**
	 * Steps into the selected component through the navigation toolbar, and has no effect without
	 * a single selected icon.
	 */
	public void doCommand(ActionEvent arg) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Object sourceView = arg.getSource();
		if (sourceView instanceof WmiView) {
			WmiMathDocumentView view = ((WmiView)sourceView).getDocumentView();
			if (view != null) {
				VmIconView selectedIcon = getSelectedIcon(view);
        if (selectedIcon != null) {
					VmIconModel iconModel = (VmIconModel)selectedIcon.getModel();
					// remove any selections in the document view as we navigate into the component
					view.setSelection(null);
					String componentName = iconModel.getComponentName();
					VmNavigationToolbar toolbar = VisualModelerFrameWindow.getNavigationToolbar();
					if ( toolbar != null ) {
						// With no navigation toolbar the selection is still cleared, but no
						// navigation happens.
						toolbar.stepInto(componentName);
					}
				}
			}
		}
	}
	
	/**
	 * Opens the custom attachment associated with the given icon model, if there is one.
	 * @param iconModel IconModel of the icon describing the model we are trying to open
	 * @param rootDocument Parent document for iconModel.
	 * @return true if an attachment was opened
	 * @throws WmiNoReadAccessException 
	 */
	public static boolean openAttachment(VmIconModel iconModel, VmDocumentModel rootDocument) throws WmiNoReadAccessException {
		// see if it is a custom attachment
		VmAttachment attachment = rootDocument.getAttachment("Custom:"+iconModel.getModelName()); //$NON-NLS-1$
		// Custom attachments are looked up by the prefix "Custom:" followed by the icon's model
		// name.
		if (attachment != null) {
			try {
				// custom attachment so open the appropriate editor for it
				VmDocFolderDialog.openAttachment(rootDocument, attachment);
				return true;
			}
			catch (final IOException ex) {
				// An IOException is logged rather than thrown, and the method then returns false.
				WmiErrorLog.log(ex);
			}
		}
		return false; // no attachment was opened
	}
	
	/**
	 * Returns null for a null view, a non-drawing selection, a selection of zero or several views,
	 * or a single selected view that is not an icon.
	 */
	public static VmIconView getSelectedIcon(WmiMathDocumentView view) {
		VmIconView iconView = null;
		if (view != null) {
			// first check that a single model is selected in the document
			WmiSelection selection = view.getSelection();
			if (selection instanceof WmiDrawingSelection) {
				WmiDrawingSelection drawingSelection = (WmiDrawingSelection)selection;
				if (drawingSelection.getViewCount() == 1) {
					// check that the selection is for an icon view
					G2DView obj = drawingSelection.getFirstSelectedView();
					if (obj instanceof VmIconView) {
						iconView = (VmIconView)obj;
					}
				}
			}
		}
		return iconView;
	}
}
