/*
 * Keeps a cylindrical joint's scene node in step with its model parameters RotTranAxis, InitPos
 * and InitAng, and solves poses across the joint. getParameters reads the parameters under a read
 * lock into the "new" fields. updateGeometry copies them into the applied fields and pushes any
 * change to the node. modelChangedSinceLayout compares the two sets, plus the IC types captured in
 * layoutView. forwardSolveA and forwardSolveB derive one frame's pose from the other by sliding
 * along and turning about the shared axis, and inverseSolve writes InitAng and InitPos back from
 * two poses; a NaN in either number switches everything to the stored parametric offsets.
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
import com.tallezo.visualmodeling.msg.graphics.MsgCylindricalJoint;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

public class MsgCylindricalJointView extends MsgJointView {

    private static final long serialVersionUID = 5650724137373796955L;
    /**
     * Axis text last pushed to the node; it stays null until the first updateGeometry call sees a
     * non-null axis.
     */
    private String rotTranAxisUnitVec;
    /**
     * Values prefixed "new" are the latest read by getParameters, while the others are what the
     * node currently shows.
     */
    private String newRotTranAxisUnitVec;
    private float initPos = 0.0f;
    private float newInitPos, newInitAng, initAng = 0.0f;
    /**
     * IC types as seen at the last layout, compared in modelChangedSinceLayout to detect a switch
     * to or from IGNORE.
     */
    private MsgViewUtil.ICType lastTranType;
    private MsgViewUtil.ICType lastRotType;
    
    public MsgCylindricalJointView( VmIconModel model, MsgConstructDocView document ) throws WmiNoReadAccessException {
        super(model, document);
    }

    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        VmIconModel resultModel = (VmIconModel)getModel();
        return new MsgCylindricalJoint(resultModel.getComponentName(), resultModel);
    }

    
    public void layoutView() throws WmiNoReadAccessException {
        super.layoutView();
        lastTranType = this.getICType("MechTranTree");
        lastRotType = this.getICType("MechRotTree");
    }
    
    protected void getParameters() {
        VmIconModel model = (VmIconModel)getModel();
        // If the lock is not granted, nothing is read and the "new" fields keep their previous
        // values.
        if (WmiModelLock.readLock(model, false)) {
            try {
                for (VmSubmodel.VmModelParameter param : model.getParameters()) {
                    if ("RotTranAxis".equals(param.getName())) {
                        Dag dag = param.getValue();
                        // A non-text axis value is skipped, so the previously read axis stays in
                        // effect.
                        if (DagUtil.isText(dag)) {
                            newRotTranAxisUnitVec = dag.getData();
                        }
                    } else if ("InitPos".equals(param.getName())) {
                        // A NaN result here or for InitAng makes isDefinedParametrically true.
                        newInitPos = MsgViewUtil.parseNumberWithUnits(param);
                    } else if ("InitAng".equals(param.getName())) {
                        newInitAng = MsgViewUtil.parseNumberWithUnits(param);
                    }
                }
            } catch (WmiNoReadAccessException e){ 
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(model);
            }
        }
    }
    /**
     * Relies on getParameters having filled the "new" fields, and reports whether the node was
     * touched so the caller can refresh it.
     */
    protected boolean updateGeometry() throws WmiNoReadAccessException {
        MsgCylindricalJoint jointNode = (MsgCylindricalJoint)node;
        boolean changed = false;
        if (!this.isDefinedParametrically()) {
            if (initPos != newInitPos) {
                initPos = newInitPos;
                jointNode.updateTranslationControlGeometry(initPos);
                changed=true;
            }
            if (initAng != newInitAng) {
                initAng = newInitAng;
                jointNode.updateRotationControlGeometry(initAng);
                changed = true;
            }
            // A null applied axis forces the first push; a null read axis is skipped so the node
            // keeps its last axis, and the same text drives both the translation and rotation
            // axes.
            if ((rotTranAxisUnitVec == null) || (!rotTranAxisUnitVec.equals(newRotTranAxisUnitVec))) {
                if (newRotTranAxisUnitVec != null) {
                    rotTranAxisUnitVec = newRotTranAxisUnitVec;
                    jointNode.updateTransAxisUnitVec(rotTranAxisUnitVec);
                    jointNode.updateRotAxisUnitVec(rotTranAxisUnitVec);
                    changed = true;
                }
            }
        }
        return changed;
    }

    public String[] getPorts(Ray mouseRay) {
        Vector3f jointTrans;
        if (isDefinedParametrically()) {
            jointTrans = getParametricOffsetInFrameA();
        } else {         
            // Frame_b offset is the axis unit vector scaled by the applied position, e.g. axis
            // (0,0,1) with initPos 2 gives (0,0,2).
            Vector3f jointTranslation = MsgViewUtil.getUnitVector(rotTranAxisUnitVec);
            jointTrans = jointTranslation.mult(initPos);
        }
        return getJointPort(jointTrans, mouseRay);
    }
    
    public String[] getPortNames() {
        return new String[] {node.getName()+".frame_a", node.getName()+".frame_b"};
    }
    
    public Vector3f getPortTranslation(Ray mouseRay) {
        Vector3f jointTranslation;
        String[] portName = getPorts(mouseRay);
        if (portName.length > 0) {
            // A port name ending in "a" is frame_a, which sits at the joint origin.
            if (portName[0].endsWith("a")) {
                return new Vector3f(0,0,0);
            } else {
                if (!isDefinedParametrically()) {
                    jointTranslation = MsgViewUtil.getUnitVector(rotTranAxisUnitVec);
                    jointTranslation =jointTranslation.mult(initPos);
                    return jointTranslation;
                } else {
                    return getParametricOffsetInFrameA();
                }
            }
        }
        // Null when the ray picks no port.
        return null;
    }
    
    public MsgPosition forwardSolveA(MsgPosition b) throws WmiNoReadAccessException {
        Quaternion rotation = null;
        Vector3f translation = null;
        // Re-reads parameters, so the solve uses the latest model values rather than those applied
        // to the node.
        getParameters();
        if (this.isDefinedParametrically()) {
            return b.subtract(parametricDelta);
        } else {
            Vector3f unitVec = MsgViewUtil.getUnitVector(newRotTranAxisUnitVec);

            // The joint axis is turned into world space by b's orientation.
            Vector3f vectorInAWorld = b.getQ().mult(unitVec);

            if (this.getICType("MechTranTree") != MsgViewUtil.ICType.IGNORE) {
                // Example: b at (5,0,0), world axis (1,0,0), InitPos 2 puts a at (3,0,0); with
                // IGNORE the offset is dropped.
                translation = b.getV().subtract(vectorInAWorld.mult(newInitPos));
            } else {
                // Cloned so the returned pose does not share b's vector.
                translation = b.getV().clone();
            }
            if (this.getICType("MechRotTree") != MsgViewUtil.ICType.IGNORE) {
                rotation = new Quaternion();
                // The turn about the world-space axis is composed with b's orientation.
                rotation.fromAngleAxis(-1.0f * newInitAng, vectorInAWorld);
                rotation = rotation.mult(b.getQ());
            } else {
                rotation = b.getQ().clone();
            }

            return new MsgPosition(translation, rotation);
        }
    }

    public MsgPosition forwardSolveB(MsgPosition a) throws WmiNoReadAccessException {
        getParameters();
        if (this.isDefinedParametrically()) {
            // Mirrors forwardSolveA, which subtracts the same delta.
            return a.add(this.parametricDelta);
        } else {
            Vector3f unitVec = MsgViewUtil.getUnitVector(newRotTranAxisUnitVec);
            Vector3f vectorInBWorld = a.getQ().mult(unitVec);
            Vector3f translation;

            if (this.getICType("MechTranTree") != MsgViewUtil.ICType.IGNORE) {
                // Adds the offset that forwardSolveA subtracts, e.g. a at (3,0,0), axis (1,0,0),
                // InitPos 2 gives b at (5,0,0).
                translation = a.getV().add(vectorInBWorld.mult(newInitPos));
            } else {
                translation = a.getV().clone();
            }
            Quaternion rotation;
            if (this.getICType("MechRotTree") != MsgViewUtil.ICType.IGNORE) {
                rotation = new Quaternion();
                // Positive angle here, opposite to the negated angle in forwardSolveA.
                rotation.fromAngleAxis(newInitAng, vectorInBWorld);
                rotation = rotation.mult(a.getQ());
            } else {
                rotation = a.getQ().clone();
            }
            return new MsgPosition(translation, rotation);
        }
    }


    public void inverseSolve(MsgPosition a, MsgPosition b) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        getParameters();
        if (!isDefinedParametrically()) {
            Vector3f vectorInAWorld;
            Vector3f unitVec = MsgViewUtil.getUnitVector(newRotTranAxisUnitVec);
            vectorInAWorld = a.getQ().mult(unitVec);
            // An IGNORE type is turned into GUESS before the new InitAng and InitPos are written.
            if (getICType("MechTranTree") == MsgViewUtil.ICType.IGNORE) {
                updateICType("MechTranTree", MsgViewUtil.ICType.GUESS);
            }
            if (getICType("MechRotTree") == MsgViewUtil.ICType.IGNORE) {
                updateICType("MechRotTree", MsgViewUtil.ICType.GUESS);
            }
            // rotation of b relative to a, as angles
            float rotAngle;
            // Relative rotation inverse(qA)·qB, split into three angles by toAngles.
            Quaternion relQuaternion = a.getQ().inverse().mult(b.getQ());
            float angles[] = {0.0f, 0.0f, 0.0f};
            relQuaternion.toAngles(angles);
            
            // get the axis and type
            getParameters();
            // The returned index picks which angle is taken: 0–2 use angles[0..2] directly, 3–5
            // use angles[2], angles[1], angles[0] negated, and any other value yields 0.
            int anglePos = MsgViewUtil.getAnglesAndType(newRotTranAxisUnitVec, new float[] {0.0f,0.0f,0.0f});
            
            //return the angle about the correct axis
            switch (anglePos) {
                case 0 : rotAngle = angles[0];
                         break;
                case 1 : rotAngle = angles[1];
                         break;
                case 2 : rotAngle = angles[2];
                         break;
                case 3 : rotAngle = angles[2] * -1.0f;
                         break;
                case 4 : rotAngle = angles[1] * -1.0f;
                         break;
                case 5 : rotAngle = angles[0] * -1.0f;
                         break;
                default: rotAngle = 0;
            }
            Dag angle = DagUtil.createFloatDag(rotAngle);
            MsgViewUtil.updateModelParameter(this.getModel(),angle,"InitAng");
            float posInAWorld;
            Vector3f transVec = b.getV().subtract(a.getV());
            // Projects the displacement from a to b onto the world axis, e.g. a at origin, b at
            // (3,4,0), axis (1,0,0) gives InitPos 3.
            posInAWorld =  transVec.dot(vectorInAWorld);
            Dag pos = DagUtil.createFloatDag(posInAWorld);
            MsgViewUtil.updateModelParameter(this.getModel(), pos, "InitPos");
        }
    }

    public boolean modelChangedSinceLayout() throws WmiNoReadAccessException {
        getParameters();

        if (this.isDefinedParametrically()) {
            // A parametric joint is never reported as changed here.
            return false;
        }
        // The axis test is null-safe, so two null axes count as equal.
        if ((this.getICType("MechTranTree") != this.lastTranType) || 
            (this.getICType("MechRotTree") != this.lastRotType) ||
            !(newRotTranAxisUnitVec == null ? rotTranAxisUnitVec == null : newRotTranAxisUnitVec.equals(rotTranAxisUnitVec)) ||
            (newInitAng != initAng) ||
            (newInitPos != initPos)) {
            return true;
        }
        return false;
    }

    public boolean isDefinedParametrically() {
        // NaN in either number marks the joint parametric; a NaN never equals itself, so such a
        // joint also makes updateGeometry's comparisons differ.
        return Float.isNaN(newInitAng) || Float.isNaN(newInitPos);
    }

}
