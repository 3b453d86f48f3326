package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.shape.Cylinder;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

/**
 * MsgJointConnector is a simple cylinder between ground and a joint DOFes: Prismatic, Rotational or General. Used to
 * visualize the connection
 * 
 * 
 */
public class MsgJointConnector extends MsgNode
{
	private static final long serialVersionUID = -4059450134521144585L;

	/**
	 * Tessellation and size used for both the initial build and every rebuild.
	 */
	private int axisSamples = 5;
	private int radialSamples = 50;
	private float cylinderRadius = 0.5f;
	private float cylinderHeight = 1f;
	protected Cylinder cylinder;
	private Quaternion connectorOrientation = new Quaternion();

	public MsgJointConnector(String name)
	{
		super(name);
		makeJointConnectorGeometry(name);
		setModelBound(new BoundingBox());
		this.updateModelBound();
		setBaseMaterialKey(MsgMaterials.Material.Green);
		MsgSceneUtils.msgUpdateRenderStates(this);
	}

	/**
	 * Initially constructs and places the cylinder geometry that represents the connection
	 * 
	 * @param nodeName
	 *        Name of the parent
	 */
	private void makeJointConnectorGeometry(String nodeName)
	{
		cylinder = new Cylinder(nodeName + "-JointConnector_Cylinder", axisSamples, radialSamples, cylinderRadius,
			cylinderHeight);
		// Shifting the cylinder up by half its height makes it run from the node origin along +Z,
		// so the node's rotation alone aims it.
		cylinder.getLocalTranslation().set(0.0f, 0.0f, cylinderHeight / 2);
		cylinder.setModelBound(new BoundingBox());
		cylinder.updateModelBound();
		this.attachChild(cylinder);
		this.getLocalRotation().set(connectorOrientation);
	}

	/**
	 * Rebuilds the cylinder from the current radius, height and orientation
	 */
	public void updateJointConnectorGeometry()
	{
		cylinder.setRadius(cylinderRadius); cylinder.setHeight(cylinderHeight);
		cylinder.getLocalTranslation().set(0.0f, 0.0f, cylinderHeight / 2);
		cylinder.updateModelBound();
		this.getLocalRotation().set(connectorOrientation);
	}

	protected void setBallRadius(float ballRadius)
	{
		// The connector is drawn a third as thick as the ball. Example: a ball radius of 1.5 gives
		// a cylinder radius of 0.5.
		this.cylinderRadius = ballRadius / 3.0f;
		this.updateJointConnectorGeometry();
		this.updateModelBound();
	}

	public void select()
	{
	}

	/**
	 * Implementation of unSelect from MsgDragProxy
	 */
	public void unSelect()
	{
	}

	/**
	 * Stores only the length and orientation. The caller must call updateJointConnectorGeometry
	 * for them to take effect.
	 */
	public void setJointConnectionParameters(Vector3f targetPos)
	{
		Vector3f origin = new Vector3f(0f, 0f, 0f);
		// The distance from the origin becomes the height. Example: a target of (3,4,0) gives a
		// height of 5.
		cylinderHeight = FastMath.sqrt(origin.distanceSquared(targetPos));
		// With a zero-length target, lookAt has no direction, so the previous orientation is kept.
		if ((cylinderHeight) > 0f)
		{
			connectorOrientation.lookAt(targetPos, new Vector3f(0f, 0f, 1f));
		}
	}
}
