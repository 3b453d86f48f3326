/*
 * Runs the context help command from a palette popup, using the registered command when one
 * exists.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.controller.help.VmHelpOnContext;

import java.awt.event.ActionEvent;

public class VmHelpOnContextActionListener extends VmPaletteActionListener {
    public VmHelpOnContextActionListener(VmDockPanel dockPanel) {
        super(dockPanel);
    }
    
    public void actionPerformed(ActionEvent e) {
        // The command is looked up by its registered name; if that lookup returns null, a
        // VmHelpOnContext is constructed for this call.
        WmiCommand helpOnContext = WmiCommand.getCommandInstance("Help.Context");
        if(helpOnContext == null){
            // Command has not been initialized yet.
            helpOnContext = new VmHelpOnContext();
        }
        
        try {
            // The palette's own event is passed through, and read and write access failures are
            // logged rather than shown to the user.
            helpOnContext.doCommand(e);
        } catch (WmiNoReadAccessException readException) {
            WmiErrorLog.log(readException);
        } catch (WmiNoWriteAccessException writeException) {
            WmiErrorLog.log(writeException);
        }        
    }
}
