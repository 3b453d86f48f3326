/*
 * Toggles connection-drawing mode on the canvas panel held by the frame window. The command starts
 * connecting when idle and cancels when already connecting. It reports the connecting flag as its
 * selected state, and the cancel subclass relies on that state for both running and enabling.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.awt.event.ActionEvent;

public class MsgStartConnection extends VmEditCommand {

	private static final long serialVersionUID = 298185294517254423L;
	
    public static final String COMMAND_NAME = "Edit.Connect";

	public MsgStartConnection() {
		super("Edit.Connect");
	}

	protected MsgStartConnection(String name) {
		super(name);
	}

	public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Does nothing when there is no canvas panel or no canvas info, as in
		// isSelected.
		MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
		MsgCanvasInfo ci = canvasPanel != null ? canvasPanel.getCanvasInfo() : null;
        if (ci != null) {
            // A second run while connecting cancels instead of setting the flag again, so the same
            // command works as a toggle.
            if (ci.isConnecting()) {
                ci.cancelConnection();
            } else {
                ci.setConnecting(true);
            }
        }
	}

	public boolean isEnabled(WmiView view) {
		// Always enabled, even with no canvas open; doCommand then does nothing.
		return true;
	}

    public int getType() {
        return 1;
    }

    public String getDocumentTypeTag() {
        return super.getDocumentTypeTag();
    }
    
    /**
     * Reads the connecting flag again on each call, and gives false whenever the canvas panel or
     * its info is absent.
     */
    public boolean isSelected() {
        boolean isSelected = false;
        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        if (canvasPanel != null) {
            MsgCanvasInfo canvasInfo = canvasPanel.getCanvasInfo();
            if (canvasInfo != null) {
                isSelected = canvasInfo.isConnecting();
            }
        }
        return isSelected;
    }
}
