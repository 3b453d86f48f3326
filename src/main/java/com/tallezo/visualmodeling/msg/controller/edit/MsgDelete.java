/*
 * Deletes the selection in an MSG document, first widening it so that connections attached to
 * selected constructs are deleted too. For each MsgConstructView in a VmSelection, findConnections
 * gathers the connection views whose pin names begin with that construct's name. Each of those is
 * added to the selection before the inherited delete runs, so a construct never leaves behind
 * connections pointing at its pins.
 */
package com.tallezo.visualmodeling.msg.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.controller.edit.VmEditDelete;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmSelection;

import java.util.Iterator;
import java.util.List;

/**
 * Command to handle Edit.Delete
 * 
 */
public class MsgDelete extends VmEditDelete
{

    private static final long serialVersionUID = 2310664017515345971L;
    /**
     * This name is passed to the superclass constructor to register the command.
     */
    public static String COMMAND_NAME = "Edit.3DDelete";
    public MsgDelete() {
        super(COMMAND_NAME);
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.controller.edit.VmEditDelete#delete(com.tallezo.mathdoc.view.WmiMathDocumentView)
     */
    public boolean delete(WmiMathDocumentView docView) throws WmiNoReadAccessException
    {
        // we need to populate the selection with any connection views for any selected pieces
        WmiSelection selection = docView.getSelection();
        // Any other kind of selection goes to the inherited delete unchanged.
        if (selection instanceof VmSelection) {
            VmSelection vmSelection = (VmSelection)selection;
            Iterator viewIt = vmSelection.getViewIterator();
            while (viewIt.hasNext()) {
                WmiView view =  (WmiView)viewIt.next();
                if (view instanceof MsgConstructView) {
                    // A read-access failure inside findConnections propagates out of delete before
                    // anything is removed.
                    List<VmConnectionView> connections = MsgEditCommand.findConnections((MsgConstructView)view);
                    for (VmConnectionView connection : connections) {
                        vmSelection.add(connection);
                    }
                }
            }
        }
    
        // The inherited delete sees the widened selection, with the constructs and their
        // connections together.
        return super.delete(docView);
    }

    
    
    public int lockTypeRequired()
    {
        return 1;
    }

    
}
