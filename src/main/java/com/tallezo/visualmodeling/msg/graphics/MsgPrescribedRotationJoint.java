/*
 * Draws a joint as three rotation-axis controls plus a target sphere, all children of this node.
 * buildGeometry creates them, registers each control with addDOF so the dragging query in MsgJoint
 * covers it, attaches the joint to the scene when one is given, and turns the X and Y controls
 * into place. The radius and selection methods only forward to those children, so they need
 * buildGeometry to have run first.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

/**
 * MSGPrescribedRotationJoint represents a rotation with elementary Rotation around X, Y and Z axes.
 * 
 * 
 */
public class MsgPrescribedRotationJoint extends MsgJoint
{
	private static final long serialVersionUID = -4447730249029640922L;

	protected MsgRotationAxisDOF rotateXAxis;
	protected MsgRotationAxisDOF rotateYAxis;
	protected MsgRotationAxisDOF rotateZAxis;

	public MsgPrescribedRotationJoint(String name, VmIconModel model)
	{
		super(name, model);
	}

	public void buildGeometry(Node scene)
	{
		rotateXAxis = new MsgRotationAxisDOF(name, null, null, model);
		attachChild(rotateXAxis);
		rotateXAxis.setAxisDirection(X);
		this.addDOF(rotateXAxis);

		rotateYAxis = new MsgRotationAxisDOF(name, null, null, model);
		attachChild(rotateYAxis);
		rotateYAxis.setAxisDirection(Y);
		this.addDOF(rotateYAxis);

		rotateZAxis = new MsgRotationAxisDOF(name, null, null, model);
		attachChild(rotateZAxis);
		rotateZAxis.setAxisDirection(Z);
		this.addDOF(rotateZAxis);

		targetBall = new MsgJointTarget(name);
		this.attachChild(targetBall);

		setModelBound(new BoundingBox());
		this.updateModelBound();

		if (scene != null)
		{
			scene.attachChild(this);
		}
		float[] angles;
		Quaternion rotation = null;

		angles = new float[]{0.0f, 0.0f, 0.0f}; //x, y, z

		//update X axis
		rotateXAxis.unSelect(); //color it as deselected

		// The array holds Euler angles about x, y and z: PI/2 about y turns local +Z onto +X. Each
		// Quaternion is new, so reusing the array later does not change this rotation.
		angles[0] = 0.0f;
		angles[1] = (float) Math.PI / 2.0f;
		rotation = new Quaternion(angles);
		rotateXAxis.setLocalRotation(rotation);

		//update Y axis
		rotateYAxis.unSelect(); //color it as deselected

		// -PI/2 about x turns +Z onto +Y; angles[1] must go back to 0 or the earlier y turn would
		// be added. The Z control stays unrotated.
		angles[0] = -(float) Math.PI / 2.0f;
		angles[1] = 0.0f;
		rotation = new Quaternion(angles);
		rotateYAxis.setLocalRotation(rotation);

		MsgSceneUtils.msgUpdateRenderStates(this);
	}

	@Override
	public RenderState[] getRenderStates()
	{
		return renderStateList;
	}

	@Override
	public void setBallRadius(float ballRadius)
	{
		rotateXAxis.setBallRadius(ballRadius);
		rotateYAxis.setBallRadius(ballRadius);
		rotateZAxis.setBallRadius(ballRadius);
		targetBall.setBallRadius(ballRadius);

	}

	@Override
	public String getVisibilityAttribute()
	{
		return "ImpliedVisible";
	}

	@Override
	public void selectAll() {
		targetBall.select();
		rotateXAxis.select();
		rotateYAxis.select();
		rotateZAxis.select();
		
	}

	@Override
	public void unselectAll() {
		targetBall.unSelect();
		rotateXAxis.unSelect();
		rotateYAxis.unSelect();
		rotateZAxis.unSelect();
		
	}

}
