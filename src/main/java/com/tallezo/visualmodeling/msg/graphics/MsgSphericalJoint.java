/*
 * Builds an interactive spherical joint from three rotation controls, one per axis, plus a target
 * ball. All four are children of this node. buildGeometry creates and registers the controls,
 * bounds the node and attaches it to an optional root. It then turns the X and Y controls so that
 * the three form an Euler angle frame. The selection, radius and angle methods forward to these
 * controls, so buildGeometry must run first or the fields are still null.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.model.VmIconModel;

public class MsgSphericalJoint 
    extends MsgJoint
{
    private static final long serialVersionUID = -6877249285594867420L;

    protected MsgRotationAxisDOF rotateXAxis;
    protected MsgRotationAxisDOF rotateYAxis;
    protected MsgRotationAxisDOF rotateZAxis;

    public MsgSphericalJoint(String name, VmIconModel model)
    {
        super(name, model);
    }
    
    public void buildGeometry(Node root)
    {
		// The three controls differ only in axis direction. Each is attached as a child and
		// registered with addDOF.
		this.rotateXAxis = new MsgRotationAxisDOF(name, null, null, model);
		this.attachChild(rotateXAxis);
		rotateXAxis.setAxisDirection(X);		
		addDOF(rotateXAxis);

		this.rotateYAxis = new MsgRotationAxisDOF(name, null, null, model);
		this.attachChild(rotateYAxis);
		rotateYAxis.setAxisDirection(Y);		
		addDOF(rotateYAxis);

		this.rotateZAxis = new MsgRotationAxisDOF(name, null, null, model);
		this.attachChild(rotateZAxis);
		rotateZAxis.setAxisDirection(Z);		
		addDOF(rotateZAxis);

		// targetBall is inherited. selectAll, unselectAll and setBallRadius use it together with
		// the three axis controls.
		targetBall = new MsgJointTarget(name);
		this.attachChild(targetBall);

		// Set the model bound to be a bounding box
        this.setModelBound(new BoundingBox());

        this.updateModelBound();

        
        // A null root leaves the joint unattached but still fully built.
        if (root != null) root.attachChild(this);
        
        // Set the rotations so that the controls form an Euler angle frame.
		float[] angles = new float[3];
		// One array is reused. The X step makes it (0, HALF_PI, 0), and the Y step changes both
		// entries to give (-HALF_PI, 0, 0). The Z control keeps its identity rotation.
		angles[0] = angles[1] = angles[2] = 0.0f;	
		
		Quaternion rotQ;
		
		// Turn the X control a quarter turn about the y axis.
		rotateXAxis.unSelect();	
		angles[0] = 0; angles[1] = FastMath.HALF_PI;
		rotQ = new Quaternion(angles); 
		rotateXAxis.setLocalRotation(rotQ); 
	
		// Turn the Y control a quarter turn back about the x axis.
		rotateYAxis.unSelect();	
		angles[0] = -FastMath.HALF_PI; angles[1] = 0.0f;
		rotQ = new Quaternion(angles); 
		rotateYAxis.setLocalRotation(rotQ); 

    }
    
    
	/**
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#getRenderStates()
	 */
    public RenderState[] getRenderStates() 
    {	
    	// Returns the inherited list unchanged; unlike the sphere, no colour is set here.
    	return renderStateList;
    }

    /**
     * The same radius goes to all three axis controls and to the target ball.
     */
    public void setBallRadius(float r) 
    {
    	rotateXAxis.setBallRadius(r);
    	rotateYAxis.setBallRadius(r);
    	rotateZAxis.setBallRadius(r);
    	targetBall.setBallRadius(r);

	}

	public String getVisibilityAttribute() 
	{
		// The sphere returns ExplictVisible instead.
		return "ImpliedVisible";
	}

	public void selectAll() {
		this.targetBall.select();
		rotateXAxis.select();
		rotateYAxis.select();
		rotateZAxis.select();
	}
	
	public void unselectAll() {
		this.targetBall.unSelect();
		rotateXAxis.unSelect();
		rotateYAxis.unSelect();
		rotateZAxis.unSelect();
		
	}

	/**
	 * Each update passes the angle to one control's rotation geometry: X, Y and Z map to the
	 * controls built in buildGeometry.
	 */
	public void updateXAng(float f) {
		rotateXAxis.updateRotationControlGeometry(f);
		
	}

	public void updateYAng(float f) {
		rotateYAxis.updateRotationControlGeometry(f);
		
	}

	public void updateZAng(float f) {
		rotateZAxis.updateRotationControlGeometry(f);
		
	}


}
