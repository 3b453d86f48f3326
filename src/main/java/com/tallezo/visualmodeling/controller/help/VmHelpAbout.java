/*
 * Help menu command that opens the about dialog, reusing one shared instance while the base
 * dialog's visibility flag says it is showing.
 */
package com.tallezo.visualmodeling.controller.help;

import com.tallezo.mathdoc.activation.WmiAboutDialog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;

import java.awt.event.ActionEvent;

/**
 * This is the command for invoking the About dialog.
 */
public class VmHelpAbout extends VmHelpCommand {
    private static final long serialVersionUID = 3305892553725663912L;

    /**
     * Shared across all command instances and replaced whenever a new dialog is opened.
     */
    private static WmiAboutDialog aboutDialog = null;


    /**
     * Default constructor.
     */
    public VmHelpAbout() {
        super( "Help.About" ); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tallezo.mathdoc.controller.WmiCommand#isEnabled(com.tallezo.mathdoc.view.WmiView)
     */
    public boolean isEnabled( WmiView view ) {
        // Always available, whether or not a document view is present.
        return true;
    }
    

    
    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#doCommand(java.awt.event.ActionEvent)
     */
    public void doCommand( ActionEvent arg0 ) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VisualModelerFrameWindow mainWindow = VisualModelerFrameWindow.getInstance();
        // A new dialog is built when none exists yet or when the shared flag says none is showing.
        // The flag is set before setVisible, so a repeat command while the dialog is open brings
        // the existing one forward instead of creating a second.
        if ( aboutDialog == null || !WmiAboutDialog.isDialogVisible() ) {
            aboutDialog = new VmAboutDialog( mainWindow );
            WmiAboutDialog.setIsDialogVisible( true );
            aboutDialog.setVisible( true );
        }
        else {
            aboutDialog.toFront();
        }
    }

}
