/*
 * Removes every connection attached to the single selected construct. doCommand finds the
 * connections under a read lock on the construct's model and releases the lock. It then collects
 * the connections into a drawing selection tied to the first connection's document view and
 * deletes that selection. The command is enabled only when getUniqueSelectedView returns a
 * construct for the view's document.
 */
package com.tallezo.visualmodeling.msg.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.event.ActionEvent;
import java.util.List;

public class MsgEditDisconnectAll extends MsgEditCommand
{
    private static final long serialVersionUID = -2882886533552065245L;
    /**
     * Used by the public constructor, while subclasses pass their own name through the protected
     * one.
     */
    private static final String COMMAND_NAME = "Edit.DisconnectAll";

    
    public MsgEditDisconnectAll()
    {
        this(COMMAND_NAME);
        
    }

    protected MsgEditDisconnectAll(String name)
    {
        super(name);
        
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.msg.controller.edit.MsgEditCommand#doCommand(java.awt.event.ActionEvent)
     */
    public void doCommand(ActionEvent e)
    {
        // The document view is resolved from the action event by the inherited helper.
        WmiMathDocumentView doc = getDocumentView(e);
        MsgConstructView selectedView = MsgViewUtil.getUniqueSelectedView(doc);
        List<VmConnectionView> connections = null;

        // get the connections
        if (selectedView != null) {
            // The lookup runs only if the read lock is granted. Otherwise connections stays null
            // and nothing is deleted.
            if (WmiModelLock.readLock(selectedView.getModel(), true)) {
                try {
                    connections = findConnections(selectedView);
                }
                catch (WmiNoReadAccessException e1) {
                    // A read failure is logged and not rethrown, which leaves connections null so
                    // the deletion step is skipped.
                    WmiErrorLog.log(e1);
                }
                finally {
                    // The finally block releases the lock even when the lookup throws, and
                    // deletion happens only after the release.
                    WmiModelLock.readUnlock(selectedView.getModel());
                }
            }
            
            // now delete the connections
            if (connections != null && !connections.isEmpty()) {
                // findConnections returns only connections from diagrams of the active document,
                // so the first connection's document view is used for the whole selection.
                WmiDrawingSelection selection = new WmiDrawingSelection(connections.get(0).getDocumentView());
                for (VmConnectionView connection : connections) {
                    selection.add(connection);
                }
                selection.deleteSelection();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#isEnabled(com.tallezo.mathdoc.view.WmiView)
     */
    public boolean isEnabled(WmiView view)
    {
        // The view is dereferenced here, so it must be non-null.
        return MsgViewUtil.getUniqueSelectedView(view.getDocumentView())!=null;
    }

    
}
