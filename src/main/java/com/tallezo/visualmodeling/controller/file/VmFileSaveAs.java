/*
 * Save-as variant of the save command that always asks the user for a target file, seeding the
 * chooser with the current save path or, failing that, the model name; it then writes through
 * saveMVMDocument and, on success, renames the model, marks it saved and refreshes the title bar.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.io.File;

public class VmFileSaveAs extends VmFileSave {

    private static final long serialVersionUID = 8369124027147856810L;

    public VmFileSaveAs(String commandName) {
        super(commandName);
    }

    public VmFileSaveAs() {
        super("File.SaveAs");
    }
    
    /**
     * Unlike the inherited save, a stored path never skips the dialog; it only preselects the
     * file.
     */
    public boolean saveDocument(VmDocumentModel model) throws WmiNoReadAccessException {
        boolean done = false;
        String modelName = model.getSavePath();
        if (modelName == null) {
            modelName = model.getModelName();
        }
        String filename = getSaveFilename(modelName);
        if (filename != null) {
            // We extend the file name if it is only a short filename without extension
            String fullFilename = filename;
            // For example, "/work/arm" becomes "/work/arm.msim"; any dot in the path, even in a
            // directory name, skips this.
            if (fullFilename.indexOf('.') < 0 ) {
                fullFilename = fullFilename + "." + getFileExtension();
            }

            done = saveMVMDocument(model, fullFilename, false);
            if (done == true) {
                modelName = filename;

                // Trace for "/work/arm.msim": the extension is cut to "/work/arm", then the
                // directory is cut to "arm".
                int i = modelName.lastIndexOf('.');
                if (i > 0) {
                    modelName = modelName.substring(0, i);
                }

                int j = modelName.lastIndexOf(File.separator);
                if (j > -1) {
                    modelName = modelName.substring(j + 1);
                }
                model.setModelName(modelName);
                model.documentSaved();

                // update the title bar on a successful save as...
                VisualModelerFrameWindow.updateActiveDocumentTitle();
            }
        }

        return done;
    }
    
    protected String getFormatDescription() {
        return getResource("msim.description");
    }

    protected String getFileExtension() {
        return "msim";
    }
}
