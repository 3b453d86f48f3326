/*
 * Draws and solves a sliding joint, where frame_b sits at frame_a's position moved along a text
 * axis by a scalar distance. getParameters reads the "TranAxis" and "InitPos" model parameters
 * into the pending new* fields. updateGeometry copies those into the applied fields and pushes
 * them to the MsgPrismaticJoint node, and modelChangedSinceLayout compares pending against applied
 * values. The forward solves move between frames by the axis, turned by the given frame's rotation
 * and scaled by the position. inverseSolve writes the measured distance back to InitPos. A NaN
 * InitPos makes the joint parametric, and parametricDelta then replaces the axis arithmetic.
 */
package com.tallezo.visualmodeling.msg.view;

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
import com.tallezo.visualmodeling.msg.graphics.MsgPrismaticJoint;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

public class MsgPrismaticJointView extends MsgJointView {
    private static final long serialVersionUID = -3701763295322330240L;

    // current values
    private String tranAxisUnitVec;
    /**
     * Pending axis from the last getParameters call; a non-text TranAxis leaves the earlier value,
     * or null, in place.
     */
    private String newTranAxisUnitVec;
    private float initPos;

    /**
     * Pending position; it starts at 0 until the first read, and NaN switches every solve to the
     * parametric path.
     */
    private float newInitPos;
    /**
     * Tree type seen at the last layout, so modelChangedSinceLayout can detect a change of type
     * alone.
     */
    private MsgViewUtil.ICType lastType;

    public MsgPrismaticJointView(VmIconModel iconModel, MsgConstructDocView documentView)
            throws WmiNoReadAccessException {
        super(iconModel, documentView);

        initPos = 0.0f;
    }

