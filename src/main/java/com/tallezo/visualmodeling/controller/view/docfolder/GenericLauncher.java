package com.tallezo.visualmodeling.controller.view.docfolder;

/**
 * Generic launcher.  This just runs the file at the default OS execution level.
 *
 */

public class GenericLauncher extends WindowsLauncher {

    /**
     * Used for every other extension on systems that are neither Windows nor Mac OS X.
     */
    @Override
	protected String getCommand() {
        return "";
    }

    @Override
	protected String[] getCommandArguments()
    {
        return null;
    }

}
