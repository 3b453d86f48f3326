/*
 * Carries a Modelica import failure as a message string plus an optional argument, built only
 * through its two factory methods, and shows it to the user in a message dialog on the Swing event
 * thread.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;

import javax.swing.SwingUtilities;

public class VmModelicaImportError extends Exception {
    
    private static final long serialVersionUID = 1L;
    /**
     * Message and argument are handed as they are to VmMessageDialog; a null argument selects the
     * one-argument setMessage call.
     */
    private final String _msg;
    private final String _arg;

    public static VmModelicaImportError createDuplicateNameError(String name) { 
        return new VmModelicaImportError("Import_Extract_Duplicate_Class_Error", name);
    }
    
    public static VmModelicaImportError createEmptyLibraryError() {
        return new VmModelicaImportError("Import_Library_Empty");
    }
    
    private VmModelicaImportError(String msg) {
        this(msg, null);
    }
    
    private VmModelicaImportError(String msg, String arg) {
        _msg = msg;
        _arg = arg;
    }
    
    public void displayError() {
        
        // Without a main frame instance nothing is shown and the call simply returns.
        final VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
        if (frame != null) {
            Runnable r = new Runnable() { 
                public void run() {
                    VmMessageDialog d = new VmMessageDialog("com.tallezo.visualmodeling.controller.file.resources.File", frame);
                    if (VmModelicaImportError.this._arg != null) {
                        d.setMessage(VmModelicaImportError.this._msg, VmModelicaImportError.this._arg);
                    } else {
                        d.setMessage(VmModelicaImportError.this._msg);
                    }
                    d.setTitle("Import_Error_Title");
                    d.show();
                }
            };
            // The dialog is built and shown later on the event dispatch thread, so a caller on any
            // thread returns at once.
            SwingUtilities.invokeLater(r);
        }
    }    
    
}
