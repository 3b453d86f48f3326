package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Vector3f;
import com.jme.scene.shape.Sphere;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

/**
 * MsgJointTarget represents a sphere which is placed at the origin of a local coordinate system on a joint.
 * 
 * 
 */
public class MsgJointTarget extends MsgNode
{
	private static final long serialVersionUID = -7738257189309674637L;
	
	/**
	 * Tessellation of the sphere, reused when its radius changes.
	 */
	private int zSamples = 25;
	private int radialSamples = 50;
	private float ballRadius = 1.0f;
	protected Sphere ball;

	/**
	 * Constructor
	 * 
	 * @param name
	 *        Name of the target geometry
	 */
	public MsgJointTarget(String name)
	{
		super(name);
		makeJointTargetGeometry(name);
		setModelBound(new BoundingBox());
		this.updateModelBound();
		setBaseMaterialKey(MsgMaterials.Material.RotateDof);
		MsgSceneUtils.msgUpdateRenderStates(this);
	}

	/**
	 * Constructs and places a sphere geometry
	 * 
	 * @param nodeName
	 *        Name of the parent
	 */
	private void makeJointTargetGeometry(String nodeName)
	{
		ball = new Sphere(nodeName + "-ball", zSamples, radialSamples, ballRadius);
		this.attachChild(ball);
		ball.setModelBound(new BoundingBox());
		ball.updateModelBound();
	}

	/**
	 * Updates the sphere geometry if the ball radius has changed
	 */
	private void rebuildJointTargetGeometry()
	{
		// The sphere stays centred on the node origin, whatever the radius.
		ball.setData(new Vector3f(0.0f, 0.0f, 0.0f), zSamples, radialSamples, ballRadius);
		ball.updateModelBound();
	}

	/**
	 * Sets ball radius
	 */
	protected void setBallRadius(float ballRadius)
	{
		this.ballRadius = ballRadius;
		this.rebuildJointTargetGeometry();
		this.updateModelBound();
	}

	/**
	 * Selecting hides the ball and unselecting shows it again.
	 */
	public void select()
	{
		MsgSceneUtils.setVisibility(ball, false);
	}

	/**
	 * Implementation of unselect from Msg DragProxy
	 */
	public void unSelect()
	{
		MsgSceneUtils.setVisibility(ball, true);
	}

}
