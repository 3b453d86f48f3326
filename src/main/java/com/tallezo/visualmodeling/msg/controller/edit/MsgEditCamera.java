/*
 * Defines an edit command registered under the name "Edit.EditCamera". It inherits the Edit
 * resource path from MsgEditCommand, and its doCommand writes a line to standard output.
 */
package com.tallezo.visualmodeling.msg.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.event.ActionEvent;

public class MsgEditCamera extends MsgEditCommand
{
    private static final long serialVersionUID = 1863426274690923377L;

    /**
     * Uses the fixed command name as the lookup key for resources.
     */
    public MsgEditCamera()
    {
        this("Edit.EditCamera");
    }

    public MsgEditCamera(String name)
    {
        super(name);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#doCommand(java.awt.event.ActionEvent)
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // TODO: implement me
        System.out.println("MsgEditCamera.doCommand() IMPLEMENT ME!!!");
    }

}
