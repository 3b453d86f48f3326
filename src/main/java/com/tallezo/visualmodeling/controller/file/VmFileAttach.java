package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.controller.palettes.VmAttachFile;

import java.awt.event.ActionEvent;

/**
 * Menu command that attaches a file; all the work is done by VmAttachFile.attachFile().
 */
public class VmFileAttach extends VmFileCommand
{
    private static final long serialVersionUID = -2491426442815611739L;


    /**
     * Lets the same attach action be registered under another command name.
     */
    public VmFileAttach(String commandString)
    {
        super(commandString);
    }


    public VmFileAttach()
    {
        super("File.Attach");
    }


    /**
     * Perform the attach command.
     *
     * @param e the <code>ActionEvent</code> to perform.
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmAttachFile.attachFile();
    }

    /**
     * Check to see if this command is enabled for a <code>View</code> in the <code>Document</code>.
     *
     * @param view The <code>View</code> to test for.
     * @return <code>true</code> if this command is enabled for the specified <code>View</code>;
     * <code>false</code> otherwise.
     */
    public boolean isEnabled(WmiView view)
    {
        // This is always enabled.
        return true;
    }
}
