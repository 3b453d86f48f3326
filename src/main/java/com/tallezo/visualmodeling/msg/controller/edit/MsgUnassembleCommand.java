/*
 * Marks the single selected joint as not assembled. A joint is found by getUniqueSelectedJoint,
 * which needs a uniquely selected construct that MsgPathToGroundUtil.isRealJoint accepts.
 * doCommand clears the joint's assembled flag and sets the IC type to IGNORE for both MechTranTree
 * and MechRotTree. It then asks the document model to update, passing resource entry 5, and logs
 * any update-access failure. isEnabled uses the same lookup, so the command is available exactly
 * when doCommand would act.
 */
package com.tallezo.visualmodeling.msg.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.view.MsgJointView;
import com.tallezo.visualmodeling.msg.view.MsgPathToGroundUtil;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

import java.awt.event.ActionEvent;

/**
 * Command for handling Edit.Unassemble
 */
public class MsgUnassembleCommand extends MsgEditCommand
{

    private static final long serialVersionUID = -6777081162956930064L;
    public final static String COMMAND_NAME = "Edit.Unassemble";
    
    public MsgUnassembleCommand()
    {
        this(COMMAND_NAME);
    }

    protected MsgUnassembleCommand(String name)
    {
        super(name);
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.msg.controller.edit.MsgEditCommand#doCommand(java.awt.event.ActionEvent)
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathDocumentView docView = getDocumentView(e);
               
        MsgJointView selectedJoint = getUniqueSelectedJoint(docView);
        // Nothing happens when the selection is not a single real joint.
        if (selectedJoint != null) {
            // unassemble the joint
            selectedJoint.setAssembled(false);
            
            // set the IC types
            selectedJoint.updateICType("MechTranTree", MsgViewUtil.ICType.IGNORE);
            // Both the translational and rotational tree entries are set, not just one.
            selectedJoint.updateICType("MechRotTree", MsgViewUtil.ICType.IGNORE);
             
            try {
                // The model update runs only after the flag and both IC types are set. A refused
                // update is logged and not rethrown, and the joint changes above remain.
                docView.getModel().update(getResource(5));
            }
            catch (WmiNoUpdateAccessException e1) {
                WmiErrorLog.log(e1);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#isEnabled(com.tallezo.mathdoc.view.WmiView)
     */
    public boolean isEnabled(WmiView view)
    {
        // A null view disables the command instead of failing in the lookup.
        if (view == null) {
            return false;
        }
        
        MsgJointView selectedJoint = getUniqueSelectedJoint(view.getDocumentView());

        return (selectedJoint != null);
    }
    
    
    private MsgJointView getUniqueSelectedJoint(WmiMathDocumentView docView)
    {
        // returns the uniquely selected view if it is a real joint, otherwise null
        MsgJointView selectedJoint = null;

        MsgConstructView selectedView = MsgViewUtil.getUniqueSelectedView( docView );
        // The cast relies on isRealJoint having accepted the view. Any other selection, or none,
        // yields null.
        if (MsgPathToGroundUtil.isRealJoint(selectedView)) {
            selectedJoint = (MsgJointView)selectedView;
        }
        
        return selectedJoint;
    }
    
}
