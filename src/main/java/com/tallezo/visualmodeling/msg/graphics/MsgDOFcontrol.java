package com.tallezo.visualmodeling.msg.graphics;

import com.jme.math.Quaternion;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.visualmodeling.components.MsgInteractiveNode;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.view.MsgJointView;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * MsgDOFcontrol provides basic handling for degree of freedom axes.
 *
 */
public class MsgDOFcontrol extends Msg3Dcontrol implements MsgInteractiveNode {

	private static final long serialVersionUID = 6596384424916403506L;
	protected boolean dragging = false;
    protected float scaleGraphics = 1.5f;
    protected float baseRadius = 1.0f;

    // these values are set by calculateDOFsizes:
    protected float axisLength;
    protected float axisRadius;
    protected float smallerAxisRadius;

    // The angle type returned by MsgViewUtil.getAnglesAndType.
    protected int axisDirection = 0;
    protected VmIconModel model;
    protected boolean editable = false;
    protected MsgDOFAxisController dofController;

    /**
     * Simple constructor
     *
     * @param _name -
     *                    user defined name
     */
    public MsgDOFcontrol(String _name, VmIconModel _model) {
        super(_name);
        model = _model;
    }



    /**
     * Calculate and return the radius.  Values must be computed and returned
     * in order to allow implementations of the class to determine their line
     * thickness as a logical consequence.
     *
     * @param baseRadius The base size of the object we're representing.
     * @return The radius of this object, given the size passed in.
     */
    protected float calculateDOFsizes(float baseRadius) {

        // Worked example: scaleGraphics 1.5 and baseRadius 1 give axisLength 3, axisRadius 0.2 and
        // smallerAxisRadius 0.18. All three derived sizes change together, so callers should go
        // through this method rather than set the fields one by one.
        this.baseRadius = baseRadius;
        this.axisLength = scaleGraphics * this.baseRadius * 2.0f;
        this.axisRadius = this.axisLength / 15.0f;
        this.smallerAxisRadius = this.axisRadius * 0.9f;

        return this.axisRadius;
    }


    /**
     * this controls Euler angles
     *
     * @param axisUnitVec - the string from which the Euler angles are parsed
     * @return - the directional parameter, as an int
     */
    public int updateAxisUnitVec(String axisUnitVec) {

        Quaternion quat = null;
        // The array starts at zero, so any angle the parser does not fill leaves no rotation on
        // that axis.
        float[] eulerAngles = new float[] {0f, 0f, 0f};
        int directionalParameter = MsgViewUtil.getAnglesAndType(axisUnitVec, eulerAngles);

        // The type is stored before the rotation is applied, so axisDirection matches the angles
        // even if the rotation step throws.
        this.axisDirection = directionalParameter;

        quat = new Quaternion(eulerAngles);  // JME has a constructor for quaternions using euler angles
        this.setLocalRotation(quat);

        return directionalParameter;
    }


    public void setAxisDirection(int dir) {
        this.axisDirection = dir;
    }



    /**
     * @return Whether or not the manipulator is currently being dragged.
     */
    public boolean isDragging(){
        return this.dragging;
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.components.MsgInteractiveNode#getMouseHandler()
     */
    @Override
    public MouseInputAdapter getMouseHandler() {
        // The controller is created once and reused, so every caller shares the same drag state.
        if (this.dofController == null) {
            this.dofController = new MsgDOFAxisController();
        }

        return this.dofController;
    }


    /**
     * Get the joint that owns this DOF
     *
     * @return The joint.
     */
    public MsgJointView getJointView() {
        MsgJointView jv = null;

        // model must be non-null here; the constructor stores whatever it is given.
        WmiModelObserver observer = this.model.getObserver();

        // Walks the observer chain and stops at the first joint view. It returns null if there is
        // no observer or no joint view in the chain.
        while (jv == null && observer != null) {
            if (observer instanceof MsgJointView) {
                jv = (MsgJointView) observer;
            }
            observer = observer.getNextObserver();
        }

        return jv;
    }


    /**
     * MsgDOFAxisController handles mouse events for dofs.
     *
     */
    protected class MsgDOFAxisController extends MouseInputAdapter {
        @Override
        public void mousePressed(MouseEvent event) {
            // Press and release only toggle the flag read by isDragging; the event itself is not
            // examined.
            dragging = true;
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            dragging = false;
        }


        protected boolean shouldProcessEvent() {
            boolean shouldProcess = false;

            // Events are never processed while editable is false.
            if (editable) {
                MsgJointView jv = getJointView();

                if (jv != null) {
                    // The event is processed only when this joint is the single selected view in
                    // its document and its motion is not defined parametrically.
                    shouldProcess = MsgViewUtil.getUniqueSelectedView(jv.getDocumentView()) == jv && !jv.isDefinedParametrically();
                }
            }

            return shouldProcess;

        }
    }
}
