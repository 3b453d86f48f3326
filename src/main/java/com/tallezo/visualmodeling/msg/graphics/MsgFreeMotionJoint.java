package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

/**
 * A class that represents a visual FreeMotionJoint.
 *
 */
public class MsgFreeMotionJoint extends MsgJoint {

    private static final long serialVersionUID = 6707117104271315393L;

    protected MsgTranslationAxisDOF translateXAxis;
    protected MsgTranslationAxisDOF translateYAxis;
    protected MsgTranslationAxisDOF translateZAxis;

    protected MsgRotationAxisDOF rotateXAxis;
    protected MsgRotationAxisDOF rotateYAxis;
    protected MsgRotationAxisDOF rotateZAxis;

    protected MsgJointTarget targetBall;
    protected MsgJointConnector jointConnector = null;

    /**
     * Constructs a visual FreeMotionJoint with the given document node name
     * 
     * @param p_nodeName
     * @param p_model
     */
    public MsgFreeMotionJoint(final String p_nodeName, final VmIconModel p_model) {
        super(p_nodeName, p_model);
    }

    /**
     * Assembles the visual FreeMotionJoint from other simple visual shapes
     * 
     */
    @Override
    public void buildGeometry(final Node p_sim) {
        // Build the geometry
        this.translateXAxis = new MsgTranslationAxisDOF(this.name, "InitPos", MsgViewUtil.DagType.FLOAT_3_0, model);
        this.attachChild(this.translateXAxis);
        this.translateXAxis.setAxisDirection(0);
        this.addDOF(this.translateXAxis);

        this.translateYAxis = new MsgTranslationAxisDOF(this.name, "InitPos", MsgViewUtil.DagType.FLOAT_3_1, model);
        this.attachChild(this.translateYAxis);
        this.translateYAxis.setAxisDirection(1);
        this.addDOF(this.translateYAxis);

        this.translateZAxis = new MsgTranslationAxisDOF(this.name, "InitPos", MsgViewUtil.DagType.FLOAT_3_2, model);
        this.attachChild(this.translateZAxis);
        this.translateZAxis.setAxisDirection(2);
        this.addDOF(this.translateZAxis);

        // The rotation axes are created with null attribute and type, so they do not bind to any
        // document value here.
        this.rotateXAxis = new MsgRotationAxisDOF(this.name, null, null, model);
        this.attachChild(this.rotateXAxis);
        this.rotateXAxis.setAxisDirection(0);
        this.addDOF(this.rotateXAxis);

        this.rotateYAxis = new MsgRotationAxisDOF(this.name, null, null, model);
        this.attachChild(this.rotateYAxis);
        this.rotateYAxis.setAxisDirection(1);
        this.addDOF(this.rotateYAxis);

        this.rotateZAxis = new MsgRotationAxisDOF(this.name, null, null, model);
        this.attachChild(this.rotateZAxis);
        this.rotateZAxis.setAxisDirection(2);
        this.addDOF(this.rotateZAxis);

        this.targetBall = new MsgJointTarget(this.name);
        this.attachChild(this.targetBall);

        this.jointConnector = new MsgJointConnector(this.name);
        this.attachChild(this.jointConnector);

        // The bound is computed after all children are attached, so it covers the axes, target
        // ball and connector.
        setModelBound(new BoundingBox());
        updateModelBound();

        // A null parent is allowed; the joint is then built but not placed in any scene.
        if (p_sim != null) {
            p_sim.attachChild(this);
        }

        // Orient the individual axes with local rotations
        final float[] f3 = new float[] { 0.0f, 0.0f, 0.0f };
        Quaternion quat = null;

        this.translateXAxis.unSelect();
        // The shared f3 array carries Euler angles into each Quaternion; each block resets the
        // entries it changed so earlier rotations do not leak into the next axis.
        f3[1] = (float) (Math.PI / 2.0f); // rotate to show X axis
        quat = new Quaternion(f3);
        this.translateXAxis.setLocalRotation(quat);

        this.translateYAxis.unSelect();
        // Entry 1 is reset to zero here because the X-axis block left pi/2 in it; without the
        // reset the Y axis would get a combined rotation.
        f3[0] = -(float) (Math.PI / 2.0f); // rotate to show Y axis
        f3[1] = 0.0f;
        quat = new Quaternion(f3);
        this.translateYAxis.setLocalRotation(quat);

        this.translateZAxis.unSelect();
        // Z axis stays as is

        this.rotateXAxis.unSelect();
        // f3 still holds the Y-axis setting from the translation block, so entry 0 must be cleared
        // before reusing it for the X rotation axis.
        f3[0] = 0.0f; // rotate to show X axis
        f3[1] = (float) (Math.PI / 2.0f);
        quat = new Quaternion(f3);
        this.rotateXAxis.setLocalRotation(quat);

        this.rotateYAxis.unSelect();
        f3[0] = -(float) (Math.PI / 2.0f); // rotate to show Y axis
        f3[1] = 0.0f;
        quat = new Quaternion(f3);
        this.rotateYAxis.setLocalRotation(quat);

        this.rotateZAxis.unSelect();
        // Z axis stays as is

        this.targetBall.unSelect();

        // Render states are refreshed only after every child is attached and oriented, so all
        // parts of the joint pick them up.
        MsgSceneUtils.msgUpdateRenderStates(this);

        // The radius comes from the current canvas panel, so this method needs a canvas panel to
        // exist when geometry is built.
        this.setBallRadius(VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo().getBallRadius());
    }

