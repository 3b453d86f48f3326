/*
 * Toggles whether the grid is drawn on the modeling canvas. doCommand reads the flag from the
 * canvas panel's canvas info, stores the inverted value back there, passes the same value to the
 * panel's builder, and then refreshes the canvas. isSelected reports the stored flag for a
 * document view, so a toggle control can show the current state. Labels come from the Toolbar
 * resource path, and the command is enabled for every view.
 */
package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 * Command to control the drawing of the grid in MSG.
 * 
 */
public class MsgToggleGridCommand extends MsgAbstractCommand
{
    private static final long serialVersionUID = -2139278632153224769L;
    /**
     * The no-argument constructor passes this name, and getUpdateString builds its resource key
     * from it.
     */
    public static final String NAME = "ToggleGrid";
    public static final String RESOURCES = "com/tallezo/visualmodeling/msg/controller/resources/Toolbar";

    public MsgToggleGridCommand() {
        this(NAME);
    }
    
    public MsgToggleGridCommand(String name)
    {
        super(name);
    }


    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#getUpdateString()
     */
    protected String getUpdateString()
    {
        // The key is the command name plus ".undo". For this class it is "ToggleGrid.undo", and
        // for the world-axes subclass it becomes "ToggleWorldAxes.undo".
        return getResource(getName() + ".undo");
    }


    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#doCommand(java.awt.event.ActionEvent)
     */
    public void doCommand( ActionEvent e ) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {

        // The panel comes from the frame window's static accessor, not from the event, so the
        // toggle acts on whichever panel that returns.
        MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
        MsgCanvasInfo vsInfo = panel.getCanvasInfo();

        // Set the visibility of the grid.
        vsInfo.setGridVisibility(!vsInfo.getGridVisibilty() );

        // Set whether to show the grid.
        panel.getBuilder().setGridVisibility(vsInfo.getGridVisibilty());
        // The refresh comes last, after both the stored canvas info and the builder hold the new
        // value.
        panel.updateCanvas();

    }


    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#getResourcePath()
     */
    protected String getResourcePath()
    {
       return RESOURCES;
    }


    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#getType()
     */
    public int getType()
    {
        return 1;
    }


    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#isEnabled(com.tallezo.mathdoc.view.WmiView)
     */
    public boolean isEnabled( WmiView view )
    {
        // Returns true for any view, including null.
        return true;
    }
    
    public boolean isSelected(){
        // The no-argument form checks the canvas panel's active document.
        return isSelected( VisualModelerFrameWindow.getCanvasPanel().getActiveDocument() );    
    }
    
    public boolean isSelected( WmiMathDocumentView view )
    {     
        // Stays false when the view is null or its document view is not a VmDocumentView.
        boolean isGridVisible = false;
        
        if( view != null && view.getDocumentView() instanceof VmDocumentView )
        {
            VmDocumentView doc = (VmDocumentView)view.getDocumentView();
            isGridVisible = doc.getCanvasInfo().getGridVisibilty();
        }
        
        return isGridVisible;
    }
}
