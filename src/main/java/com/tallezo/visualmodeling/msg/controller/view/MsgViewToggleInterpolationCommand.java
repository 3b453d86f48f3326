/*
 * Toggles whether the playback animation controller interpolates. Invoking it flips the flag on
 * the PLAYBACK canvas info of the canvas panel's active document; isSelected reports the same flag
 * for the active math document view, and isEnabled allows the command only while that document is
 * in PLAYBACK mode.
 */
package com.tallezo.visualmodeling.msg.controller.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.controller.player.MsgAnimationController;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmDocumentView.ViewMode3D;

import java.awt.event.ActionEvent;

/**
 * The purpose of this command is to toggle the animation context's interpolation state.
 */
public class MsgViewToggleInterpolationCommand extends MsgViewCommand {

	// serial version UID
	private static final long serialVersionUID = 7913254057340396420L;
	
	/** The command name */
	public static final String NAME = "View.ToggleInterpolation";
	
	/**
	 * Generates an instance of this command.
	 */
	public MsgViewToggleInterpolationCommand() {
		this(MsgViewToggleInterpolationCommand.NAME);
	}

	/**
	 * Generates an instance of this command.
	 */
	public MsgViewToggleInterpolationCommand(String name) {
		super(name);
	}

	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
		VmDocumentView activeView = (canvasPanel == null ? null : canvasPanel.getActiveDocument());
		
		if (activeView != null) {
			// The PLAYBACK canvas info is used whatever the current view mode; isEnabled is what
			// confines the command to playback.
			MsgAnimationController controller = (activeView.getCanvasInfo(ViewMode3D.PLAYBACK)).getAnimationController();
			// Reading the flag and writing its inverse back means repeated invocations alternate
			// true, false, true.
			controller.setInterpolating(!controller.isInterpolating());
		}
	}


	public int getType() {
		// toggle command type
		return 1;
	}


	/**
	 * Looks up the document through WmiMathDocumentView rather than through the canvas panel that
	 * doCommand and isEnabled use.
	 */
	public boolean isSelected() {
		return isSelected(WmiMathDocumentView.getActiveDocumentView());
	}

	public boolean isSelected(WmiMathDocumentView docView) {
		// Any view that is not a VmDocumentView, including null, yields false.
		VmDocumentView refinedDocView = (VmDocumentView)(docView instanceof VmDocumentView ? docView : null);
		boolean isInterpolating = false;
		if (refinedDocView != null) {
			isInterpolating = (refinedDocView.getCanvasInfo(ViewMode3D.PLAYBACK)).getAnimationController().isInterpolating();
		}
		return (isInterpolating);
	}

	public boolean isEnabled(WmiView view) {
		MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
		VmDocumentView activeView = (canvasPanel == null ? null : canvasPanel.getActiveDocument());
		boolean result = false;
		// With no canvas panel or no active document the command stays disabled.
		if (activeView != null) {
			ViewMode3D mode = activeView.getViewMode();
			result = (mode == ViewMode3D.PLAYBACK);
		}
		return result;
	}
}
