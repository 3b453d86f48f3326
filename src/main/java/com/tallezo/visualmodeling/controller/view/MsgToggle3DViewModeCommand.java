package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasImplementor;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.controller.MsgPopupToolbarCommand;
import com.tallezo.visualmodeling.msg.controller.player.MsgPlayerCommand;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmDocumentView.ViewMode3D;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>MsgToggle3DViewModeCommand class.</p>
 *
 * The command that toggles the current 3D view mode between playback and
 * construct.
 *
 */

public class MsgToggle3DViewModeCommand extends MsgPlayerCommand.MsgPlayerSwitchingCommand {

	private static final long serialVersionUID = 7151600551566400830L;

	public static final String NAME = "View.Toggle3DMode";

	private static final String RESOURCES = "com.tallezo.visualmodeling.controller.view.resources.View";

	/**
	 * Shared by all instances of this command. It is created lazily and is not synchronized.
	 */
	private static List<ButtonInfo> buttonList = null;

	public static final String PLAYBACK_LABEL_KEY = "PLAYBACK_MODE_LABEL";

	public static final String CONSTRUCT_LABEL_KEY = "CONSTRUCT_MODE_LABEL";

	/**
	 * MsgToggle3DViewModeCommand default command name constructor.
	 */
	public MsgToggle3DViewModeCommand() {
		this(NAME);
	}

	/**
	 * MsgToggle3DViewModeCommand constructor.
	 * 
	 * @param name
	 *            The name of the command.
	 */
	public MsgToggle3DViewModeCommand(String name) {
		super(name);
	}

	/**
	 * Get the list of buttons for this switching command, creating it on
	 * first use.
	 * 
	 * @return The button list.
	 */
	protected List<ButtonInfo> getButtonList() {
		if (buttonList == null) {
			buttonList = new ArrayList<ButtonInfo>();
		}
		return buttonList;
	}

	/**
	 * Get the resource path for this command.
	 * 
	 * @return The path name as a string.
	 */
	public String getResourcePath() {
		return RESOURCES;
	}

	/**
	 * Method to execute the toggle 3D view mode command.
	 */
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException,
			WmiNoWriteAccessException {
		MsgCanvasPanel cPanelRef = VisualModelerFrameWindow.getCanvasPanel();
		if (cPanelRef != null) {
			VmDocumentView docViewRef = cPanelRef.getActiveDocument();
			if (docViewRef != null) {
				VmDocumentView.ViewMode3D viewMode = docViewRef.getViewMode();
				// Every mode other than PLAYBACK switches to PLAYBACK, so the toggle flips between
				// the two modes only.
				ViewMode3D newMode = viewMode == ViewMode3D.PLAYBACK ? ViewMode3D.CONSTRUCT
						: ViewMode3D.PLAYBACK;
				
				MsgCanvasInfo canvasInfo = cPanelRef.getCanvasInfo();
				MsgCanvasInfo newCanvasInfo = null;
				if (canvasInfo != null && canvasInfo.isViewChangeAnimation()) {
					MsgCamera activeCamera = canvasInfo.getActiveCamera();
					newCanvasInfo = docViewRef.getCanvasInfo(newMode);
					
					if (newCanvasInfo != null && activeCamera != null) {
						MsgCamera newActiveCamera = newCanvasInfo.getActiveCamera();
						if (newActiveCamera != null) {
							if (newActiveCamera.getCamera() != null) {
								MsgCanvasImplementor builderRef = cPanelRef.getBuilder();
								// The mode label is blanked while the camera animates, then set to
								// the new mode's text.
								builderRef.updateModeLabelString(" ");
								activeCamera.animateViewTransition(newActiveCamera);								
								if (newCanvasInfo.isConstruct())
									builderRef.updateModeLabelString(MsgCanvasPanel.getResourceForString(CONSTRUCT_LABEL_KEY));
								else
									builderRef.updateModeLabelString(MsgCanvasPanel.getResourceForString(PLAYBACK_LABEL_KEY));
							}
						} else {
							// The target camera does not exist yet, so the transition is queued on
							// the current camera rather than run now.
							activeCamera.setupPendingAnimatedViewTransition(newCanvasInfo, newCanvasInfo.getActiveCameraType());
						}
					}
				}
				
				// The mode switches even when there is no animation. In that case newCanvasInfo is
				// still null when it is passed to makeCurrentViewGrid.
				docViewRef.setViewMode(newMode);
				cPanelRef.getBuilder().makeCurrentViewGrid(newCanvasInfo, false, false);
				MsgPopupToolbarCommand.hideToolbar(); // hide pop-up construct toolbar if visible
			}
		}
	}

	/**
	 * Get the command's eligibility.
	 * 
	 * @param view
	 *            The current view of the document.
	 * @return A boolean indicating the eligibility of the command.
	 */
	public boolean isEnabled(WmiView view) {
		return true;
	}

	/**
	 * Get the current state of the view mode of the document viewed within the
	 * given view mode argument. If there is no current document, return the
	 * secondary mode.
	 * 
	 * @param view
	 *            The current view of the document.
	 * @return The state.
	 */
	protected State getState(WmiMathDocumentView view) {
		// The state is PRIMARY only for CONSTRUCT mode. With no document, or in any other mode, it
		// is SECONDARY.
		State state = State.SECONDARY;
		VmDocumentView docView = getVmDocView(view);
		if (docView != null) {
			ViewMode3D viewMode = docView.getViewMode();
			if (viewMode == ViewMode3D.CONSTRUCT) {
				state = State.PRIMARY;
			}
		}
		return state;
	}
}
