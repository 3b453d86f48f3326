/*
 * Builds and drives the scene-graph node for a joint with one rotational degree of freedom.
 * buildGeometry creates a rotation-axis DOF pointing along Z and bound to the "InitAng" float
 * parameter, then a joint target, and attaches both as children. The remaining methods forward
 * radius, selection, angle and axis-vector changes to those two children, so they depend on
 * buildGeometry having run first.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

/**
 * A revolute joint allows a rotation about a fixed axis.
 */
public class MsgRevoluteJoint extends MsgJoint {

	private static final long serialVersionUID = 6788454674292102387L;
	protected MsgRotationAxisDOF rotateAxis;

    public MsgRevoluteJoint(String name, VmIconModel model){
		super(name, model);
	}
	
	public void buildGeometry(Node node)
	{
        // The DOF's dagType is FLOAT, so its drag writes a single float into "InitAng" rather than
        // one slot of a vector parameter.
        rotateAxis = new MsgRotationAxisDOF(name, "InitAng", MsgViewUtil.DagType.FLOAT, model);
        attachChild(rotateAxis);
        rotateAxis.setAxisDirection(Z);

        addDOF(rotateAxis);

        // Add the target to the end of the lower link.
        targetBall = new MsgJointTarget(name);
        attachChild(targetBall);

		setModelBound(new BoundingBox());
		updateModelBound();
        // A null node leaves the joint built but detached, so the caller must attach it itself.
        if (node != null){
            node.attachChild(this);
        }
	}

    public RenderState[] getRenderStates() {
        return renderStateList;
    }

    /**
     * Resizes both children to the same radius; rotateAxis recomputes all its part sizes from this
     * value.
     */
    public void setBallRadius(float ballRadius)
    {
        rotateAxis.setBallRadius(ballRadius);
        targetBall.setBallRadius(ballRadius);
    }

    public String getVisibilityAttribute()
    {
        return "ImpliedVisible";
    }

    public void selectAll()
    {
        targetBall.select();
        rotateAxis.select();
        updateRenderState();
    }

    public void unselectAll()
    {
        targetBall.unSelect();
        rotateAxis.unSelect();
    }

    public void updateRotatAng(float rotatAng)
    {
    	rotateAxis.updateRotationControlGeometry(rotatAng);
    }

    public void updateAxisUnitVec(String axisUnitVec)
    {
    	rotateAxis.updateAxisUnitVec(axisUnitVec);
    }

}
