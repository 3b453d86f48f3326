/*
 * Draws and solves a hinge joint, where frame_b shares frame_a's position and is turned about a
 * text axis by an angle. getParameters reads "RotAxis" and "InitAng" into the pending new* fields.
 * updateGeometry applies them to the MsgRevoluteJoint node, and modelChangedSinceLayout compares
 * pending against applied values. The forward solves build a quaternion from the pending angle and
 * axis, while inverseSolve extracts Euler angles of the relative rotation and picks one by axis
 * type to store as InitAng. A NaN InitAng makes the joint parametric.
 */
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
import com.tallezo.visualmodeling.msg.graphics.MsgRevoluteJoint;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

public class MsgRevoluteJointView extends MsgJointView {
    // parameters
    private String rotAxisUnitVec;
    /**
     * Pending axis text; it stays null until a text RotAxis is read.
     */
    private String newRotAxisUnitVec;
    private float initAng;

    /**
     * Pending angle; NaN marks the joint as parametric.
     */
    private float newInitAng;
    /**
     * "MechRotTree" type seen at the last layout, the same key the solves test.
     */
    private MsgViewUtil.ICType lastICType;

    public MsgRevoluteJointView(VmIconModel iconModel, MsgConstructDocView documentView)
            throws WmiNoReadAccessException {
        super(iconModel, documentView);
        initAng = 0.0f;
    }

