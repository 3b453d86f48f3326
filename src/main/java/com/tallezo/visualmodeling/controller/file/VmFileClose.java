/*
 * Closes a visual-modeling document in response to an action event, and is enabled whenever a view
 * is given. doCommand resolves the event source to a view, asks that view for its document view,
 * closes it through the frame window, and then repaints the frame.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 * Command to close Visual Modeling files
 *
 */
public class VmFileClose extends VmFileCommand
{
    private static final long serialVersionUID = 7488618505086626759L;

    /**
     * Constructor
     */
    public VmFileClose()
    {
        super("File.Close");
    }


    public boolean isEnabled(WmiView view)
    {
        return (view != null);
    }

    /**
     * Perform the close action
     */
    public void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Need to check that the source of the event is a VmDocument view.
        Object source = event.getSource();
        // Any source that is not a VmDocumentView is replaced by whatever resetActiveDocument
        // returns, so the command can still close the active document.
        if (!(source instanceof VmDocumentView)) {
            source = VisualModelerFrameWindow.resetActiveDocument();
        }
        
        // The instanceof test also rejects null, so if no view is found nothing is closed.
        if ((source instanceof WmiView)) {
            WmiMathDocumentView mathDocument = ((WmiView) source).getDocumentView();
            if (mathDocument instanceof VmDocumentView) {
                VisualModelerFrameWindow.closeDocument((VmDocumentView) mathDocument);
                // The repaint updates the frame window after the document has been closed.
                VisualModelerFrameWindow frameWindow = VisualModelerFrameWindow.getInstance();
                frameWindow.repaint();
            }
        }
    }
}
