package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;

public class MsgMassPosition extends MsgFixedFrameView.MsgFixedFramePosition {

    private MsgViewUtil.ICType tranType;
    private MsgViewUtil.ICType rotType;
    private MsgViewUtil.ICType maxType;
    private float[] angles;

    /**
     * Creates a position object.  Additionally this stores
     * necessary information to recompute the vector in a parameterized form.
     *
     * @param v the position of this point
     * @param q the quaternion to be stored in this object
     * @param tranType the initial condition type of the translation
     * @param rotType the initial condition type of the rotation
     * @param angles the rotation angles
     * @param type the type of this rotation
     */
    public MsgMassPosition(Vector3f v, Quaternion q, MsgViewUtil.ICType tranType, MsgViewUtil.ICType rotType, float[] angles, MsgViewUtil.RotationType type) {
        super(v, q, false, type);
        this.angles = angles;
        this.tranType = tranType;
        this.rotType = rotType;

        // The overall type is the strongest of the two: ENFORCE over GUESS over IGNORE, e.g. GUESS
        // translation with IGNORE rotation gives GUESS.
        if (tranType == MsgViewUtil.ICType.ENFORCE || rotType == MsgViewUtil.ICType.ENFORCE) {
            maxType = MsgViewUtil.ICType.ENFORCE;
        }
        else if (tranType == MsgViewUtil.ICType.GUESS || rotType == MsgViewUtil.ICType.GUESS) {
            maxType = MsgViewUtil.ICType.GUESS;
        }
        else {
            maxType = MsgViewUtil.ICType.IGNORE;
        }
    }

    public MsgViewUtil.ICType getIcEnforced() {
        return maxType;
    }

    public MsgViewUtil.ICType getTranType() {
        return tranType;
    }

    public MsgViewUtil.ICType getRotType() {
        return rotType;
    }

    public float[] getAngles() {
        return angles;
    }

    public boolean isDefinedParametically() {
        Vector3f v = getV();

        // Without angles the position cannot be parametric; otherwise any NaN among the three
        // coordinates or the first three angles marks it so, which needs at least three angles.
        if (this.angles == null) {
            return false;
        }

        return Float.isNaN(v.x) || Float.isNaN(v.y) || Float.isNaN(v.z) ||
                Float.isNaN(this.angles[0]) || Float.isNaN(this.angles[1]) || Float.isNaN(this.angles[2]);
    }
}
