/*
 * Clears the active document's selection when the left mouse button is clicked on something that
 * carries no nodes.
 */
package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.MsgEventContext;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

public class MsgClearSelectionAction extends MouseInputAdapter
{
    /**
     * Focuses the canvas and makes the view the active document before setting an empty selection
     * and repainting.
     */
    private void clearSelection()
    {
        VmDocumentView view = VisualModelerFrameWindow.getActiveDocument();
        if(view != null)
        {
            VisualModelerFrameWindow.getCanvasPanel().ensureFocus();
            WmiMathDocumentView.setActiveDocumentView(view);
            view.setSelection(null);
            view.repaint();
        }
    }

    public void mouseClicked(MouseEvent evt)
    {
        if(evt.getButton() == MouseEvent.BUTTON1)
        {
            Object source = evt.getSource();
            List nodes = null;
            if(source instanceof MsgEventContext)
            {
                MsgEventContext event = (MsgEventContext)source;
                nodes = event.getNodeList();
            }

            // A source that is not an MsgEventContext leaves nodes null, so any left click from it
            // clears the selection, while a click over one or more nodes keeps it.
            if(nodes == null || nodes.isEmpty())
                clearSelection();
        }
    }
}
