/*
 * Compares the one parameter set selected in the parameter sets palette with the document's
 * current parameters in a dialog. It reuses readParameters and _resources from its parent class.
 * The document model is read-locked while both parameter lists are read and the dialog is shown,
 * and the lock is released in finally. Nothing happens without a frame, an active document and
 * exactly one selected set.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmCompareParameterSetsDialog;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetButton;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetsPalette;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Compare the selected parameter set to the current parameter set. 
 *
 */
public class VmCompareParameterSetToCurrent extends VmUseParameterSet
{
	/**
	 * Constructs a VmCompareParameterSetToCurrent action listener for the specified dock panel.
	 * @param aDockPanel A reference to the dock panel containing all palettes
	 */
	public VmCompareParameterSetToCurrent(VmDockPanel aDockPanel)
	{
		super(aDockPanel);
	}
	
	/**
	 * Handles the invocation of this action.
	 * @param e The ActionEvent used to initiate the invocation.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
		VmDocumentView document = VisualModelerFrameWindow.getActiveDocument();

		if(frame != null)
		{
			if(document != null)
			{
				VmDocumentModel docModel = (VmDocumentModel)document.getModel();
				// Paired with readUnlock in finally, so the lock is released even when reading the
				// parameters throws.
				WmiModelLock.readLock(docModel, true);
				
				try 
				{
					List buttons = VmParameterSetsPalette.getSelectedButtons();
					// No selection or several selections do nothing; this comparison needs exactly
					// one set to hold against the current values.
					if (buttons.size() == 1) {
					    VmAttachment selectedAttachment = ((VmParameterSetButton)buttons.get(0)).getParameterSet();
	                    List selectedParamList = readParameters(docModel, selectedAttachment);
	                    
	                    List currentParamList = docModel.getParameters(true);
	
	                    // The selected set is the first side, labelled by its short name, and the
	                    // current parameters the second, titled from resources; the two-set
	                    // comparison passes false where this passes true.
	                    VmCompareParameterSetsDialog dialog = new VmCompareParameterSetsDialog(frame, 
	                                                                                    docModel, 
	                                                                                    true,
	                                                                                    selectedAttachment.getShortName(),
	                                                                                    selectedParamList,
	                                                                                    _resources.getStringForKey("CURRENT_PARAMSET_TITLE"),
	                                                                                    currentParamList);
	                    // The dialog is made visible while the read lock is still held.
	                    dialog.setVisible(true);
					}
                } 
				catch (WmiNoReadAccessException ex) 
				{
                    // Lost read access is only logged, and no dialog appears.
                    WmiErrorLog.log(ex);
                }
				finally
				{
					WmiModelLock.readUnlock(docModel);
				}				
			}
		}

	}
}
