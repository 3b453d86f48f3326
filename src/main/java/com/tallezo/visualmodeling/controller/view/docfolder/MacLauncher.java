package com.tallezo.visualmodeling.controller.view.docfolder;

import java.io.File;

/**
 * Mac launcher for attached documents
 *
 */

public class MacLauncher extends WindowsLauncher {

    /**
     * Command args is not used here.
     *
     * @return null
     */
    @Override
	protected String[] getCommandArguments()
    {
        return null;
    }

    /**
     * Builds "open -a <command> <absolute path>" so the file opens in the named application. The
     * result is null when the command or file is null.
     */
    @Override
	protected String[] generateCommandArray()
    {
        String[] cmdArray = null;
        String cmd = getCommand();
        File file = getFile();
        if (cmd != null && file != null) {
            cmdArray = new String[] {"open", "-a", cmd, file.getAbsolutePath()};
        }
        return cmdArray;
    }

}
