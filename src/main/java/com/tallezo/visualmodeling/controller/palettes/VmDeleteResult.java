package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultButton;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultInspector;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultsPalette;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmResultModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Removes result icons from the document that are highlighted within the browser.
 * 
 *
 */
public class VmDeleteResult extends VmPaletteActionListener
{
	/**
	 * Constructs a VmDeleteResult action for the specified Dock Panel.
	 * @param aDockPanel The dock panel.
	 */
	public VmDeleteResult(VmDockPanel aDockPanel)
	{
		super(aDockPanel);
	}
	
	/**
	 * Action routine invoked when actionPerformed is requested.
	 * @param e Object describing the event that invoked the actioPerformed routine.
	 */
	public void actionPerformed(ActionEvent e)
	{

		// An empty selection leaves docModel null, so nothing is deleted.
		List buttons = VmStoredResultsPalette.getSelectedButtons();
		VmStoredResultButton button;
		VmResultModel resultModel;
		List resultList = new ArrayList();
		VmDocumentModel docModel = null;		

		for(Iterator it = buttons.iterator(); it.hasNext(); )
		{
			button = (VmStoredResultButton)it.next();
			resultModel = button.getResult();
			resultList.add( resultModel );
			// The last result's model is used for every result, assuming all belong to the same
			// document.
			docModel = resultModel.getModel() ;
		}
		if ( docModel != null )
		{
			// Reuses the inspector's delete logic so palette and inspector deletions behave the
			// same.
			VmStoredResultInspector.VmDeleteButtonListener deleteListener = new VmStoredResultInspector.VmDeleteButtonListener( docModel );
			deleteListener.deleteResults( resultList );
		}

	}

}