    @Override
    protected void getParameters() {
        VmIconModel m = (VmIconModel) getModel();
        // The read happens only if the lock is granted; otherwise the pending fields keep their
        // earlier values. The unlock sits inside this branch so it only pairs with a granted lock.
        if (WmiModelLock.readLock(m, false)) {
            try {
                for (VmSubmodel.VmModelParameter parameter : m.getParameters()) {
                    if ("TranAxis".equals(parameter.getName())) {
                        Dag d = parameter.getValue();
                        if (DagUtil.isText(d)) {
                            newTranAxisUnitVec = d.getData();
                        }
                    } else if ("InitPos".equals(parameter.getName())) {
                        newInitPos = MsgViewUtil.parseNumberWithUnits(parameter);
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

        // Taken after the base layout so it matches the state that layout used.
        lastType = getICType("MechTranType");
    }

    @Override
    protected boolean updateGeometry() {
        MsgPrismaticJoint j = (MsgPrismaticJoint) node;
        boolean reselect = false;

        // A NaN never equals initPos, so without the parametric guard NaN would be pushed to the
        // node on every update.
        if (!isDefinedParametrically() && initPos != newInitPos) {
            initPos = newInitPos;
            j.updateTranPos(initPos);
            reselect = true;
        }

        // A null pending axis is skipped so the node keeps its last axis; the null test on the
        // applied value lets the first axis read always be applied.
        if ((tranAxisUnitVec == null || !tranAxisUnitVec.equals(newTranAxisUnitVec)) && newTranAxisUnitVec != null) {
            this.tranAxisUnitVec = newTranAxisUnitVec;
            j.updateAxis(tranAxisUnitVec);
            reselect = true;
        }

        return reselect;
    }

    @Override
    public String[] getPorts(Ray r) {
        Vector3f trans;
        if (isDefinedParametrically()) {
            trans = getParametricOffsetInFrameA();
        } else {
            // Applied values, not pending ones, so the picked port matches what is drawn; a unit
            // axis (1,0,0) with initPos 2 gives (2,0,0).
            trans = MsgViewUtil.getUnitVector(tranAxisUnitVec).mult(initPos);
        }

        return getJointPort(trans, r);
    }

    @Override
    public String[] getPortNames() {

        return new String[] { node.getName() + ".frame_a", node.getName() + ".frame_b" };
    }

    /**
     * Returns the translation for port identified by the passed in ray.
     * If the identified port is frame_a, then the origin (0,0,0) is
     * returned. Otherwise the translation along the joint axis is returned.
     * Currently we presume that the rotation for the port is the
     * identity
     */
    @Override
    public Vector3f getPortTranslation(Ray r) {

        // Only the first returned port decides; the two names differ in their final letter, so
        // endsWith("a") separates frame_a from frame_b. An empty result gives null.
        String[] ports = getPorts(r);
        // pick the joint port closest to the passed in ray
        if (ports.length > 0) {
            // frame_a is always the identity
            if (ports[0].endsWith("a"))
                return new Vector3f(0, 0, 0);
            else {
                Vector3f trans;
                if (isDefinedParametrically()) {
                    trans = getParametricOffsetInFrameA();
                } else {
                    trans = MsgViewUtil.getUnitVector(tranAxisUnitVec).mult(initPos);
                }
                return trans;
            }
        }
        return null;
    }

    @Override
    public MsgPosition forwardSolveA(MsgPosition bPos) throws WmiNoReadAccessException {
        if (isDefinedParametrically())
            return bPos.subtract(parametricDelta);

        MsgPosition parentA = null;
        // With the tree type IGNORE the joint adds no offset and both frames coincide.
        if (this.getICType("MechTranTree") != MsgViewUtil.ICType.IGNORE) {
            // Refreshes the pending fields so the solve uses current model values rather than the
            // last laid-out ones.
            getParameters();
            // The axis is rotated into world space by frame B's orientation before it is scaled by
            // the offset. Frame B's position minus that vector gives the parent.
            Vector3f diff = bPos.getQ().mult(MsgViewUtil.getUnitVector(newTranAxisUnitVec)).multLocal(newInitPos);
            // Example: bPos at (5,0,0) with identity rotation, axis (1,0,0) and position 2 gives a
            // parent at (3,0,0); the rotation is cloned so the result shares no object with bPos.
            parentA = new MsgPosition(bPos.getV().subtract(diff), bPos.getQ().clone());
        } else {
            parentA = bPos.clone();
        }
        return parentA;
    }

    @Override
    public MsgPosition forwardSolveB(MsgPosition parentB) throws WmiNoReadAccessException {
        if (isDefinedParametrically())
            return parentB.add(parametricDelta);

        MsgPosition childB = null;
        if (this.getICType("MechTranTree") != MsgViewUtil.ICType.IGNORE) {
            getParameters();
            // Mirror of forwardSolveA: with parent (1,0,0), identity rotation, axis (1,0,0) and
            // position 2 the child lands at (3,0,0).
            Vector3f diff = parentB.getQ().mult(MsgViewUtil.getUnitVector(newTranAxisUnitVec)).multLocal(newInitPos);
            childB = new MsgPosition(parentB.getV().add(diff), parentB.getQ().clone());
        } else {
            childB = parentB.clone();
        }

        return childB;
    }

    @Override
    public void inverseSolve(MsgPosition a, MsgPosition b) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (isDefinedParametrically())
            return;

        MsgViewUtil.ICType tranType = getICType("MechTranTree");
        if (tranType == MsgViewUtil.ICType.IGNORE) {
            // The forward solves ignore InitPos under IGNORE, so the type is raised to GUESS for
            // the value written below to take effect.
            updateICType("MechTranTree", MsgViewUtil.ICType.GUESS);
        }

        // get the most current translation parameters
        getParameters();

        /* transform the translation axis into modeler coords */
        Vector3f tAxis = a.getQ().mult(MsgViewUtil.getUnitVector(newTranAxisUnitVec));

        /*
         * difference between the translation of component b and component a
         * projected along the axis of translation
         */
        float position = b.getV().subtract(a.getV()).dot(tAxis);

        // Only the part of the gap along the axis is kept: a at the origin with identity rotation,
        // b at (3,4,0) and axis (1,0,0) give 3, dropping the 4.
        Dag pos = DagUtil.createFloatDag(position);
        MsgViewUtil.updateModelParameter(getModel(), pos, "InitPos");
    }

    @Override
    public boolean modelChangedSinceLayout() throws WmiNoReadAccessException {
        // Has the side effect of refreshing the pending fields that the next updateGeometry
        // applies.
        getParameters();
        MsgViewUtil.ICType nt = this.getICType("MechTranType");
        // tranAxisUnitVec is still null while no axis has been applied since construction.
        return !isDefinedParametrically()
                && (!(tranAxisUnitVec == null ? newTranAxisUnitVec == null : tranAxisUnitVec.equals(newTranAxisUnitVec)) || initPos != newInitPos || lastType != nt);
    }

    @Override
    public boolean isDefinedParametrically() {
        // Tests the pending value, so the answer reflects the last getParameters call, not the
        // last layout.
        return Float.isNaN(newInitPos);
    }

    @Override
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        VmIconModel iconModel = (VmIconModel) getModel();
        // updateGeometry casts node to MsgPrismaticJoint, so the node made here must be of that
        // class.
        return new MsgPrismaticJoint(iconModel.getComponentName(), iconModel);
    }

}
