package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

/**
 * MsgPlanarJoint represents a planar joint with two translational DOFes and one rotational DOF.
 * 
 * 
 */
public class MsgPlanarJoint extends MsgJoint
{
    private static final long serialVersionUID = -5666196809461250381L;

    protected MsgTranslationAxisDOF translateAxis1;
    protected MsgTranslationAxisDOF translateAxis2;
    protected MsgRotationAxisDOF    rotateAxis;
    /**
     * This field hides MsgJoint.targetBall, so code in MsgJoint sees a different, unset field.
     */
    protected MsgJointTarget        targetBall;
    protected MsgJointConnector     jointConnector = null;
        
	public MsgPlanarJoint(String name, VmIconModel model)
	{
		super(name, model);
	}
	
	@Override
	public void buildGeometry(Node scene)
	{
        // Both translations edit the same "InitPos" attribute. FLOAT_2_0 and FLOAT_2_1 select its
        // two components.
        translateAxis1 = new MsgTranslationAxisDOF(name, "InitPos", MsgViewUtil.DagType.FLOAT_2_0, model);
		attachChild(translateAxis1);
		translateAxis1.setAxisDirection(X);
		this.addDOF(translateAxis1);

        translateAxis2 = new MsgTranslationAxisDOF(name, "InitPos", MsgViewUtil.DagType.FLOAT_2_1, model);
		attachChild(translateAxis2);
		translateAxis2.setAxisDirection(Y);
		this.addDOF(translateAxis2);

        rotateAxis     = new MsgRotationAxisDOF(name, "InitAng", MsgViewUtil.DagType.FLOAT, model);
		attachChild(rotateAxis);
		rotateAxis.setAxisDirection(Z);
		this.addDOF(rotateAxis);
		
		targetBall = new MsgJointTarget(name);
		this.attachChild(targetBall);

        // Only the planar joint creates a connector. setBallRadius and updateJointConnector
        // require buildGeometry to have run first.
        jointConnector = new MsgJointConnector(name);
        this.attachChild(jointConnector);

		setModelBound(new BoundingBox());
		this.updateModelBound();
		
 		// With a null scene, the joint is built but left unattached.
 		if (scene != null)
		{
			scene.attachChild(this);
		}
	}
	
	@Override
	public RenderState[] getRenderStates()
	{
		return renderStateList;
	}

	@Override
	public void setBallRadius(float ballRadius)
	{
		translateAxis1.setBallRadius(ballRadius);
		translateAxis2.setBallRadius(ballRadius);
		rotateAxis.setBallRadius(ballRadius);
		targetBall.setBallRadius(ballRadius);
        jointConnector.setBallRadius(ballRadius);
	}
	
	@Override
	public String getVisibilityAttribute()
	{
		return "ImpliedVisible";
	}

    /**
     *  Update axis representing rotation
     * @param axis1 - unit axis corresponding to translation in plane: either X, Y or Z
     * @param axis2 - unit axis corresponding to translation in plane: either X, Y or Z
    */
    public void updateRotAxis(int axis1, int axis2)
    {
        // The rotation axis is made perpendicular to both translation axes. Returns -1 for
        // identical, opposite or unset axes, and the rotation is then left unchanged.
        int axis = perpAxis(axis1,axis2);
        if(axis != -1)
        {
			// Euler angles that turn the DOF's default +Z axis onto the target axis. Example: X
			// uses a pi/2 turn about y.
			float[] angles = new float[]{0.0f, 0.0f, 0.0f}; //x, y, z
			Quaternion rotation = null;
            if(axis == X)
            {
                angles[1] = (float) Math.PI / 2.0f;
            }
            else if(axis == NX)
            {
                angles[1] = -(float) Math.PI / 2.0f;
            }
            else if(axis == Y)
            {
                angles[0] = -(float) Math.PI / 2.0f;
            }
            else if(axis == NY)
            {
                angles[0] =  (float) Math.PI / 2.0f;
            }
            else if(axis == Z)
            {
                //none
            }
            else 
            {
                // The remaining case is NZ, which is a half-turn about x.
                angles[0] = (float) Math.PI; 
            }
			rotation = new Quaternion(angles);
            rotateAxis.setLocalRotation(rotation);
        }
    }
    private int perpAxis(int axis1, int axis2)
    {
        if(axis1 == -1 || axis2 == -1)
        {
            return -1;
        }
        else if(axis1 == axis2)
        {
            return -1;
        }
        else if(axis1 + axis2 == X+NX) 
        {
            return -1;
        }
        else //a unique axis will be found
        {
            // The cross product of two perpendicular unit axes is another unit axis. Example: X
            // cross Y gives Z.
            return unitVecType(unitVec(axis1).cross(unitVec(axis2)));
        }
    }

    public void updateTran1Pos(float pos)
    {
        translateAxis1.updateTranslationControlGeometry(pos);
    }
	private Vector3f unitVec(int type)
	{
		Vector3f vec = new Vector3f(0f,0f,0f);
        if(type == X)
        {
            vec.x = 1f;
        }
        else if(type == Y)
        {
            vec.y = 1f;
        }
        else if(type == Z)
        {
            vec.z = 1f;
        }
        else if(type == NX)
        {
            vec.x = -1f;
        }
        else if(type == NY)
        {
            vec.y = -1f;
        }
        else
        {
            // Any code other than the five listed, NZ included, maps to -Z.
            vec.z = -1f;
        }
        return vec;
	}
	/**
	 * Maps an axis-aligned vector to its axis type
	 * @param vec the vector to classify
	 * @return the axis type, or -1 if vec is null
	 */
	private int unitVecType(Vector3f vec)
	{
		if(vec == null) 
		{
			return -1;
		}
		// Tests x, then y, then z, so only the first nonzero component decides. A zero vector
		// yields NZ.
		int type = X;
		if(vec.x > 0f)
		{
			type = X;
		}
		else if(vec.x < 0f)
		{
			type = NX;
		}
		else if(vec.y > 0f)
		{
			type = Y;
		}
		else if(vec.y < 0f)
		{
			type = NY;
		}
		else if(vec.z > 0f)
		{
			type = Z;
		}
		else
		{
			type = NZ;
		}
		return type;
	}
    
    public void updateTran2Pos(float pos)
    {
        translateAxis2.updateTranslationControlGeometry(pos);
    }
    
    public void updateRotAng(float ang)
    {
        rotateAxis.updateRotationControlGeometry(ang);
    }


    public int updateAxis1(String axisName)
    {
		return translateAxis1.updateAxisUnitVec(axisName);
    }
    
    public int updateAxis2(String axisName)
    {
		return translateAxis2.updateAxisUnitVec(axisName);
    }

    /**
     *  Update the connecting cylinder, to orient and place it to
     *  join a point at the origin with the point at the end of the specified vector.
     * @param targetPoint - the end point of the specified vector
     */
    public void updateJointConnector(Vector3f targetPoint)
    {
        jointConnector.setJointConnectionParameters(targetPoint);
        jointConnector.updateJointConnectorGeometry();
    }

	@Override
	public void selectAll() {
		rotateAxis.select();
		translateAxis1.select();
		translateAxis2.select();
		targetBall.select();
		
	}

	@Override
	public void unselectAll() {
		rotateAxis.unSelect();
		translateAxis1.unSelect();
		translateAxis2.unSelect();
		targetBall.unSelect();
		
	}

}
