/*
 * Implements on/off view commands as a template: each subclass supplies only a getter and setter
 * for one MsgCanvasInfo flag, while the base class flips that flag on invocation, reports it as
 * the selected state, and re-applies scene visibility after each change. Both entry points read
 * the canvas info from the frame window's canvas panel and do nothing, or report false, when it
 * has none.
 */
package com.tallezo.visualmodeling.msg.controller.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.awt.event.ActionEvent;

public abstract class MsgViewToggle extends MsgViewCommand {

	private static final long serialVersionUID = -2451162213709934584L;
	
	protected MsgViewToggle(String name) {
		super(name);
	}

	/**
	 * @see com.tallezo.worksheet.controller.WmiCommand#getType()
	 */
	public int getType() {
		// toggle command type
		return 1;
	}

	/**
	 * @see com.tallezo.worksheet.controller.WmiCommand#doCommand(java.awt.event.ActionEvent)
	 */
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		// The canvas info is fetched from the canvas panel on every call rather than cached, so
		// the toggle acts on whichever canvas is current.
		MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
		MsgCanvasInfo canvasInfo = panel.getCanvasInfo();
		if (canvasInfo != null) {
		    // Read, then write the inverse: if trace visibility is true, setState receives false;
		    // the flag is stored only through the subclass setter.
		    boolean previousState = getState(canvasInfo);
		    setState(!previousState, canvasInfo);
		    // Visibility is recomputed from the simulation root after the flag changes, so the
		    // scene reflects the new state; running it before setState would apply the old value.
		    com.jme.scene.Node simRoot = canvasInfo.getSimRoot();
		    MsgSceneUtils.updateVisibility(simRoot, canvasInfo);
		}
	}

    /**
     * @see com.tallezo.worksheet.controller.WmiCommand#isSelected()
     */
    public boolean isSelected() {
    	// Defaults to false so a panel without canvas info shows the toggle as unchecked.
    	boolean result = false;
		MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
		MsgCanvasInfo info = panel.getCanvasInfo();
		if (info != null) {
		    result = getState(info);
		}
		return result;
    }
    
    /**
     * Subclasses map these two methods onto one boolean property of the canvas info; both call
     * sites in this class pass only a non-null info.
     */
    protected abstract boolean getState(MsgCanvasInfo info);
    protected abstract void setState(boolean state, MsgCanvasInfo info);
    
    /**
     * Adds no behaviour beyond the constructor; the four nested toggles below extend it.
     */
    protected static abstract class MsgVisibilityToggle extends MsgViewToggle {
    	
		private static final long serialVersionUID = -7594829808136607897L;

		protected MsgVisibilityToggle(String name) {
    		super(name);
    	}
    }
    
    public static class MsgTraceToggle extends MsgVisibilityToggle {
    	
		private static final long serialVersionUID = 7645453382584709465L;


		public static final String COMMAND_NAME = "View.Trace";
		
    	public MsgTraceToggle() {
    		super(MsgTraceToggle.COMMAND_NAME);
    	}
    	
		protected boolean getState(MsgCanvasInfo info) {
			return info.isTraceVisible();
		}

		protected void setState(boolean state, MsgCanvasInfo info) {
			info.setTraceVisible(state);
			
		}
    }
    
    public static class MsgGeometryToggle extends MsgVisibilityToggle {
    	
		private static final long serialVersionUID = 5120864849398758043L;

		public static final String COMMAND_NAME = "View.Graphics";
    	
    	public MsgGeometryToggle() {
    		super(MsgGeometryToggle.COMMAND_NAME);
    	}
    	
		protected boolean getState(MsgCanvasInfo info) {
			return info.isExplicitGeometryVisible();
		}

		protected void setState(boolean state, MsgCanvasInfo info) {
			info.setExplicitGeometryVisible(state);
			
		}
    }
    
    public static class MsgBallStickToggle extends MsgVisibilityToggle {
    	
		private static final long serialVersionUID = 1577261408467633274L;

		public static final String COMMAND_NAME = "View.BallStick";
    	
    	public MsgBallStickToggle() {
    		super(MsgBallStickToggle.COMMAND_NAME);
    	}
    	
		protected boolean getState(MsgCanvasInfo info) {
			return info.isImplicitGeometryVisible();
		}

		protected void setState(boolean state, MsgCanvasInfo info) {
			info.setImplicitGeometryVisible(state);
			
		}
    }
    
    public static class MsgArrowToggle extends MsgVisibilityToggle {
    	
		private static final long serialVersionUID = 5234832708093722013L;

		public static final String COMMAND_NAME = "View.Arrows";
    	
    	public MsgArrowToggle() {
    		super(MsgArrowToggle.COMMAND_NAME);
    	}
    	
		protected boolean getState(MsgCanvasInfo info) {
			return info.isForceArrowsVisible();
		}

		protected void setState(boolean state, MsgCanvasInfo info) {
			info.setForceArrowsVisible(state);
			
		}
    }
}
