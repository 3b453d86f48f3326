/*
 * Creates an empty, unnamed model window and, when run as a menu command, also opens the
 * components palette and the Parameters inspector. The title is the platform's next unnamed-window
 * title with every word-delimiter character stripped out, and it serves as both the window title
 * and the model name before the model is marked saved.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.platform.WmiPlatformFileTools;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.StringTools;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.event.ActionEvent;

public class VmFileNewModel
    extends VmFileCommand
{

    private static final long serialVersionUID = -3518328819828862028L;


    public VmFileNewModel()
    {
        super("File.NewModel");
    }


    public boolean isEnabled(WmiView view)
    {
        return true;
    }


    public void doCommand(ActionEvent ae) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // The returned model is not checked here, so the palette and inspector are shown even when
        // no model was created.
        VmFileNewModel.createNewModel();

        // Show components palette and inspector
        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if (dockPanel != null)
        {
            dockPanel.showComponentsPalette();
            dockPanel.showInspector("Parameters");
        }
    }

    /**
     * Creates a new model and adds it to modeler
     * 
     * @return the new document model that was created, null if the model wasn't
     *         created
     */
    public static VmDocumentModel createNewModel()
    {
        VmDocumentModel docModel = null;
        
        String windowTitleName = getNextUnnamedWindowTitle();
        // Without a title no window is built and null is returned to the caller.
        if( windowTitleName != null )
        {
            docModel = (VmDocumentModel) VisualModelerFrameWindow.createNewModel( windowTitleName, null ).getModel();
            docModel.setModelName( windowTitleName );
            docModel.documentSaved();
        }
        
        return docModel;
    }
    
    /**
     * Gets the next unnamed window title from WmiPlatformFileTools with all
     * word delimiters removed.
     *
     * @return the new window name
     */
    private static String getNextUnnamedWindowTitle()
    {
        String windowTitle = WmiPlatformFileTools.getNextUnamedWindowTitle();

        int i = 0;
        // Removing a character shifts the next one into index i, so i advances only when nothing
        // was removed; if space is a delimiter, "a  b" becomes "ab", the second space being tested
        // at the same index after the first is dropped.
        while (i < windowTitle.length())
        {
            if (StringTools.isWordDelimiter(windowTitle.charAt(i)) == true)
            {
                windowTitle = windowTitle.substring(0, i) + windowTitle.substring(i + 1);
                continue;
            }
            i++;
        }
        return windowTitle;
    }
}
