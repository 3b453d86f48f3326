/*
 * Serves as the base for MSG edit commands. Its constructors forward to MsgAbstractCommand, and
 * getResourcePath fixes the Edit resource bundle for all subclasses that do not override it.
 * findConnections is shared by the delete and disconnect commands. It starts at the observers of
 * the construct model's parent and follows the observer chain. For each diagram view belonging to
 * the active document, it scans that diagram's direct children for connection views whose start or
 * end pin is named after the construct.
 */
package com.tallezo.visualmodeling.msg.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.controller.MsgAbstractCommand;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDiagramView;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * class for the Msg Edit Command...
 * 
 * 
 */
public abstract class MsgEditCommand extends MsgAbstractCommand 
{

    private static final long serialVersionUID = 5992838158922271617L;
    /**
     * Subclasses inherit this path unless they override getResourcePath.
     */
    public static final String RESOURCES = "com/tallezo/visualmodeling/msg/controller/edit/resources/Edit";

    public MsgEditCommand(String name) {
        super(name);
    }

    public MsgEditCommand(String name, boolean topLevel) {
        super(name, topLevel);
    }

    public MsgEditCommand(String name, boolean topLevel, boolean ignoreGuimode) {
        super(name, topLevel, ignoreGuimode);
    }

    public MsgEditCommand(String name, boolean topLevel, boolean ignoreGuimode, WmiResourcePackage resources) {
        super(name, topLevel, ignoreGuimode, resources);
    }

    
    /*
     * (non-Javadoc)
     *
     * @see com.tallezo.visualmodeling.msg.controller.MsgAbstractCommand#getResourcePath()
     */
    protected String getResourcePath()
    {
        return RESOURCES;
    }

    /**
     * Finds the connection views in the active document's diagram whose start
     * or end pin belongs to the given construct.
     */
    public static List<VmConnectionView> findConnections(MsgConstructView joint) throws WmiNoReadAccessException
    {
        // An empty list, never null, is returned when the model is not a VmIconModel or nothing
        // matches.
        List<VmConnectionView> connections = new ArrayList<VmConnectionView>();
        WmiModel m = joint.getModel();
        if (m instanceof VmIconModel) {
            // Each observer of the parent model is visited through getNextObserver until the chain
            // ends.
            WmiModelObserver o = m.getParent().getObserver();
            while (o != null) {
                // Only diagram views of the active document count, so views of the same model in
                // other documents are skipped.
                if ((o instanceof VmDiagramView) && ((VmDiagramView)o).getDocumentView() == VisualModelerFrameWindow.getActiveDocument()) {
                    VmDiagramView diagram = (VmDiagramView)o;
                    // Only direct children of the diagram are examined, not nested views.
                    for ( int i = 0; i < diagram.getChildCount(); ++i ) {
                        WmiView v = diagram.getChild( i );
                        if (v instanceof VmConnectionView) {
                            VmConnectionView connection = (VmConnectionView)v;
                            String startJoint = connection.getStartPinName();
                            String endJoint = connection.getEndPinName();
                            // Matching uses the construct name plus a dot. A construct named "J1"
                            // matches pin "J1.frame_a" but not "J10.frame_a".
                            if (startJoint.startsWith(joint.getName() + ".") || endJoint.startsWith(joint.getName() + ".")) {
                                connections.add(connection);
                            }
                        }
                    }
                }
                
                // The walk continues after a match, so several diagram views of the active
                // document can each add connections.
                o = o.getNextObserver();
            }
        }
        
        return connections;
    }

}
