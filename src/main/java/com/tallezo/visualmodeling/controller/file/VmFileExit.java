/*
 * Quits the application: doCommand ignores the event and calls VisualModeler.shutdown.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.application.VisualModeler;

import java.awt.event.ActionEvent;

public class VmFileExit extends VmFileCommand {
    private static final long serialVersionUID = -2975660663727722005L;
    
    public VmFileExit() {
        super("File.Exit");
    }

    /**
     * The command stays enabled even when no view or document is open, so the application can
     * always be quit.
     */
    public boolean isEnabled(WmiView view) {
        return true;
    }
    
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VisualModeler.shutdown();
    }
    
}
