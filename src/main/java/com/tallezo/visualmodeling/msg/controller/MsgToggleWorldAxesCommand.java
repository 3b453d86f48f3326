/*
 * Toggles whether the world axes are drawn. It reuses the grid command's resource path, undo key
 * pattern, type and enablement, and swaps only the flag it acts on. doCommand inverts the axes
 * visibility in the canvas info, copies it to the builder and refreshes the canvas. The inherited
 * no-argument isSelected calls isSelected(view), which dispatches to the override here, so it
 * reports the axes state.
 */
package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 * Command to control the drawing of the world axes representation in MSG.
 * 
 */
public class MsgToggleWorldAxesCommand extends MsgToggleGridCommand
{
    private static final long serialVersionUID = 2024903084019966802L;
    /**
     * This hides the parent's NAME, so getName and the derived resource keys use
     * "ToggleWorldAxes".
     */
    public static final String NAME = "ToggleWorldAxes";


    public MsgToggleWorldAxesCommand() {
        this(NAME);
    }
    
    public MsgToggleWorldAxesCommand(String name)
    {
        super(name);
    }

    public void doCommand( ActionEvent e ) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {

        MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
        MsgCanvasInfo vsInfo = panel.getCanvasInfo();

        // Set the visibility of the axes.
        vsInfo.setAxesVisibility(!vsInfo.getAxesVisibility() );

        // Set whether to show the axes.
        panel.getBuilder().setAxesVisibility(vsInfo.getAxesVisibility());
        // The refresh runs after the canvas info and the builder agree on the new value.
        panel.updateCanvas();

    }

    public boolean isSelected( WmiMathDocumentView view )
    {     
        // Stays false unless the view's document view is a VmDocumentView.
        boolean isSelected = false;
        
        if( view != null && view.getDocumentView() instanceof VmDocumentView )
        {
            VmDocumentView doc = (VmDocumentView)view.getDocumentView();
            isSelected = doc.getCanvasInfo().getAxesVisibility();
        }
        return isSelected;
    }
}
