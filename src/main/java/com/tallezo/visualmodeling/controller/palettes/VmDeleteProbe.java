package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmProbeButton;
import com.tallezo.visualmodeling.components.projectmanager.VmProbeInspector;
import com.tallezo.visualmodeling.components.projectmanager.VmProbesPalette;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Removes probe icons from the document that are highlighted within the browser.
 * 
 *
 */
public class VmDeleteProbe extends VmPaletteActionListener
{
	/**
	 * Constructs a VmDeleteProbe action for the specified Dock Panel.
	 * @param aDockPanel The dock panel.
	 */
	public VmDeleteProbe(VmDockPanel aDockPanel)
	{
		super(aDockPanel);
	}
	
	/**
	 * Action routine invoked when actionPerformed is requested.
	 * @param e Object describing the event that invoked the actioPerformed routine.
	 */
	public void actionPerformed(ActionEvent e)
	{

		// With an empty selection docModel stays null and nothing is deleted.
		List buttons = VmProbesPalette.getSelectedButtons();
		List probeList = new ArrayList();
		
		VmProbeButton button;
		VmProbeModel probe;
		VmDocumentModel docModel = null;		
		for(Iterator it = buttons.iterator(); it.hasNext(); )
		{
			button = (VmProbeButton)it.next();
			probe = button.getProbe();
			probeList.add( probe );
			// The document of the last probe is used for all; all selected probes are assumed to
			// share one document.
			docModel = (VmDocumentModel)probe.getDocument();
		}
		if ( docModel != null)
		{
			// Deletion goes through the inspector's own listener so both paths act the same.
			VmProbeInspector.VmDeleteButtonListener deleteListener = new VmProbeInspector.VmDeleteButtonListener( docModel );
			deleteListener.deleteProbes( probeList );
		}        
	}

}
