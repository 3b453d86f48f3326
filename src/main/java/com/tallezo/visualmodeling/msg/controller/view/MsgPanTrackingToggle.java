/*
 * Binds the shared toggle logic of MsgViewToggle to the canvas pan-track flag under the command
 * name View.Pan; the base class reads this flag, writes its inverse, then refreshes scene
 * visibility.
 */
package com.tallezo.visualmodeling.msg.controller.view;

import com.tallezo.visualmodeling.view.MsgCanvasInfo;

public class MsgPanTrackingToggle extends MsgViewToggle {

	private static final long serialVersionUID = 3736061882090970084L;
	// The name of this command
	public static final String COMMAND_NAME = "View.Pan";
	
	public MsgPanTrackingToggle() {
		this(MsgPanTrackingToggle.COMMAND_NAME);
	}

	/**
	 * Protected, so subclasses can reuse the pan-track getter and setter under another command
	 * name.
	 */
	protected MsgPanTrackingToggle(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.controller.view.MsgViewToggle#getState(com.tallezo.visualmodeling.view.MsgCanvasInfo)
	 */
	protected boolean getState(MsgCanvasInfo canvasInfo) {
		return canvasInfo.isPanTrack();
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.controller.view.MsgViewToggle#setState(boolean, com.tallezo.visualmodeling.view.MsgCanvasInfo)
	 */
	protected void setState(boolean state, MsgCanvasInfo canvasInfo) {
		canvasInfo.setPanTrack(state);
	}

}
