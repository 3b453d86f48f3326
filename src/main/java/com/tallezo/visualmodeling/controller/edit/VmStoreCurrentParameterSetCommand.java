/*
 * Edit command that, on each run, fetches the frame window's dock panel and, when there is one,
 * builds a new VmStoreCurrentParameterSet on it to store the current parameters.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.controller.palettes.VmStoreCurrentParameterSet;

import java.awt.event.ActionEvent;

public class VmStoreCurrentParameterSetCommand extends VmEditCommand{

    /**
     * A version number for this class so that it can be serialized.
     */
    private static final long serialVersionUID = -5991772997135356463L;

    public VmStoreCurrentParameterSetCommand() {
        super("Edit.StoreParameterSet");
    }

    /**
     * Lets the same storing behaviour be registered under a different action name.
     */
    public VmStoreCurrentParameterSetCommand(String name) {
        super(name);
    }
    
    @Override
    public void doCommand(ActionEvent event)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        VmDockPanel panel = VisualModelerFrameWindow.getDockPanel();
        // Without a dock panel the command does nothing and raises no error.
        if (panel!=null) {
             VmStoreCurrentParameterSet storeParameterSet = new VmStoreCurrentParameterSet(panel);
             storeParameterSet.storeCurrentParameters();
        }
    }

    /**
     * Ignores the view, so the command is enabled in every context.
     */
    public boolean isEnabled(WmiView view) {
        return true; 
    }

}
