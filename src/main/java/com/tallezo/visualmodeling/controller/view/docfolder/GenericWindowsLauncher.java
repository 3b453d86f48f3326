/*
 * Supplies the Windows command interpreter path and its "/C" switch as the command and arguments
 * that the inherited WindowsLauncher logic uses.
 */
package com.tallezo.visualmodeling.controller.view.docfolder;

/**
 * Generic launcher for windows files.
 *
 */

public class GenericWindowsLauncher extends WindowsLauncher {

    private static final String COMMAND = "C:\\WINDOWS\\SYSTEM32\\CMD.EXE";
    /**
     * The "/C" switch makes the command interpreter run the command that follows and then exit.
     */
    private static final String[] COMMAND_ARGS = new String[] { "/C" };

    @Override
	protected String getCommand() {
        return COMMAND;
    }

    @Override
	protected String[] getCommandArguments()
    {
        return COMMAND_ARGS;
    }

}
