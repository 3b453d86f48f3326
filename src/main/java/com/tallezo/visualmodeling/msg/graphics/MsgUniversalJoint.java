/*
 * Builds and drives the scene-graph geometry of a joint with two rotational degrees of freedom.
 * buildGeometry creates two rotation-axis DOF nodes with axis directions 0 and 1, plus a target
 * ball, attaches them as children, registers the DOFs and optionally hangs the joint under a
 * supplied parent node. The other methods forward radius, selection, angle and axis-vector updates
 * to those three children. buildGeometry must therefore run before any of them, since until then
 * the child fields are null.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.model.VmIconModel;

public class MsgUniversalJoint extends MsgJoint
{
	private static final long serialVersionUID = -7671851441479514471L;
	
	protected MsgRotationAxisDOF rotateAxis1;
    protected MsgRotationAxisDOF rotateAxis2;

    public MsgUniversalJoint(String name, VmIconModel model)
    {
        super(name, model);
    }

    // Creates required DOFs and sets MSG target system
    @Override
    public void buildGeometry(Node topMSGTarget)
    {
        // Both DOFs share the joint's name and pass null for the two middle constructor arguments;
        // the index given to setAxisDirection is what tells the two axes apart.
        rotateAxis1 = new MsgRotationAxisDOF(name, null, null, this.model);
        attachChild(rotateAxis1);
        rotateAxis1.setAxisDirection(0);
        addDOF(rotateAxis1);
        rotateAxis2 = new MsgRotationAxisDOF(name, null, null, this.model);
        attachChild(rotateAxis2);
        rotateAxis2.setAxisDirection(1);
        addDOF(rotateAxis2);

        this.targetBall = new MsgJointTarget(name);
        attachChild(targetBall);

        // The bound is set only after every child is attached, so the bound computation has the
        // DOFs and the target ball to work with.
        setModelBound(new BoundingBox());
        updateModelBound();
        // In case this joint is not the top MSG target, attach it to specified location
        if (topMSGTarget != null)
        	topMSGTarget.attachChild(this);
    }
    
	@Override
	public RenderState[] getRenderStates() 
	{
		return super.renderStateList;
	}

	@Override
	public void setBallRadius(float ballRadius)
	{
		// The radius goes to both axes and the target ball, so all three are drawn at one size.
		rotateAxis1.setBallRadius(ballRadius);
		rotateAxis2.setBallRadius(ballRadius);
		targetBall.setBallRadius(ballRadius);
	}
	
	@Override
    public String getVisibilityAttribute()
    {
    	return "ImpliedVisible";
    }
	
    @Override
    public void selectAll()
    {
    	this.rotateAxis1.select();
    	this.rotateAxis2.select();
    	this.targetBall.select();
    }

    @Override
    public void unselectAll()
    {
    	this.rotateAxis1.unSelect();
    	this.rotateAxis2.unSelect();
    	this.targetBall.unSelect();
    }
    
    /**
     * The angle is handed straight to the first axis DOF, which rebuilds its rotation control
     * geometry; updateRot2Ang does the same for the second axis.
     */
    public void updateRot1Ang(float rot1Ang)
    {
    	this.rotateAxis1.updateRotationControlGeometry(rot1Ang);
    }

    public void updateRot2Ang(float rot2Ang)
    {
    	this.rotateAxis2.updateRotationControlGeometry(rot2Ang);
    }
    
    public void updateAxis1UnitVec(String axisUnitVector)
    {
    	this.rotateAxis1.updateAxisUnitVec(axisUnitVector);
    }
    
    public void updateAxis2UnitVec(String axisUnitVector)
    {
    	this.rotateAxis2.updateAxisUnitVec(axisUnitVector);
    }   
}
