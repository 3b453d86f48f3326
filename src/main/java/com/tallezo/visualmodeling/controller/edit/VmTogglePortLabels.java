package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.event.ActionEvent;

/**
 * Toggles the display of port labels in the target submodel.
 */
public class VmTogglePortLabels extends VmEditCommand {
	/**
     * A version number for this class so that it can be serialized.
     */
	private static final long serialVersionUID = 1L;

	public VmTogglePortLabels() {
		super("Edit.TogglePortLabels");
	}

	/**
	 * @return the command type
	 */
	public int getType() {
		return 1;
	}

	/**
	 * Reports true if port labels are shown in the target submodel.
	 * @return true if port labels are shown, false if not.
	 */
	public boolean isSelected() {
		boolean result = false;
		WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();

		if (view != null) {
			WmiMathDocumentModel model = (WmiMathDocumentModel)view.getModel();
			// The lock result is not checked here, but readUnlock always runs in the finally
			// block.
			WmiModelLock.readLock(model, true);
			try {
				VmSubmodel submodel = getSubmodel(view);
				if (submodel != null) {
					VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributesForRead();
					result = attrs.showPortLabels();
				}
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.readUnlock(model);
			}
		}

		return result;
	}

	/**
	 * Toggles the display of port labels in the target submodel of the
	 * active document.
	 * 
	 * @param evt
	 *            The event the triggered this action.
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	@Override
	public void doCommand(ActionEvent evt) throws WmiNoReadAccessException,
			WmiNoWriteAccessException {
		VmDocumentView view = VisualModelerFrameWindow.getActiveDocument();

		if (view != null) {
			VmSubmodel submodel = getSubmodel(view);
			if (submodel != null) {
				// The attributes are toggled and set back on the submodel, then dependent models
				// on its icon canvas are invalidated so the labels redraw.
				VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributes();
				attrs.setShowPortLabels(!attrs.showPortLabels());
				submodel.setAttributes(attrs);
				submodel.getIconCanvas().invalidateDependentModels();
				WmiMathDocumentModel model = (WmiMathDocumentModel)view.getModel();
				try {
					model.update(getResource(5));
				} catch (WmiNoUpdateAccessException e) {
					WmiErrorLog.log(e);
				}
			}
		}
	}

	/**
	 * The command is enabled only when there is a target submodel.
	 * 
	 * @param source
	 *            The command source.
	 * @return true is the command has a valid target to act on.
	 */
	public boolean isEnabled(WmiView source) {
		// Enabled state and target come from the same lookup, so the command is enabled only when
		// it has something to act on.
		return getSubmodel(source) != null;
	}

	/**
	 * Get the target for this command. In layer 1 the current active model
	 * provides the target. In layer 0 the target is found in the selection if an
	 * icon representing a loaded, non-library model is selected. Other layers
	 * have no target.
	 *
	 * @param source
	 * @return
	 */
	private VmSubmodel getSubmodel(WmiView source) {
	    VmSubmodel submodel = null;
	    WmiMathDocumentView view = source != null ? source.getDocumentView() : null;

		if(view instanceof VmDocumentView) {
	        VmDocumentView documentView = (VmDocumentView)view;
	        VmDocumentModel model = (VmDocumentModel)documentView.getModel();
	        // The read lock covers reading the active model, the layer and the selection, and is
	        // released in the finally block.
	        WmiModelLock.readLock(model, true);

	        try {
	            submodel = documentView.getActiveModel();
	            // A library active model leaves that model as the result without checking the
	            // layer.
	            if (!submodel.isLibrary()) {
	                switch (documentView.getActiveLayer()) {
	                // In layer 1 the active model itself is the target.
	                case 1:
	                    break;
	                case 0:
	                    submodel = null;
	                    // In layer 0 the target is the submodel named by a single selected icon,
	                    // or null if that submodel is a library.
	                    WmiSelection selection = view.getSelection();
	                    if (selection instanceof WmiDrawingSelection) {
	                        WmiDrawingSelection ds = (WmiDrawingSelection)selection;
	                        if (ds.getViewCount() == 1) {
	                            WmiView selected = (WmiView)ds.getFirstSelectedView();
	                            WmiModel selectedModel = selected.getModel();
	                            if (selectedModel instanceof VmIconModel) {
	                                VmIconModel iconModel = (VmIconModel)selectedModel;
	                                submodel = model.getSubmodel(iconModel.getModelName());
	                                if (submodel != null && submodel.isLibrary()) {
	                                    submodel = null; // flag disabled
	                                }
	                            }
	                        }
	                    }
	                    break;
	                // Any layer other than 0 or 1 has no target.
	                default:
	                    // In these layers we shouldn't be able to use the command.
	                    submodel = null;
	                    break;
	                }
	            }
	        } catch (WmiNoReadAccessException e) {
	            WmiErrorLog.log(e);
	        } finally {
	            WmiModelLock.readUnlock(model);
	        }
		}

		return submodel;
	}
}
