/*
 * Menu command that, when the active document is a visual-modeling document, asks the frame's
 * canvas panel to recompute its ball radius. The command is enabled only while a canvas panel
 * exists and is visible.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.event.ActionEvent;

public class MsgAutoSelectBaseRadius extends WmiCommand {

	private static final long serialVersionUID = 604073064560434506L;
	private static final String COMMAND_NAME = "View.AutoSelectBaseRadius";
	private static final String RESOURCE_PATH = "com.tallezo.visualmodeling.controller.view.resources.View";
	
	public MsgAutoSelectBaseRadius(){
		super(COMMAND_NAME);
	}
	
	@Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException,
			WmiNoWriteAccessException {
		
		WmiMathDocumentView view = VisualModelerFrameWindow.getActiveDocument();
		// With no active document or no model, the command does nothing.
		if (view == null || view.getModel() == null)
			return;
		
		WmiModel docModel = view.getModel();
		
		// Documents of any other model type are ignored. The panel comes from the frame, not from
		// the view.
		if(docModel instanceof VmDocumentModel){
			MsgCanvasPanel cPanel = VisualModelerFrameWindow.getCanvasPanel();
			cPanel.computeBallRadius();
		}
	}

	@Override
	protected String getResourcePath() {
		
		return RESOURCE_PATH;
	}

	@Override
	public boolean isEnabled(WmiView view) {
		
		// Ignores the view argument, so the result depends only on the frame-wide canvas panel.
		MsgCanvasPanel cPanel = VisualModelerFrameWindow.getCanvasPanel();
		
		// A missing panel leaves the command disabled.
		return cPanel != null ? cPanel.isVisible() : false;
	}
}
