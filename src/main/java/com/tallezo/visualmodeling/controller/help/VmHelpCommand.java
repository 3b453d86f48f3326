package com.tallezo.visualmodeling.controller.help;

import com.tallezo.mathdoc.controller.WmiCommand;

/**
 * This class is the base class for all help related commands
 */
public abstract class VmHelpCommand extends WmiCommand {
    
    /**
     * Shared by all help commands and also used directly by VmAutoUpdate and the plugins dialog.
     */
    public static final String RESOURCES = "com.tallezo.visualmodeling.controller.help.resources.Help";

    protected VmHelpCommand(String commandName) {
        super(commandName);
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#getResourcePath()
     */
    protected String getResourcePath() {
        return RESOURCES;
    }

}
