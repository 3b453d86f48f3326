/*
 * Draws a cylindrical joint from three children: a translation control, a rotation control and a
 * target ball. buildGeometry creates them, binds the translation control to the model's InitPos
 * value and the rotation control to InitAng (both as FLOAT entries), and registers both controls
 * as degrees of freedom. The update, selection and radius methods all use these children, so
 * buildGeometry must run before them.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.scene.Node;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

/**
 * A graphical cylindrical joint.
 */
public class MsgCylindricalJoint extends MsgJoint
{

    private static final long serialVersionUID = 5412454869542116906L;

    /**
     * Translation graphical element.
     */
    protected MsgTranslationAxisDOF translateAxis;

    /**
     * Rotation graphical element.
     */
    protected MsgRotationAxisDOF rotateAxis;

    /**
     * Constructor with specified name.
     * 
     * @param name
     * @param model
     */
    public MsgCylindricalJoint(String name, VmIconModel model)
    {
        super(name, model);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void buildGeometry(Node pickNode)
    {
        translateAxis = new MsgTranslationAxisDOF(this.name, "InitPos",
            MsgViewUtil.DagType.FLOAT, this.model);
        attachChild(translateAxis);
        // both controls act along the z axis
        translateAxis.setAxisDirection(2);
        this.addDOF(translateAxis);

        rotateAxis = new MsgRotationAxisDOF(this.name, "InitAng", MsgViewUtil.DagType.FLOAT, this.model);
        attachChild(rotateAxis);
        rotateAxis.setAxisDirection(2);
        this.addDOF(rotateAxis);

        targetBall = new MsgJointTarget(name);
        attachChild(targetBall);

        setModelBound(new BoundingBox());
        updateModelBound();
        if (pickNode != null) {
            pickNode.attachChild(this);

        }
    }

    /**
     * Passes straight to the translation control.
     */
    public void updateTranslationControlGeometry(float initPos)
    {
        translateAxis.updateTranslationControlGeometry(initPos);
    }

    /**
     * Passes straight to the rotation control.
     */
    public void updateRotationControlGeometry(float initAng)
    {
        rotateAxis.updateRotationControlGeometry(initAng);
    }

    public void updateRotAxisUnitVec(String axisUnitVec)
    {
        rotateAxis.updateAxisUnitVec(axisUnitVec);
    }

    public void updateTransAxisUnitVec(String axisUnitVec)
    {
        translateAxis.updateAxisUnitVec(axisUnitVec);
    }

    /**
     * Unlike setSelected, this touches only the three children and leaves the joint's own selected
     * state and render states alone.
     */
    @Override
    public void unselectAll()
    {
        translateAxis.unSelect();
        rotateAxis.unSelect();
        this.targetBall.unSelect();
    }

    @Override
    public void setBallRadius(float radius)
    {
        translateAxis.setBallRadius(radius);
        rotateAxis.setBallRadius(radius);
        this.targetBall.setBallRadius(radius);
    }

    @Override
    public void setSelected(boolean select)
    {
        // The joint's own state is set first, then the children. After that, MsgSceneUtils
        // rebuilds the render states and updateRenderState pushes them, so the new selection look
        // shows.
        if (select == false) {
            super.setSelected(false);

            translateAxis.unSelect();
            rotateAxis.unSelect();
            this.targetBall.unSelect();
        } else {
            super.setSelected(true);
            translateAxis.select();
            rotateAxis.select();
            this.targetBall.select();
        }
        MsgSceneUtils.msgUpdateRenderStates(this);
        // updating visual state of this model
        this.updateRenderState();
    }

    @Override
    public String getVisibilityAttribute()
    {
        return "ImpliedVisible";
    }

    @Override
    public void selectAll()
    {
        // Like unselectAll, this changes only the children and refreshes no render states.
        translateAxis.select();
        rotateAxis.select();
        this.targetBall.select();
    }
}
