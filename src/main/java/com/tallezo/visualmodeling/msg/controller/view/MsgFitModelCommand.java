package com.tallezo.visualmodeling.msg.controller.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 * The purpose of this command is to adjust the canvas' Camera so as to cause
 * the scene to fit entirely within the bounds of the Camera's viewport.
 */
public class MsgFitModelCommand extends MsgViewCommand {

	// serial version UID
	private static final long serialVersionUID = -297913345391277782L;

	/** The command name */
	public static final String NAME = "View.FitModel";
	
	/**
	 * Generates an instance of this command.
	 */
	public MsgFitModelCommand() {
		this(MsgFitModelCommand.NAME);
	}

	/**
	 * Generates an instance of this command.
	 */
	public MsgFitModelCommand(String name) {
		super(name);
	}

	/**
	 * Runs only against the active document; when no document is open or it has no canvas, the
	 * command does nothing.
	 */
	public void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		VmDocumentView docView = VisualModelerFrameWindow.getActiveDocument();
		MsgCanvasInfo canvasInfo = (docView == null ? null : docView.getCanvasInfo());
		
		// Fit the model to the viewport only if there's a canvas present.
		if (canvasInfo != null) {
			MsgCamera camera = canvasInfo.getActiveCamera();
			// The camera is assumed non-null whenever a canvas exists; the panel is redrawn
			// afterwards so the new framing shows at once.
			camera.fitModel();
			VisualModelerFrameWindow.getCanvasPanel().updateCanvas();
		}
	}

	/**
	 * Never shown as checked, since fitting is a one-shot action rather than a state.
	 */
	public boolean isSelected() {
		return false;
	}

}
