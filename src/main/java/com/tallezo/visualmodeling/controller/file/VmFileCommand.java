package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.controller.WmiCommand;

/**
 * Abstract command for Visual Modeling File manipulation commands
 * 
 */
public abstract class VmFileCommand extends WmiCommand
{
    private static final long serialVersionUID = 2971595117684106895L;

    /**
     * The bundle path to the resources folder contain the icons and the names
     * for the commands.
     */
    public static final String RESOURCES = "com.tallezo.visualmodeling.controller.file.resources.File";


    /**
     * Constructor.
     * 
     * @param command
     */
    protected VmFileCommand(String command)
    {
        super(command);
    }


    /**
     * @see com.tallezo.mathdoc.controller.WmiCommand#getResourcePath()
     */
    protected String getResourcePath()
    {
        return RESOURCES;
    }

}
