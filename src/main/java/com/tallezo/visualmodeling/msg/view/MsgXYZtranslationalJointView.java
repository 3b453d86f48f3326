package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.graphics.MsgXYZtranslationalJoint;

/**
 * MsgXYZtranslationalJointView is the view class for a XYZ translational joint.
 * It extends MsgJointView, which it overrides for connector mods
 * and hit-detections.
 */
public class MsgXYZtranslationalJointView extends MsgJointView {

    private static final long serialVersionUID = 8706967073801783482L;

    //xyz initial displacement
    private float initPosX = 0f;
    private float newInitPosX;
    private float initPosY = 0f;
    private float newInitPosY;
    private float initPosZ = 0f;
    private float newInitPosZ;

    //IC types
    private MsgViewUtil.ICType lastTranType;

    /**
     * MsgXYZtranslationalJointView constructor.
     *
     *
     * @param model uitk.model of the jointView.
     * @param parent MsgConstructDocView parent of this jointView.
     */
    public MsgXYZtranslationalJointView(VmIconModel model, MsgConstructDocView parent) throws WmiNoReadAccessException {
        super(model, parent);
        // update the node with the initial parameter values, so that the node
        // has its internal tree state before an inverse solve is performed
        Vector3f initPos = getInitPos();
        // The node is assumed to be a MsgXYZtranslationalJoint, as created by
        // createCompatibleNode.
        MsgXYZtranslationalJoint xyzT = (MsgXYZtranslationalJoint) node;
        xyzT.updateJointConnector(initPos);
    }

