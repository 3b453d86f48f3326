package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.graphics.MsgUniversalJoint;
import java.util.Objects;

/**
 * Universal joint view: two rotation axes and two initial angles, taken from InitAng[0] and
 * InitAng[1].
 */
public class MsgUniversalJointView extends MsgJointView {

    private static final long serialVersionUID = -1376667232596784533L;

    // Unit vector for the first rotation axis
    private String rotAxis1UnitVec;
    private String newRotAxis1UnitVec;

    // Unit vector for the second rotation axis
    private String rotAxis2UnitVec;
    private String newRotAxis2UnitVec;

    // Initial position angles
    private float initAng1 = 0.0f;
    /**
     * The new* fields hold the latest values read from the model; the unprefixed fields hold what
     * was last applied to the node.
     */
    private float newInitAng1;

    private float initAng2 = 0.0f;
    private float newInitAng2;

    // Rotation Type, (Guess/Calc for inverse solve)
    private MsgViewUtil.ICType lastRotType;

    public MsgUniversalJointView(VmIconModel model, MsgConstructDocView docView) throws WmiNoReadAccessException {
        super(model, docView);
    }

    @Override
    protected void getParameters() {

        VmIconModel model = (VmIconModel) getModel();

        // The parameters are read only when the read lock is granted without waiting; otherwise
        // the previous new* values stay in place.
        if (WmiModelLock.readLock(model, false)) {
            try {
                for (VmSubmodel.VmModelParameter param : model.getParameters()) {

                    if ("RotAxis1".equals(param.getName())) {
                        Dag dag = param.getValue();
                        if (DagUtil.isText(dag)) {
                            newRotAxis1UnitVec = dag.getData();
                        }
                    }

                    if ("RotAxis2".equals(param.getName())) {
                        Dag dag = param.getValue();
                        if (DagUtil.isText(dag)) {
                            newRotAxis2UnitVec = dag.getData();
                        }
                    }

                    if ("InitAng".equals(param.getName())) {
                        // Only a branch Dag is read as a triple; other forms leave the old angles
                        // unchanged.
                        if (DagUtil.isBranchDag(param.getValue())) {
                            float[] defaultVal = new float[] { 0.0f, 0.0f, 0.0f };
                            float[] val = MsgViewUtil.getParamTriple(param);
                            newInitAng1 = val[0];
                            newInitAng2 = val[1];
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

    @Override
    protected boolean updateGeometry() {
        MsgUniversalJoint universalJoint = (MsgUniversalJoint) node;
        boolean parameterChanged = false;

        // A parametrically defined joint, with either angle NaN, never updates the node geometry.
        if (!isDefinedParametrically()) {
            // check if the intitial angle has changed
            if (initAng1 != newInitAng1) {
                initAng1 = newInitAng1;
                universalJoint.updateRot1Ang(initAng1);
                parameterChanged = true;
            }
            if (initAng2 != newInitAng2) {
                initAng2 = newInitAng2;
                universalJoint.updateRot2Ang(initAng2);
                parameterChanged = true;
            }

            // check if the rotation unit vector 1 has changed
            if (rotAxis1UnitVec == null || !rotAxis1UnitVec.equals(newRotAxis1UnitVec)) {
                if (newRotAxis1UnitVec != null) {
                    rotAxis1UnitVec = newRotAxis1UnitVec;
                    universalJoint.updateAxis1UnitVec(rotAxis1UnitVec);
                    parameterChanged = true;
                }
            }
            // check if the rotation unit vector 2 has changed
            if (rotAxis2UnitVec == null || !rotAxis2UnitVec.equals(newRotAxis2UnitVec)) {
                if (newRotAxis2UnitVec != null) {
                    rotAxis2UnitVec = newRotAxis2UnitVec;
                    universalJoint.updateAxis2UnitVec(rotAxis2UnitVec);
                    parameterChanged = true;
                }
            }
        }

        return parameterChanged;
    }

    @Override
    public void layoutView() throws WmiNoReadAccessException {
        super.layoutView();

        // Store the rotation type
        lastRotType = getICType("MechRotTree");
    }

    /*
     * Returns names of ports attached to this component. A prefix to the port
     * names is supplied to give the caller some context as to which component
     * is hosting these ports.
     */
    @Override
    public String[] getPorts(Ray pickRay) {
        return new String[] { node.getName() + ".frame_a", node.getName() + ".frame_b" };
    }

    /*
     * Returns names of available ports attached to this component.
     */
    @Override
    public String[] getPortNames() {
        return new String[] { node.getName() + ".frame_a", node.getName() + ".frame_b" };
    }

    /*
     * Returns a zero translation for every port.
     */
    @Override
    public Vector3f getPortTranslation(Ray pickRay) {
        return new Vector3f(0, 0, 0);
    }

    @Override
    public MsgPosition forwardSolveA(MsgPosition pA) throws WmiNoReadAccessException {
        getParameters(); // for updated value

        if (isDefinedParametrically()) {
            return pA.subtract(parametricDelta);
        } else {

            Vector3f vec1 = MsgViewUtil.getUnitVector(newRotAxis1UnitVec);
            Quaternion q1 = new Quaternion();
            q1.fromAngleAxis(newInitAng1, vec1);

            // UnitVector 2, turned by the first rotation, in frame A's coordinates.
            Vector3f vec2 = (q1.mult(MsgViewUtil.getUnitVector(newRotAxis2UnitVec)));
            Quaternion q2 = new Quaternion();
            q2.fromAngleAxis(newInitAng2, vec2);

            // combine the rotations
            Quaternion quat = (q1.mult(q2));

            // Removes the joint rotation from frame B's orientation to recover frame A; the
            // translation passes through unchanged.
            Quaternion newQuat = (pA.getQ()).mult(quat.inverse());
            return new MsgPosition((pA.getV()).clone(), newQuat);
        }
    }

    @Override
    public MsgPosition forwardSolveB(MsgPosition pB) throws WmiNoReadAccessException {
        getParameters(); // for updated value

        if (isDefinedParametrically()) {
            return pB.add(parametricDelta);
        } else {
            // Both axes are taken in frame A's coordinates, as in forwardSolveA.
            Vector3f vec1 = MsgViewUtil.getUnitVector(newRotAxis1UnitVec);
            Quaternion q1 = new Quaternion();
            q1.fromAngleAxis(newInitAng1, vec1);

            Vector3f vec2 = (q1.mult(MsgViewUtil.getUnitVector(newRotAxis2UnitVec)));
            Quaternion q2 = new Quaternion();
            q2.fromAngleAxis(newInitAng2, vec2);

            // combine the rotations
            Quaternion newQuat = ((pB.getQ()).mult(q1)).mult(q2);
            return new MsgPosition((pB.getV()).clone(), newQuat);
        }
    }

    /**
     * Marks the rotation initial condition as a guess unless the joint is
     * defined parametrically.
     * 
     * @param pA
     *            the position of the first frame
     * @param pB
     *            the position of the second frame
     **/
    @Override
    public void inverseSolve(MsgPosition pA, MsgPosition pB) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (!isDefinedParametrically()) {
            updateICType("MechRotTree", MsgViewUtil.ICType.GUESS);
        }
    }

    @Override
    public boolean modelChangedSinceLayout() throws WmiNoReadAccessException {
        getParameters();
        // A stored axis may still be null before updateGeometry has applied one; the comparison
        // allows for that.
        return (!isDefinedParametrically()) && (initAng1 != newInitAng1 || initAng2 != newInitAng2
                || !Objects.equals(rotAxis1UnitVec, newRotAxis1UnitVec) || !Objects.equals(rotAxis2UnitVec, newRotAxis2UnitVec) || lastRotType != getICType("MechRotTree"));
    }

    @Override
    public boolean isDefinedParametrically() {
        // A NaN initial angle marks the joint as parametric; delta-based solving then replaces the
        // axis-angle rotation.
        return Float.isNaN(newInitAng1) || Float.isNaN(newInitAng2);
    }

    @Override
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        VmIconModel model = (VmIconModel) getModel();
        return new MsgUniversalJoint(model.getComponentName(), model);
    }

}
