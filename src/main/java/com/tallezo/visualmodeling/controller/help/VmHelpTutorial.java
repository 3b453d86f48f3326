/*
 * Asks the shared help launcher to show the tutorial chapter for the active document. The launcher
 * comes from the command registered under "Help.Launch", not from a new instance, and the command
 * is enabled for any view.
 */
package com.tallezo.visualmodeling.controller.help;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;

import java.awt.event.ActionEvent;

/**
 * A menu command that launches the Tutorial chapter of the user guide
 * in the help window.
 */
public class VmHelpTutorial
    extends VmHelpCommand
{
    private static final long serialVersionUID = 3245429580608882754L;

    public VmHelpTutorial() {
        super("Help.Tutorial");
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The cast assumes the command registered under "Help.Launch" is a VmHelpLauncher.
        VmHelpLauncher helpLauncher = (VmHelpLauncher)WmiCommand.getCommandProxy("Help.Launch").getInstance();
        // This needs an active document in the frame window, because its model is what the
        // launcher receives.
        WmiMathDocumentModel model = (WmiMathDocumentModel)VisualModelerFrameWindow.getActiveDocument().getModel();
        helpLauncher.displayHelpWindow(model, "MapleSimUserGuide,Chapter06", "Help.Tutorial");
    }
    
    /**
     * Returns true whatever view is passed, so the menu item is never greyed out.
     */
    public boolean isEnabled( WmiView view ) {
        return true;
    }
}