    /**
     * gets the parameters from the uitks model
     *
     */
    protected void getParameters() {
        VmIconModel model = (VmIconModel) getModel();
        // The lock is tried without waiting; if it is not acquired the pending coordinates keep
        // their previous values.
        boolean readLockAcquired = WmiModelLock.readLock(model, false);
        if (readLockAcquired) {
            try {

                // Only a branch-valued "InitPos" parameter is read; any other value leaves the
                // pending coordinates unchanged.
                for (VmSubmodel.VmModelParameter param : model.getParameters()) {

                    if ("InitPos".equals(param.getName())) {
                        if (com.tallezo.client.dag.DagUtil.isBranchDag(param.getValue())) {
                            float[] initPosition = {0f, 0f, 0f};
                            // The initializer is replaced by the triple read from the parameter,
                            // so the zero defaults never reach the fields.
                            initPosition = MsgViewUtil.getParamTriple(param);
                            newInitPosX = initPosition[0];
                            newInitPosY = initPosition[1];
                            newInitPosZ = initPosition[2];
                        }
                    }
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(model);
            }
        }
    }

    /**
     * If the model has changed, it updates its geometry as well as the local
     * storage of model parameters.
     */
    protected boolean updateGeometry() {
        boolean changed = false;
        MsgXYZtranslationalJoint xyzT = (MsgXYZtranslationalJoint) node;
        // A NaN in any pending coordinate means the position is parametric, so no geometry is
        // updated and false is returned.
        if (!isDefinedParametrically()) {
            // Each axis is pushed to the node only when its pending value differs, then the
            // connector is rebuilt once for all changed axes.
            if (initPosX != newInitPosX) {
                initPosX = newInitPosX;
                xyzT.updateXTran(initPosX);
                changed = true;
            }
            if (initPosY != newInitPosY) {
                initPosY = newInitPosY;
                xyzT.updateYTran(initPosY);
                changed = true;
            }
            if (initPosZ != newInitPosZ) {
                initPosZ = newInitPosZ;
                xyzT.updateZTran(initPosZ);
                changed = true;
            }
            if (changed) {
                Vector3f pos = getInitPos();
                xyzT.updateJointConnector(pos);
            }
        }
        return changed;
    }

    /**
     * remember parameters from last layout, so we can tell if this view's model
     * has changed.
     *
     */
    public void layoutView() throws WmiNoReadAccessException {
        super.layoutView();
        // The translation IC type is remembered so modelChangedSinceLayout can detect a change to
        // it.
        lastTranType = getICType("MechTranType");
    }
    
    /**
     * returns the port(s) this Translational Joint View is connected to
     *
     * @return array of port names
     */
    public String[] getPorts(Ray ray) {
        Vector3f v;
        // Parametric joints use the parametric delta; otherwise the last applied initial position
        // is used.
        if (isDefinedParametrically()) {
            v = getParametricOffsetInFrameA();
        } else {
            v = new Vector3f(initPosX, initPosY, initPosZ);
        }
        return getJointPort(v, ray);
    }

    public String[] getPortNames() {
        return new String[]{node.getName()+".frame_a", node.getName()+".frame_b"};
    }

    /**
     * returns the port translation to be used for collision detection
     *
     * @return port translation
     */
    public Vector3f getPortTranslation(Ray ray) {
        String[] ps = getPorts(ray);
        if (ps.length > 0) {
            // A port name ending in "a" is treated as frame_a, which sits at the joint origin;
            // frame_b sits at the offset.
            if (ps[0].endsWith("a")) {
                return new Vector3f(0f, 0f, 0f);
            } else {
                Vector3f v;
                if (isDefinedParametrically()) {
                    v = getParametricOffsetInFrameA();
                } else {
                    v = new Vector3f(initPosX, initPosY, initPosZ);
                }

                return v;
            }

        }
        // Null is returned when the ray hits no port.
        return null;
    }

    /**
     * This is the initial forward solve step occurring before any branching.  We set the positions
     * of all the status objects in the corresponding branch nodes and transform the local branch position
     * to reference its connecting node frame position.
     */
    public MsgPosition forwardSolveA(MsgPosition referenceFramePosition) throws WmiNoReadAccessException {
        // Parameters are re-read first so the solve uses current model values, not the ones
        // applied at the last layout.
        getParameters();
        MsgPosition newPos;
        if (isDefinedParametrically()) {
            newPos = referenceFramePosition.subtract(parametricDelta);
        } else {
            Vector3f pos;
            // With the tree IC type IGNORE the offset is not applied and the body shares the
            // reference position; e.g. reference (5,0,0) with InitPos (1,2,0) gives (4,-2,0) here
            // and (6,2,0) in forwardSolveB.
            if (getICType("MechTranTree") != MsgViewUtil.ICType.IGNORE) {
                pos = referenceFramePosition.getV().subtract(newInitPosX, newInitPosY, newInitPosZ);
            } else {
                pos = referenceFramePosition.getV().clone();
            }
            // The orientation is cloned so the returned position does not share the reference
            // quaternion.
            newPos = new MsgPosition(pos, referenceFramePosition.getQ().clone());
        }
        return newPos;
    }

    /**
     * This is the secondary forward solve step where we use the translation and rotation of
     * the "second" body in the branch to set it's position.  The translation is transformed
     * to reference the connection frame.
     */
    public MsgPosition forwardSolveB(MsgPosition referenceFramePosition) throws WmiNoReadAccessException {
        getParameters();
        MsgPosition newPos;
        if (isDefinedParametrically()) {
            newPos = referenceFramePosition.add(parametricDelta);
        } else {
            Vector3f pos;
            if (getICType("MechTranTree") != MsgViewUtil.ICType.IGNORE) {
                pos = referenceFramePosition.getV().add(newInitPosX, newInitPosY, newInitPosZ);
            } else {
                pos = referenceFramePosition.getV().clone();
            }
            newPos = new MsgPosition(pos, referenceFramePosition.getQ().clone());
        }
        return newPos;
    }

    /**
     * stores the offset between the two reference frame positions as the initial position
     */
    public void inverseSolve(MsgPosition referenceFramePosition, MsgPosition newReferenceFramePosition) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (!isDefinedParametrically()) {
            // An IGNORE tree type is raised to GUESS so the newly stored offset is used by later
            // forward solves.
            if (getICType("MechTranTree") == MsgViewUtil.ICType.IGNORE) {
                updateICType("MechTranTree", MsgViewUtil.ICType.GUESS);
            }
            // The stored initial position is the new frame position minus the old one, e.g.
            // (3,1,0) minus (1,1,0) gives (2,0,0).
            Vector3f newInitPos = newReferenceFramePosition.getV().subtract(referenceFramePosition.getV());
            MsgViewUtil.updateModel3FloatParameter(getModel(), newInitPos, "InitPos");
        }
    }

    /**
     * returns true if the VmIcon model has changed since last layout
     */
    public boolean modelChangedSinceLayout() throws WmiNoReadAccessException {
        getParameters();
        // Parametric joints never report a change; otherwise any axis difference or a changed
        // MechTranType counts.
        return (!isDefinedParametrically() &&
                ((initPosX != newInitPosX) ||
                (initPosY != newInitPosY) ||
                (initPosZ != newInitPosZ) ||
                (lastTranType != getICType("MechTranType"))));
    }

    public boolean isDefinedParametrically() {
        // NaN marks a coordinate as parametric; NaN never equals itself, so the comparisons
        // elsewhere rely on this check first.
        return ((Float.isNaN(newInitPosX) || Float.isNaN(newInitPosY ) || Float.isNaN(newInitPosZ)));
    }

    /**
     * gets init position vector from parameters
     *
     * @return initial positon vector
     */
    private Vector3f getInitPos() {
        return new Vector3f(initPosX, initPosY, initPosZ);
    }

    @Override
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        VmIconModel iModel = (VmIconModel) getModel();
        return new MsgXYZtranslationalJoint(iModel.getComponentName(), iModel);
    }
}
