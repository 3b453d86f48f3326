package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.scene.Node;
import com.jme.scene.shape.Cylinder;
import com.jme.scene.state.RenderState;

/**
 * A rigid frame, drawn as a cylinder of unit height.
 */
public class MsgRigidFrame extends MsgAbstractTwoFrame
{

	private static final long serialVersionUID = -3043727614924861575L;

	private Cylinder _cylinder;

	int axisSamples;
	int radialSamples;
	float radius;
	float height;
	boolean closed = true;
	boolean inverted = false;

	public MsgRigidFrame(String frameName)
	{
		super(frameName);
	}

	public void buildGeometry(Node node) {

	    //values chosen for a height of 1
		//the radius is later mapped to half the ball radius (see below)
		axisSamples = 10;
		radialSamples = 50;
		radius = 0.05f;
		height = 1f;

		//create a cylinder
		_cylinder = new Cylinder(this.name + "-Cylinder", axisSamples, radialSamples, radius, height, closed);
		// The cylinder is centred on its origin, so moving it by half its height of 1 puts its
		// ends at z = 0 and z = 1.
		_cylinder.setLocalTranslation(0, 0, 0.5f);//translate so that the ends are at 0 and 1
		attachChild(_cylinder);

        // Update the absolute coordinates.
        updateWorldVectors();

        if (node != null){
            node.attachChild(this);
        }
        
        _cylinder.setModelBound(new BoundingBox());
        _cylinder.updateModelBound();
    }


    /**
     * Radius is half the ball radius, for example ball radius 0.2 gives a 0.1 radius cylinder;
     * height stays 1.
     */
    public void setBallRadius(float ballRadius) {

    	_cylinder.setRadius(ballRadius / 2);
    	_cylinder.setHeight(height);
        _cylinder.updateModelBound();
    }

    public RenderState[] getRenderStates() {
        return null;
    }

    public String getVisibilityAttribute()
    {
        return "ImpliedVisible";
    }

	public void release() {
		this._cylinder = null;
		super.release();
	}
}
