/*
 * Runs the diagnostics test on the model of the document view that raised the command. isEnabled
 * and doCommand both require a VmDocumentView, and doCommand casts that view's model to
 * VmDocumentModel before passing it to VmDiagnosticsTest.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsTest;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 * File Diagnostics command -
 * 
 * Runs the diagnostics on the model of a visual editor document.
 * 
 */
public class VmFileDiagnostics extends VmFileCommand {

	private static final long serialVersionUID = -4660939867850337432L;

	/**
	 * Constructor for the diagnostics command
	 */
	public VmFileDiagnostics() {
		super("File.Diagnostics");
	}

	public void doCommand(ActionEvent e)
			throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
        Object source = e.getSource();

        // An event from any other source is ignored: nothing runs and no message is shown.
        if ((source instanceof VmDocumentView)) {
            VmDiagnosticsTest.runDiagnostics((VmDocumentModel) ((VmDocumentView) source).getModel());
        }
	}

    public boolean isEnabled(WmiView view)
    {
        return view instanceof VmDocumentView;
    }
}
