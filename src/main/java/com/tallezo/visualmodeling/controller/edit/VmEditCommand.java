package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;

/**
 * Base class for all commands in this package.
 * @invisible
 */
public abstract class VmEditCommand extends WmiCommand
{
    /**
     * Resource bundle base name shared by the edit commands, including VmEditConnectToolSelector.
     */
    public static final String RESOURCES = "com.tallezo.visualmodeling.controller.edit.resources.Edit";

    protected VmEditCommand(String name)
    {
        super(name);
    }
    
    protected String getResourcePath()
    {
        return RESOURCES;
    }

}
