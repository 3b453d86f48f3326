/*
 * Opens a non-modal model browser for the simulation document behind the selected embedded
 * component. doCommand proceeds only when a component is selected and its model is a
 * MapleSimECModel. It then takes the simulation document view from the component's view. Each
 * document view gets one dialog, kept in a map and shown again on later invocations. When no
 * document view exists, it beeps and prints to standard error. The command always reports itself
 * enabled.
 */
package com.tallezo.visualmodeling.controller.embeddedcomponents;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.model.embeddedcomponents.MapleSimECModel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.embeddedcomponents.MapleSimECView;
import com.tallezo.worksheet.application.WmiWorksheet;
import com.tallezo.worksheet.components.WmiWorksheetWindow;
import com.tallezo.worksheet.controller.edit.WmiWorksheetEditCommand;
import com.tallezo.worksheet.controller.edit.WmiWorksheetEditComponentProperties;
import com.tallezo.worksheet.view.embeddedcomponents.WmiEmbeddedComponentView;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class MapleSimECModelBrowserCommand extends WmiWorksheetEditCommand {
	
	/**
	 * Entries are never removed here, so each dialog is kept for the life of this command and
	 * re-shown rather than rebuilt.
	 */
	private Map<VmDocumentView, ModelBrowserDialog> dialogMap = new HashMap<VmDocumentView, ModelBrowserDialog>();
	
	/**
	 * Construct this command.
	 */
	public MapleSimECModelBrowserCommand() {
		super("ModelBrowser");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallezo.worksheet.controller.edit.WmiWorksheetEditCommand#doCommand
	 * (java.awt.event.ActionEvent)
	 */
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Each check below ends the command quietly when its item is missing, except for the
		// missing document view.
		WmiMathDocumentView doc = this.getDocumentView(e);
		if (doc != null) {
			WmiEmbeddedComponentView embeddedComponentView = WmiWorksheetEditComponentProperties.getSelectedComponent(doc);
			if (embeddedComponentView != null) {
				if (embeddedComponentView.getModel() instanceof MapleSimECModel) {
					// The cast relies on a component with a MapleSimECModel being displayed by a
					// MapleSimECView.
					MapleSimECView mapleSimECView = (MapleSimECView) embeddedComponentView;
					VmDocumentView vdv = mapleSimECView.getSimulationDocumentView();
					if (vdv != null) {
						ModelBrowserDialog mbd = dialogMap.get(vdv);
						if (mbd == null) {
							// When no worksheet window is found for the view, the owner frame
							// stays null and the dialog is still created without an owner.
							WmiWorksheetWindow ww = WmiWorksheet.getInstance().getWorksheetManager().getWindowForView(doc);
							JFrame ownerFrame = null;
							if (ww != null) {
								ownerFrame = ww.getFrameWindow();
							}
							mbd = new ModelBrowserDialog(ownerFrame, false);
							// Setting the document view also lays out the dialog, which fills in
							// its tree contents.
							mbd.setSimulationDocumentView(vdv);
							dialogMap.put(vdv, mbd);
						}
						if (mbd != null) {
							mbd.setVisible(true);
						}

					} else {

						// TODO: move this to a proper localized string
						Toolkit.getDefaultToolkit().beep();
						System.err.println("Could not get Simulation Document!");
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallezo.worksheet.controller.edit.WmiWorksheetEditCommand#getResourcePath
	 * ()
	 */
	protected String getResourcePath() {
		return "com.tallezo.visualmodeling.controller.embeddedcomponents.resources.VmComponents";
	}

	/**
	 * Modification of standard behaviour to always be enabled so that the
	 * command is clickable and not "ghosted" in the UI.
	 */
	@Override
	public boolean isEnabled(WmiView view) {
		// Because it is always enabled, the command can be clicked with nothing suitable selected,
		// and doCommand then does nothing.
		return true;
	}
	
}
