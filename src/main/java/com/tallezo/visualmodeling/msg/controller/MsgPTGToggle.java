/*
 * Toggle command for the PTG flag stored on the active document's canvas info. doCommand reads the
 * current state through isSelected and flips it. Turning it off also hides the canvas panel's
 * manipulator, and turning it on queues the File.3DPreview command. Both isSelected overloads
 * report false when no VmDocumentView is found.
 */
package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class MsgPTGToggle extends MsgAbstractCommand
{
    private static final long serialVersionUID = -1135735332691326896L;

    private static final String COMMAND_NAME = "View.TogglePTG";

    /**
     * Constructs a MsgPTGToggle object
     */
    public MsgPTGToggle()
    {
        super(COMMAND_NAME);
    }

    protected MsgPTGToggle(String name)
    {
        super(name);

    }

    /**
     * Returns the resource path associated with the toggle button
     */
    protected String getResourcePath()
    {
        return "com/tallezo/visualmodeling/msg/controller/resources/Toolbar";
    }

    /**
     * Returns a constant denoting the button type supported by this command
     * object
     */
    public int getType()
    {
        return 1;
    }

    /**
     * Toggles the PTG; enabling it also opens the 3D preview
     */
    public void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Falls back to the math document's active view when the frame window reports none; the
        // cast assumes that view is a VmDocumentView.
        VmDocumentView docView = VisualModelerFrameWindow.getActiveDocument();
        if (docView == null) {
            docView = (VmDocumentView) WmiMathDocumentView.getActiveDocumentView();
        }

        // The current flag decides the direction: an enabled PTG is switched off, and any other
        // state is switched on.
        if (isSelected(docView)) {
            
            MsgCanvasInfo canvasInfo = docView.getCanvasInfo();  
            canvasInfo.setPTGEnabled(false);
            MsgSceneUtils.setVisibility(VisualModelerFrameWindow.getCanvasPanel().getManipulator(), false);
            
        } else {
            
            MsgCanvasInfo canvasInfo = docView.getCanvasInfo();  
            canvasInfo.setPTGEnabled(true);
            // invokeLater runs the preview command on the Swing event thread after this method
            // returns, so the flag is already set when it runs.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    WmiCommand.invokeCommand("File.3DPreview");
                }
            });
        }
    }

    public boolean isSelected()
    {
        return isSelected(VisualModelerFrameWindow.getCanvasPanel().getActiveDocument());
    }

    public boolean isSelected(WmiMathDocumentView view)
    {
        boolean selected = false;
        
        // The flag is read from the inner view returned by getDocumentView, and only when that
        // view is a VmDocumentView; otherwise the result stays false.
        if (view != null && view.getDocumentView() instanceof VmDocumentView) {
            selected = ((VmDocumentView)view.getDocumentView()).getCanvasInfo().isPTGEnabled();
            
        }
        return selected;
    }

}
