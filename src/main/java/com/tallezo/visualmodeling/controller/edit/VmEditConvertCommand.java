package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.components.projectmanager.VmSubsystemPalette;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsTest;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.event.ActionEvent;

public abstract class VmEditConvertCommand extends VmEditCommand
{

	private static final long serialVersionUID = 6263338103152632261L;

	protected VmEditConvertCommand(String actionCommand)
	{
		super(actionCommand);
	}
	
	
	/**
	 * Conversion runs only when the event source is a view. The selected icon is captured before
	 * updateSubmodel, because that call can change the selection or the active model.
	 */
	public void doCommand(ActionEvent action) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		Object source = action.getSource();
		
		if (source instanceof WmiView) {
			WmiView view = (WmiView)source;
			
			// this is only useful if the user is working with an icon view
			VmIconModel selectedIconModel = this.getSelectedIcon(view.getDocumentView());
			
			VmSubmodel sourceModel = this.getSubmodel(view);
			if (sourceModel != null) {
				// method will return null if conversion is not successful
				VmSubmodel resultModel = this.updateSubmodel(sourceModel);
				
				if (resultModel != null) {
					// set the attribute value
					resultModel.addAttribute("shared", !this.sharedState());
					
					if (selectedIconModel != null) {
						// The selected icon is pointed at the result, which can be a different
						// submodel such as a clone.
						selectedIconModel.setModelName(resultModel.getModelName());
					}
					
					VmNavigationToolbar navigationToolbar = VisualModelerFrameWindow.getNavigationToolbar();
					if (navigationToolbar != null) {
						navigationToolbar.updateMutableContextFlag();
					}
					
					VmDocumentModel documentModel = (VmDocumentModel)resultModel.getDocument();
					try {
						// A failed update is logged and the rest still runs, so diagnostics and
						// the palette reload still happen.
						documentModel.update(this.getResource(5));
					}
					catch (WmiNoUpdateAccessException e) {
						WmiErrorLog.log(e);
					}
					
					// check the diagnostics
					VmDiagnosticsTest.runDiagnostics(documentModel);
	
					// reinitialize the project manager palette (forced), first with no document
					// and then with the document again, so everything is reloaded.
					VmSubsystemPalette palette = VmSubsystemPalette.getInstance();
					if (palette != null) {
						// The palette is reinitialised twice, first with null and then with the
						// document, so everything is reloaded and not just refreshed.
						palette.forcedReinit(null);
						palette.forcedReinit(resultModel.getDocument());
					}
				}
			}
		}
	}
	
	/**
	 * Enabled only for a submodel that is not a library element and whose shared flag equals
	 * sharedState(). If the attribute set is not a VmSubmodelAttributeSet, the command stays
	 * disabled.
	 */
	public boolean isEnabled(WmiView view)
	{
		boolean enabled = false;
		
		VmSubmodel submodel = this.getSubmodel(view);
		if (submodel != null) {
			WmiMathDocumentModel documentModel = submodel.getDocument();
			
			if (documentModel != null) {
				// The submodel attributes are read under the document read lock. The lock is
				// always released in finally.
				WmiModelLock.readLock(documentModel, true);
				try {
					// enabled for non-library submodels whose shared state matches the armed state
					WmiAttributeSet attributeSet = submodel.getAttributesForRead();
					if (attributeSet instanceof VmSubmodel.VmSubmodelAttributeSet) {
						boolean isShared = ((VmSubmodel.VmSubmodelAttributeSet)attributeSet).isShared();
						
						enabled = !((VmSubmodel.VmSubmodelAttributeSet)attributeSet).isLibrary() &&
								  (isShared == this.sharedState());
					}
				}
				catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				}
				finally {
					WmiModelLock.readUnlock(documentModel);
				}
			}
		}
		
		return enabled;
	}

	
	/**
	 * Get the submodel for this command
	 *
	 *  
	 * @param view
	 *            The view to operate on (used to find the selected icon, which identifies
	 *            the submodel being converted)
	 * @return The VmSubmodel
	 */
	protected VmSubmodel getSubmodel(WmiView view)
	{
		// With a single selected icon, that icon's submodel is used. Otherwise the active submodel
		// is used, except for "Main", which gives null.
		VmSubmodel submodel = null;
		if (view != null) {
			WmiMathDocumentView documentView = view.getDocumentView();
			if (documentView instanceof VmDocumentView) {
				
				VmDocumentModel documentModel = (VmDocumentModel)documentView.getModel();
				if (documentModel != null) {
					WmiModelLock.readLock(documentModel, true);
					try {
						VmIconModel iconModel = getSelectedIcon(documentView);
						if (iconModel != null) {
							submodel = documentModel.getSubmodel(iconModel.getModelName());
						}
						else {
							submodel = ((VmDocumentView)documentView).getActiveModel();
							// This assumes the document view always has an active model, since a
							// null return would fail here.
							if ("Main".equals(submodel.getModelName())) {
								// not allowed to operate on the root model
								submodel = null;
							}
						}
					}
					catch (WmiNoReadAccessException e) {
						WmiErrorLog.log(e);
					}
					finally {
						WmiModelLock.readUnlock(documentModel);
					}
				}
			}
		}
		
		return submodel;
	}
	
	
	/**
	 * Get the selected icon, if it is a single selection. This method returns null if
	 * no icon is selected, or more than one object is selected.
	 * 
	 * 
	 * @param documentView
	 * 				The current document view
	 * 
	 * @return The VmIconModel if it is a valid single selection, null otherwise
	 */
	protected VmIconModel getSelectedIcon(WmiMathDocumentView documentView)
	{
		VmIconModel model = null;
		
		WmiSelection selection = documentView.getSelection();
		if (selection instanceof WmiDrawingSelection) {
			WmiDrawingSelection drawingSelection = (WmiDrawingSelection)selection;
			// this command is only valid with one selected item
			if (drawingSelection.getViewCount() == 1) {
				WmiView selectedView = drawingSelection.getFirstSelectedView();
				if (selectedView instanceof VmIconView) {
					// An icon view is assumed to always hold a VmIconModel.
					model = (VmIconModel)selectedView.getModel();
				}
			}
		}
		
		return model;
	}
	

	
	/**
	 * Get the state to search for in the submodel's shared attribute
	 * 
	 * @return Return true if the command is only enabled for shared components
	 * (which is useful for the "change from shared" operation) or vice versa.
	 */
	protected abstract boolean sharedState();
	
	
	/**
	 * Carry out the actual conversion operation
	 * 
	 * @param sourceModel The VmSubmodel to operate on
	 * 
	 * @return The resulting VmSubmodel. Depending on the exact operation this may be
	 *         the original, or another submodel. Return null if the operation is not valid
	 *         or was not successful.
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	protected abstract VmSubmodel updateSubmodel(VmSubmodel sourceModel) throws WmiNoReadAccessException, WmiNoWriteAccessException;

}
