package com.tallezo.visualmodeling.controller.palettes;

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
 * Compares two different parameter sets to determine the parameters that are common to both,
 * and the ones that are unique to either one.
 * 
 *
 */
public class VmCompareParameterSets extends VmUseParameterSet 
{

	/**
	 * Constructs an object to compare two selected parameter sets. 
	 * @param aDockPanel The dock panel containing all palettes.
	 */
	public VmCompareParameterSets(VmDockPanel aDockPanel)
	{
		super(aDockPanel);
	}
	
	
	/**
	 * Generates a message dialog containing the parameter differences.
	 * @param e Object describing the event that invoked the actioPerformed routine.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Perform null checks
		VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
		VmDocumentView document = VisualModelerFrameWindow.getActiveDocument();

		if(frame != null)
		{
			if(document != null)
			{
				// Unlike the compare-to-current action, no read lock is taken here before reading
				// the sets.
				VmDocumentModel docModel = (VmDocumentModel)document.getModel();


                List buttons = VmParameterSetsPalette.getSelectedButtons();
                // Exactly two selected sets are required; any other count silently does nothing.
                if (buttons.size() == 2) {
                    // Create a list of parameters from the first selected parameter set
                    VmAttachment firstSet = ((VmParameterSetButton)buttons.get(0)).getParameterSet();
                    // Sets are compared in selection order, which decides which set appears first
                    // in the dialog.
                    List firstList = readParameters(docModel, firstSet);

                    // Create a list of parameters from the second selected parameter set
                    VmAttachment secondSet = ((VmParameterSetButton)buttons.get(1)).getParameterSet();
                    List secondList = readParameters(docModel, secondSet);

                    VmCompareParameterSetsDialog dialog = new VmCompareParameterSetsDialog(frame, 
                                                                                        docModel, 
                                                                                        false,
                                                                                        firstSet.getShortName(),
                                                                                        firstList,
                                                                                        secondSet.getShortName(),
                                                                                        secondList);
                    dialog.setVisible(true);
                }

			}
		}
	}	
}
