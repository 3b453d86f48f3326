package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.controller.edit.WmiTransfer;
import com.tallezo.visualmodeling.controller.VmTransferFactory;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;

/**
 * Command for transferring a diagnostics message to the clipboard.
 */
public class VmCopyDiagnosticsMessageFix
    extends VmDiagnosticFix {
	
    private static final long serialVersionUID = 1L;

/**
 * Inner class, so it reads _message from the enclosing fix when the transfer is built.
 */
private class DiagnosticsTransferable
        extends WmiTransfer {

        private DiagnosticsTransferable() {
            addDataFlavor(VmTransferFactory.PLAIN_TEXT, _message);
        }
    }

    private String _message;
    
    /**
     * Creates a copy message fix that transfers the specified
     * message to the clipboard when the object is chosen.
     * 
     * @param message
     * 		the message to be copied
     */
    protected VmCopyDiagnosticsMessageFix(String message) {
        super("Copy_message");
        
        _message = message;
    }

    /**
     * Executes the command to copy a message to the system clipboard.
     * 
     * @param e ActionEvent associated with the message fix's JMenuItem.
     */
    public void actionPerformed(ActionEvent e) {
        // The transfer is built at click time, so it always holds the message given to the
        // constructor.
        DiagnosticsTransferable messageTransferable = new DiagnosticsTransferable();

        if (messageTransferable != null) {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (clipboard != null) {
                // A null owner means no callback is made when another application replaces the
                // clipboard contents.
                clipboard.setContents(messageTransferable, null);
            }
        }
    }
}
