/*
 * Command that fits the active camera to a bounding sphere around the current selection and then
 * redraws the canvas. MsgSceneUtils supplies the sphere, and the active document's canvas info
 * supplies the camera. The command is enabled only when a visible canvas panel's active document
 * has a VmSelection holding at least one construct view or icon view.
 */
package com.tallezo.visualmodeling.controller.view;

import com.jme.bounding.BoundingSphere;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.visualmodeling.view.VmSelection;

import java.awt.event.ActionEvent;
import java.util.Iterator;

public class MsgFitSelected extends WmiCommand {

	private static final long serialVersionUID = -8416688734595439169L;
	private static final String COMMAND_NAME = "View.FitSelected3D";
	private static final String RESOURCE_PATH = "com.tallezo.visualmodeling.controller.view.resources.View"; 
	
	public MsgFitSelected(){
		super(COMMAND_NAME);
	}
	
	@Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException,
			WmiNoWriteAccessException {
		VmDocumentView view = VisualModelerFrameWindow.getActiveDocument();
		// A missing active document gives null canvas info, so the command then does nothing.
		MsgCanvasInfo canvasInfo = view == null ? null : view.getCanvasInfo();

		if (canvasInfo != null) {
			BoundingSphere refSphere = MsgSceneUtils.getSelectionFitBound();
			// When getSelectionFitBound returns null, the camera is not changed and the canvas is
			// not redrawn.
			if (refSphere != null) {
				canvasInfo.getActiveCamera().fitBoundingSphere(refSphere);
				// Redrawing after the fit makes the new camera position show on screen.
				VisualModelerFrameWindow.getCanvasPanel().updateCanvas();
			}
		}

	}

	@Override
	protected String getResourcePath() {
		return RESOURCE_PATH;
	}
	
	public boolean isEnabled(WmiView view){
		boolean isEnabled = false;
		MsgCanvasPanel cPanel = VisualModelerFrameWindow.getCanvasPanel();
		if(cPanel != null && cPanel.isVisible()){
			// Takes the document from the canvas panel, while doCommand takes it from
			// VisualModelerFrameWindow.getActiveDocument.
			VmDocumentView docView = cPanel.getActiveDocument();
			if(docView != null){
				WmiSelection selection = docView.getSelection();
				if(selection != null && selection instanceof VmSelection){
					Iterator<?> iter = ((VmSelection)selection).iterator();
					// Stops at the first construct or icon view and skips other view types. An
					// empty selection leaves the command disabled.
					while(iter.hasNext()){
						// The cast assumes every element of the selection is a WmiView.
						WmiView sItem = (WmiView)iter.next();
						if(sItem instanceof MsgConstructView){
							isEnabled = true;
							break;
						} else if(sItem instanceof VmIconView){
							isEnabled = true;
							break;
						}
					}	
				}
			}
		}
		return isEnabled;
	}
}
