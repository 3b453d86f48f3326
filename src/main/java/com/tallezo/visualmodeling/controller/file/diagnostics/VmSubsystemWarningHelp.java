package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.controller.help.VmHelpLauncher;

import java.awt.event.ActionEvent;

/**
 * VmSubsystemWarningHelp
 * 
 * Open the help page for the duplicate subsystem warning.
 */
public class VmSubsystemWarningHelp extends VmDiagnosticFix {

	private static final long serialVersionUID = -8050528043264322329L;
	
	/**
	 * Shared by this fix and the inner command so both open the same page.
	 */
	protected static final String STUB_COMMAND_NAME = "Duplicate.Subsystem.Warning.Help";
	
	/**
	 * Create this fix.
	 */
	public VmSubsystemWarningHelp() {
		super("Subsystem_help_message");
		// Building a command is enough to register it under the stub name; each new fix builds
		// another.
		new VmSubsystemHelpCommand();
	}


	/**
	 * Show the help page for the warning.
	 * 
	 * @param evt
	 *            the action event to deal with.
	 */
	public void actionPerformed(ActionEvent evt) {
		VmHelpLauncher launcher = (VmHelpLauncher) WmiCommand.getCommandProxy("Help.Launch").getInstance();
		// Assumes an active document; with none open this call throws.
		launcher.displayHelpWindow((WmiMathDocumentModel) VisualModelerFrameWindow.getActiveDocument().getModel(),
                "subsystemsAreIdentical,errorMessage", STUB_COMMAND_NAME);
	}
	
/* ---
 * Command that opens the same help page as this fix.
 */

protected class VmSubsystemHelpCommand extends WmiCommand {
    private static final long serialVersionUID = -1986639348335640019L;

    protected VmSubsystemHelpCommand() {
        super(STUB_COMMAND_NAME);
    }

    protected String getResourcePath() {
        return null;
    }

    public boolean isEnabled(WmiView view) {
		return true;
	}

    public void doCommand(ActionEvent e)throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Delegates to the enclosing fix so menu and fix act the same way.
		VmSubsystemWarningHelp.this.actionPerformed(e);
    }
}

}
