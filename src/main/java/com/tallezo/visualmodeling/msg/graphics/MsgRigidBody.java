/*
 * Builds a rigid body's visual node: a sphere of radius 0.1 and a MsgAxis created with size 0.2,
 * both attached as children. When position is set, the node is moved to its first row.
 * setBallRadius later regenerates the sphere and sets the axis length to twice the radius, so it
 * needs buildGeometry to have run. release drops both child references before delegating to the
 * superclass.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.shape.Sphere;
import com.jme.scene.state.RenderState;

/**
 * A rigid body, drawn as a ball with a coordinate axis.
 */
public class MsgRigidBody extends MsgSimulationElement {

	private static final long serialVersionUID = 3293509292616371496L;
	/**
	 * These sample counts are public, static and mutable, and they are shared by every instance;
	 * they are read at build time and again on each setBallRadius.
	 */
	public static int Z_SAMPLES = 25;
    public static int RADIAL_SAMPLES = 50;

	private Sphere ball;
    private MsgAxis axis;

    public MsgRigidBody(String bodyName)
    {
        super(bodyName);
    }

    public void buildGeometry(Node node) {

        ball = new Sphere(this.name + "-ball", Z_SAMPLES, RADIAL_SAMPLES, 0.1f);
        axis = new MsgAxis(this.name + "-axis", true, 0.2f);
        attachChild(ball);
        attachChild(axis);

        if (position != null){
            // Only the first row of position is used, as x, y and z; a null position leaves the
            // translation unchanged.
            localTranslation = new Vector3f(position[0][0], position[0][1], position[0][2]);
        }
        // Update the absolute coordinates.
        updateWorldVectors();

        if (node != null){
            node.attachChild(this);
        }

        ball.setModelBound(new BoundingBox());
        ball.updateModelBound();
        axis.setModelBound(new BoundingBox());
        axis.updateModelBound();
    }

    public void updateModelBound()
    {
    	super.updateModelBound();            
        updateWorldBound();
    }

    public void setBallRadius(float ballRadius)
    {
        // Rebuilds the sphere around the local origin with the same tessellation. For example,
        // ballRadius 0.3 gives a sphere of radius 0.3 and an axis of length 0.6.
        ball.setData(new Vector3f(0.0f, 0.0f, 0.0f), Z_SAMPLES, RADIAL_SAMPLES, ballRadius);
        ball.updateModelBound();
        axis.setLength(ballRadius * 2.0f);
        axis.updateModelBound();
    }

    public RenderState[] getRenderStates() {
        return null;
    }

    public String getVisibilityAttribute()
    {
        return "ImpliedVisible";
    }

    public void release() {
    	this.axis = null;
    	this.ball = null;
    	super.release();
    }
}
