/*
 * Draws a joint as three translation-axis controls plus a target sphere, all children of this
 * node. buildGeometry creates them, registers each with addDOF so the dragging query in MsgJoint
 * covers it, attaches the joint to the scene when one is given, and swings the X and Y controls
 * into place while the Z control is left unrotated. The radius and selection methods forward to
 * the children and need buildGeometry to have run, as the fields stay null until then.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.model.VmIconModel;

/**
 * MsgPrescribedTranslationJoint represents a translation along the X, Y and Z axes.
 * The origin of the sphere represents the joint origin; the translational
 * DOFes are rendered with respect to this frame.
 * 
 *
 */

public class MsgPrescribedTranslationJoint extends MsgJoint
{
	private static final long serialVersionUID = 4033048641003466493L;
	
	protected MsgTranslationAxisDOF translateXAxis;
	protected MsgTranslationAxisDOF translateYAxis;
	protected MsgTranslationAxisDOF translateZAxis;


	/**
	 * Protected, so only classes in this package or subclasses can create this joint.
	 */
	protected MsgPrescribedTranslationJoint(String name, VmIconModel model) 
	{
		super(name, model);
	}

	public void buildGeometry(Node scene)
	{

		translateXAxis = new MsgTranslationAxisDOF(name, null, null, model);
		attachChild(translateXAxis);
		translateXAxis.setAxisDirection(X);
		this.addDOF(translateXAxis);

		translateYAxis = new MsgTranslationAxisDOF(name, null, null, model);
		attachChild(translateYAxis);
		translateYAxis.setAxisDirection(Y);
		this.addDOF(translateYAxis);

		translateZAxis = new MsgTranslationAxisDOF(name, null, null, model);
		attachChild(translateZAxis);
		translateZAxis.setAxisDirection(Z);
		this.addDOF(translateZAxis);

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
		translateXAxis.unSelect(); //color it as deselected

		// angles holds x, y, z Euler angles, with angles[0] still 0 here; PI/2 about y turns local
		// +Z onto +X.
		angles[1] = (float) Math.PI / 2.0f;
		rotation = new Quaternion(angles);
		translateXAxis.setLocalRotation(rotation);

		//update Y axis
		translateYAxis.unSelect(); //color it as deselected

		angles[0] = -(float) Math.PI / 2.0f;
		// Reset so the Y control gets only the -PI/2 turn about x, which maps +Z onto +Y.
		angles[1] = 0.0f;
		rotation = new Quaternion(angles);
		translateYAxis.setLocalRotation(rotation);
	}

	@Override
	public RenderState[] getRenderStates()
	{
		return renderStateList;
	}

	@Override
	public void setBallRadius(float ballRadius)
	{
		translateXAxis.setBallRadius(ballRadius);
		translateYAxis.setBallRadius(ballRadius);
		translateZAxis.setBallRadius(ballRadius);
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
		translateXAxis.select();
		translateYAxis.select();
		translateZAxis.select();
		
	}

	@Override
	public void unselectAll() {
		targetBall.unSelect();
		translateXAxis.unSelect();
		translateYAxis.unSelect();
		translateZAxis.unSelect();
		
	}

}
