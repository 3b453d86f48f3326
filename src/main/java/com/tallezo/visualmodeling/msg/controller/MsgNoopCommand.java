/*
 * A command that does nothing when run. Its NAME constant lets other code fetch an instance
 * through WmiCommand.getCommandInstance and execute it with an action event.
 */
package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.event.ActionEvent;

public class MsgNoopCommand extends MsgAbstractCommand
{
    private static final long serialVersionUID = -2209359663493403180L;
    
    public static final String RESOURCES = "com.tallezo.visualmodeling.msg.controller.resources.Toolbar";
    public static final String NAME = "MsgNoopCommand";

    public MsgNoopCommand()
    {
        this(NAME);
    }

    public MsgNoopCommand(String name)
    {
        super(name);
    }

    /**
     * Final and empty, so subclasses cannot give the command any behaviour.
     */
    public final void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    }

    protected String getResourcePath()
    {
        return RESOURCES;
    }
}
