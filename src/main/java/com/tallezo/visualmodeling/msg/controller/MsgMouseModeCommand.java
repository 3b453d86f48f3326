/*
 * Commands that switch the 3D canvas's mouse mode. Each nested subclass fixes one
 * MsgCanvasMouseListener.MouseAction (tumble, zoom, pan or default) at construction, and doCommand
 * hands that action to the frame window's canvas panel. The no-argument constructors use the
 * matching name constant as the command name, and the resource path is shared by all of them.
 */
package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.components.MsgCanvasMouseListener;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;

import java.awt.event.ActionEvent;

public class MsgMouseModeCommand extends MsgAbstractCommand
{
    public static final String RESOURCES = "com.tallezo.visualmodeling.msg.controller.resources.Toolbar";
	public static final String TUMBLE_COMMAND = "Tumble";
	public static final String ZOOM_COMMAND = "Zoom";
	public static final String PAN_COMMAND = "Pan";
	public static final String DEFAULT_COMMAND = "Default";

	/**
	 * The mode given to the canvas panel on each run. It is set once in the constructor and never
	 * changed.
	 */
	private MsgCanvasMouseListener.MouseAction action;

	/**
	 * Only subclasses and classes in this package can call this, and each nested subclass passes
	 * its own fixed action.
	 */
	protected MsgMouseModeCommand(String name, MsgCanvasMouseListener.MouseAction action) {
		super(name);
		this.action = action;
	}

    public void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
        // Nothing happens, and nothing is thrown, when the frame window has no canvas panel or the
        // action is null.
        if (panel != null && action != null) {
            panel.setMouseMode(action);
        }
    }

    protected String getResourcePath()
    {
        return RESOURCES;
    }

	public static class MsgTumbleModeCommand extends MsgMouseModeCommand {

		public MsgTumbleModeCommand(String name) {
			super(name, MsgCanvasMouseListener.MouseAction.Tumble);
		}

		public MsgTumbleModeCommand() {
			this(TUMBLE_COMMAND);
		}
	}
	
	public static class MsgZoomModeCommand extends MsgMouseModeCommand {

		public MsgZoomModeCommand(String name) {
			super(name, MsgCanvasMouseListener.MouseAction.Zoom);
		}

		public MsgZoomModeCommand() {
			this(ZOOM_COMMAND);
		}
	}
	
	public static class MsgPanModeCommand extends MsgMouseModeCommand {
		public MsgPanModeCommand(String name) {
			super(name, MsgCanvasMouseListener.MouseAction.Pan);
		}

		public MsgPanModeCommand() {
			this(PAN_COMMAND);
		}
	}

	public static class MsgDefaultMouseModeCommand extends MsgMouseModeCommand {
		public MsgDefaultMouseModeCommand(String name) {
			super(name, MsgCanvasMouseListener.MouseAction.Default);
		}

		public MsgDefaultMouseModeCommand() {
			this(DEFAULT_COMMAND);
		}

	}
}