    /**
     * Returns the array of render states
     * 
     * @return the array of render states
     * 
     */
    @Override
    public RenderState[] getRenderStates() {
        return renderStateList;
    }

    /**
     * Sets the ball radius for the visual FreeMotionJoint.
     * 
     * @param p_ballRadius
     */
    @Override
    public void setBallRadius(final float p_ballRadius) {

        // buildGeometry must run before this, since every part is created there and a null part
        // would throw.
        this.translateXAxis.setBallRadius(p_ballRadius);
        this.translateYAxis.setBallRadius(p_ballRadius);
        this.translateZAxis.setBallRadius(p_ballRadius);

        this.rotateXAxis.setBallRadius(p_ballRadius);
        this.rotateYAxis.setBallRadius(p_ballRadius);
        this.rotateZAxis.setBallRadius(p_ballRadius);

        this.targetBall.setBallRadius(p_ballRadius);
        this.jointConnector.setBallRadius(p_ballRadius);
    }

    /**
     * Get the visibility attribute name
     */
    @Override
    public String getVisibilityAttribute() {
        return "ImpliedVisible";
    }

    /**
     * Unselects all geometry in the visual FreeMotionJoint
     */
    @Override
    public void unselectAll() {

        this.rotateXAxis.unSelect();
        this.rotateYAxis.unSelect();
        this.rotateZAxis.unSelect();

        this.translateXAxis.unSelect();
        this.translateYAxis.unSelect();
        this.translateZAxis.unSelect();

        // The joint connector has no selection state here and stays as it is.
        this.targetBall.unSelect();
    }

    /**
     * updateXTrans
     * 
     * @param xTrans
     *            update the x-translation
     */
    public void updateXTrans(final float xTrans) {

        this.translateXAxis.updateTranslationControlGeometry(xTrans);
    }

    /**
     * updateYTrans
     * 
     * @param yTrans
     *            update the y-translation
     */
    public void updateYTrans(final float yTrans) {

        this.translateYAxis.updateTranslationControlGeometry(yTrans);
    }

    /**
     * updateZTrans
     * 
     * @param zTrans
     *            update the z-translation
     */
    public void updateZTrans(final float zTrans) {

        this.translateZAxis.updateTranslationControlGeometry(zTrans);
    }

    /**
     * updateXRot
     * 
     * @param xRot
     *            update the x-rotation
     */
    public void updateXRot(final float xRot) {

        this.rotateXAxis.updateRotationControlGeometry(xRot);
    }

    /**
     * updateYRot
     * 
     * @param yRot
     *            update the y-rotation
     */
    public void updateYRot(final float yRot) {

        this.rotateYAxis.updateRotationControlGeometry(yRot);
    }

    /**
     * updateZRot
     * 
     * @param zRot
     *            update the z-rotation
     */
    public void updateZRot(final float zRot) {

        this.rotateZAxis.updateRotationControlGeometry(zRot);
    }

    /**
     * updateConnector
     * 
     * @param p_vector
     *            The connection parameters for the joint connector
     */
    public void updateConnector(final Vector3f p_vector) {

        // Parameters are set before the geometry update so the rebuilt connector uses the new
        // values.
        this.jointConnector.setJointConnectionParameters(p_vector);
        this.jointConnector.updateJointConnectorGeometry();
    }

    /**
     * Selects all geometry in the visual FreeMotionJoint
     */
    @Override
    public void selectAll() {

        this.rotateXAxis.select();
        this.rotateYAxis.select();
        this.rotateZAxis.select();

        this.translateXAxis.select();
        this.translateYAxis.select();
        this.translateZAxis.select();

        // The joint connector is left out of selection, just as in unselectAll.
        this.targetBall.select();
    }
}
