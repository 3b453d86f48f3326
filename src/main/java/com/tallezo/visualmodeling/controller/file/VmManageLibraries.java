/*
 * Opens the library management dialog, with the main frame window as its parent, each time the
 * File.LibMgmt command runs.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.controller.file.dialog.VmLibraryManagementDlg;

import java.awt.event.ActionEvent;

/**
 * Implementation of the Libraries Management command, which shows the
 * library management dialog.
 */
public class VmManageLibraries extends VmFileCommand {

	private static final long serialVersionUID = -3201631796130394469L;

	/**
	 * Create a new instance of the command
	 */
    public VmManageLibraries()
    {
        super( "File.LibMgmt" );
    }


    @Override
    public void doCommand( ActionEvent event )
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmFrameWindow parent = VmFrameWindow.getInstance();
        // A new dialog object is built on every run, so each showing starts from its constructor.
        final VmLibraryManagementDlg dlg = new VmLibraryManagementDlg(parent);
        dlg.setVisible(true);
    }

    
    /**
     * Always enabled, whatever the view, including null.
     */
    public boolean isEnabled(WmiView view) {
        return true;
    }

}