    @Override
    protected void getParameters() {
        VmIconModel m = (VmIconModel) getModel();
        // Reads only under a granted lock; otherwise the pending fields are left unchanged.
        if (WmiModelLock.readLock(m, false)) {
            try {
                for (VmSubmodel.VmModelParameter parameter : m.getParameters()) {
                    if ("RotAxis".equals(parameter.getName())) {
                        Dag d = parameter.getValue();
                        if (DagUtil.isText(d)) {
                            newRotAxisUnitVec = d.getData();
                        }
                    } else if ("InitAng".equals(parameter.getName())) {
                        newInitAng = MsgViewUtil.parseNumberWithUnits(parameter);
                    }
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(m);
            }
        }
    }

    @Override
    public void layoutView() throws WmiNoReadAccessException {
        super.layoutView();

        lastICType = getICType("MechRotTree");
    }

    @Override
    protected boolean updateGeometry() {
        boolean reselect = false;
        MsgRevoluteJoint j = (MsgRevoluteJoint) node;

        // Unlike the sliding joint, the axis is also left alone while the joint is parametric.
        if (!isDefinedParametrically()) {
            if (initAng != newInitAng) {
                initAng = newInitAng;
                j.updateRotatAng(initAng);
                reselect = true;
            }

            // A null pending axis is skipped; the first non-null axis always applies because the
            // applied one starts null.
            if ((rotAxisUnitVec == null || !rotAxisUnitVec.equals(newRotAxisUnitVec)) && newRotAxisUnitVec != null) {
                rotAxisUnitVec = newRotAxisUnitVec;

                j.updateAxisUnitVec(rotAxisUnitVec);
                reselect = true;
            }
        }
        return reselect;
    }

    @Override
    public String[] getPorts(Ray r) {
        // No ray test is done: both ports are always returned, frame_a first.
        return new String[] { node.getName() + ".frame_a", node.getName() + ".frame_b" };
    }
    
    @Override
    public String[] getPortNames() {

        return new String[] { node.getName() + ".frame_a", node.getName() + ".frame_b" };
    }

    @Override
    public Vector3f getPortTranslation(Ray r) {
        // joint ports always have an offset of 0,0,0 for a revolute joint
        return new Vector3f(0, 0, 0);
    }

    @Override
    public MsgPosition forwardSolveA(MsgPosition frameB) throws WmiNoReadAccessException {

        // Read before the parametric test, so that test sees the current InitAng.
        getParameters();
        MsgPosition parentA = null;

        if (isDefinedParametrically())
            return frameB.subtract(parametricDelta);

        MsgViewUtil.ICType rType = this.getICType("MechRotTree");
        if (rType == MsgViewUtil.ICType.IGNORE) {
            // Under IGNORE the angle is not applied and frame_a equals frame_b.
            parentA = frameB.clone();
        } else {
            Vector3f rotAxis = MsgViewUtil.getVectorFromString(newRotAxisUnitVec);
            Quaternion q = new Quaternion();
            // The quaternion is built about the axis in frame A's local coordinates.
            // The angle is passed unchanged, so it is assumed to be in radians.
            q.fromAngleAxis(newInitAng, rotAxis);
            // Undoes forwardSolveB: multiplying by the inverse turn on the right gives back
            // frame_a's rotation, and the position is copied because a hinge does not translate.
            parentA = new MsgPosition(frameB.getV().clone(), frameB.getQ().mult(q.inverse()));
        }

        return parentA;
    }

    @Override
    public MsgPosition forwardSolveB(MsgPosition frameA) throws WmiNoReadAccessException {
        getParameters();
        MsgPosition childB = null;

        if (isDefinedParametrically())
            return frameA.add(parametricDelta);

        MsgViewUtil.ICType rType = this.getICType("MechRotTree");
        if (rType == MsgViewUtil.ICType.IGNORE) {
            childB = frameA.clone();
        } else {
            Vector3f rotAxis = MsgViewUtil.getVectorFromString(newRotAxisUnitVec);
            Quaternion q = new Quaternion();
            q.fromAngleAxis(newInitAng, rotAxis);
            // The turn is composed on the right, so it is about the axis in frame_a's own axes.
            childB = new MsgPosition(frameA.getV().clone(), frameA.getQ().mult(q));
        }

        return childB;
    }

    @Override
    public void inverseSolve(MsgPosition a, MsgPosition b) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (isDefinedParametrically())
            return;

        // get the rotation between the two frames
        Quaternion diff = a.getQ().inverse().mult(b.getQ());
        float[] angles = diff.toAngles(new float[3]);
        float angle = 0.0f;

        // get the most current rotation parameters
        getParameters();

        // Codes 0 to 2 take angles[0], [1], [2] directly; codes 3 to 5 take angles[2], [1], [0]
        // negated. Any other code leaves angle at 0, which is then written as InitAng.
        switch (MsgViewUtil.getAnglesAndType(newRotAxisUnitVec, new float[3])) {
        case 0:
            angle = angles[0];
            break;
        case 1:
            angle = angles[1];
            break;
        case 2:
            angle = angles[2];
            break;
        case 3:
            angle = -angles[2];
            break;
        case 4:
            angle = -angles[1];
            break;
        case 5:
            angle = -angles[0];
            break;
        }

        // set the initAng parameter for this revolute joint
        Dag pos = DagUtil.createFloatDag(angle);
        // Written before the type change below, which only affects later forward solves.
        MsgViewUtil.updateModelParameter(getModel(), pos, "InitAng");

        MsgViewUtil.ICType rType = this.getICType("MechRotTree");
        if (rType == MsgViewUtil.ICType.IGNORE) {
            // Raised from IGNORE so the forward solves start applying the angle just stored.
            updateICType("MechRotTree", MsgViewUtil.ICType.GUESS);
        }
    }

    @Override
    public boolean modelChangedSinceLayout() throws WmiNoReadAccessException {
        // Refreshes the pending fields as a side effect, ready for the next updateGeometry.
        getParameters();
        // newRotAxisUnitVec is null while no text RotAxis parameter has been read.
        return !isDefinedParametrically()
                && (initAng != newInitAng || !(newRotAxisUnitVec == null ? rotAxisUnitVec == null : newRotAxisUnitVec.equals(rotAxisUnitVec)) || this
                        .getICType("MechRotTree") != lastICType);
    }

    @Override
    public boolean isDefinedParametrically() {
        // Uses the pending angle, so it reflects the last parameter read.
        return Float.isNaN(newInitAng);
    }

    @Override
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        VmIconModel iconModel = (VmIconModel) getModel();
        // Must produce a MsgRevoluteJoint, since updateGeometry casts node to that class.
        return new MsgRevoluteJoint(iconModel.getComponentName(), iconModel);
    }

}
