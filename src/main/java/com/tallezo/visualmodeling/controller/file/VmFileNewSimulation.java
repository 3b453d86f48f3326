/*
 * Registers a File.New.Simulation command that is always disabled and whose action does nothing.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

public class VmFileNewSimulation
    extends VmFileCommand
{

    private static final long serialVersionUID = -4240417877773092229L;


    public VmFileNewSimulation()
    {
        super("File.New.Simulation");
    }


    public boolean isEnabled(WmiView view)
    {
        // Returning false keeps the item disabled for every view.
        return false;
    }


    /**
     * Empty body, so invoking the command has no effect.
     */
    public void doCommand( ActionEvent e) throws WmiNoReadAccessException,
                                                       WmiNoWriteAccessException
    {
    }
}
