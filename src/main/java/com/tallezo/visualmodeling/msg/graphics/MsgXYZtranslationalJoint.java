/*
 * Builds and drives the geometry of a joint that translates along three axes. buildGeometry
 * creates one translation-axis DOF per axis, each tied to the "InitPos" attribute with its own
 * component type, plus a target ball and a joint connector. It attaches them, registers the DOFs
 * and optionally parents the joint under a supplied node. It then rotates the X and Y DOF nodes so
 * that their default Z-pointing geometry lines up with their own axes. Later calls forward
 * lengths, radii, selection and connector parameters to these children, so buildGeometry must come
 * first.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

public class MsgXYZtranslationalJoint extends MsgJoint
{
	private static final long serialVersionUID = -5898851937836939959L;
	
	protected MsgTranslationAxisDOF translateXAxis;
	protected MsgTranslationAxisDOF translateYAxis;
	protected MsgTranslationAxisDOF translateZAxis;
	/**
	 * Stays null until buildGeometry runs; both setBallRadius and updateJointConnector dereference
	 * it.
	 */
	protected MsgJointConnector jointConnector = null;
    
	public MsgXYZtranslationalJoint(String name, VmIconModel model)
	{
        super(name, model);
    }

    // Creates required DOFs and sets MSG target system
    @Override
    public void buildGeometry(Node topMSGTarget)
    {   	
        // Each DOF gets its own name suffix, and its FLOAT_3_0, FLOAT_3_1 or FLOAT_3_2 type
        // matches the direction index 0, 1 or 2 passed to setAxisDirection just after.
        translateXAxis = new MsgTranslationAxisDOF(name + "-X DOF", "InitPos", 
        									 	   MsgViewUtil.DagType.FLOAT_3_0, this.model);
        attachChild(translateXAxis);
        translateXAxis.setAxisDirection(0);
        addDOF(translateXAxis);

        translateYAxis = new MsgTranslationAxisDOF(name + "-Y DOF", "InitPos", 
				   							       MsgViewUtil.DagType.FLOAT_3_1, this.model);
        attachChild(translateYAxis);
        translateYAxis.setAxisDirection(1);
        addDOF(translateYAxis);

        translateZAxis = new MsgTranslationAxisDOF(name + "-Z DOF", "InitPos", 
				   							       MsgViewUtil.DagType.FLOAT_3_2, this.model);
        attachChild(translateZAxis);
        translateZAxis.setAxisDirection(2);
        addDOF(translateZAxis);
        
        this.targetBall = new MsgJointTarget(name + "- Joint target");
        attachChild(targetBall);
        
        this.jointConnector = new MsgJointConnector(name + "- Joint connector");
        attachChild(jointConnector);

        // The bound is set after all five children are attached, so it has the complete geometry
        // to cover.
        setModelBound(new BoundingBox());
        updateModelBound();
        // In case this joint is not the top MSG target, attach it to specified location
        if (topMSGTarget != null)
        	topMSGTarget.attachChild(this);
        
        // Rotate joint geometry since by default, joint's translation direction is along Z-axis
        float[] angles = new float[3];
        Quaternion rotQuat = null;
        // The Euler angles (0, pi/2, 0) give a quarter turn about Y, which carries the default +Z
        // direction (0,0,1) onto +X (1,0,0).
        angles[0] = 0; 
        angles[1] = FastMath.HALF_PI; 
        angles[2] = 0; 
        rotQuat = new Quaternion(angles);

        // DOF for X translation
        translateXAxis.setLocalRotation(rotQuat);

        // The angles (-pi/2, 0, 0) give a quarter turn about X, which carries (0,0,1) onto
        // (0,1,0), that is, +Z onto +Y. The Z DOF gets no rotation because its default direction
        // already matches its axis.
        angles[0] = -FastMath.HALF_PI; 
        angles[1] = 0; 
        angles[2] = 0; 
        rotQuat = new Quaternion(angles);

        // DOF for Y translation
        translateYAxis.setLocalRotation(rotQuat);
    }
 
	@Override
	public RenderState[] getRenderStates() 
	{
		return super.renderStateList;
	}

	@Override
	public void setBallRadius(float ballRadius)
	{
		// The connector takes the same radius as the three axes and the target ball.
		this.translateXAxis.setBallRadius(ballRadius);
		this.translateYAxis.setBallRadius(ballRadius);
		this.translateZAxis.setBallRadius(ballRadius);
		this.targetBall.setBallRadius(ballRadius);
		this.jointConnector.setBallRadius(ballRadius);
	}
	
	@Override
    public String getVisibilityAttribute()
    {
    	return "ImpliedVisible";
    }
	
    @Override
    public void selectAll()
    {
    	this.targetBall.select();
    	this.translateXAxis.select();
    	this.translateYAxis.select();
    	this.translateZAxis.select();
    }

    @Override
    public void unselectAll()
    {
    	this.targetBall.unSelect();
    	this.translateXAxis.unSelect();
    	this.translateYAxis.unSelect();
    	this.translateZAxis.unSelect();
    }
    
    /**
     * The new length is handed to the X DOF, which rebuilds its translation control geometry;
     * updateYTran and updateZTran do the same for their axes.
     */
    public void updateXTran(float newXTranLen)
    {
    	this.translateXAxis.updateTranslationControlGeometry(newXTranLen);
    }

    public void updateYTran(float newYTranLen)
    {
    	this.translateYAxis.updateTranslationControlGeometry(newYTranLen);
    }
    
    public void updateZTran(float newZTranLen)
    {
    	this.translateZAxis.updateTranslationControlGeometry(newZTranLen);
    }

    public void updateJointConnector(Vector3f connectionParams)
    {
    	// The parameters are stored first and the geometry is rebuilt afterwards, so the rebuild
    	// runs with the new values already in place.
    	this.jointConnector.setJointConnectionParameters(connectionParams);
    	this.jointConnector.updateJointConnectorGeometry();
    }
}
