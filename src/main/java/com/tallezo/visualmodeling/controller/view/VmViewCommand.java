package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.controller.WmiCommand;

/**
 * A base class for all view commands
 */
public abstract class VmViewCommand extends WmiCommand {

    /**
     * Same bundle path as the dialogs use for their own strings.
     */
    public static final String RESOURCES = "com.tallezo.visualmodeling.controller.view.resources.View";

    /**
     * Constructs a command with the specified string as the unique identifier
     * 
     * @param id
     *                The unique identifier of the command
     */
    protected VmViewCommand( String id ) {
        // The id must be unique, since it names the command.
        super( id );
    }

    /**
     * Gets the relative resource bundle path for Visual modeling
     * 
     * @see #RESOURCES
     */
    protected String getResourcePath() {
        return VmViewCommand.RESOURCES;
    }

}
