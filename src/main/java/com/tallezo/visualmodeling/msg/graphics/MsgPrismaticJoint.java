/*
 * Draws a linear joint as one translation-axis control, first set along X, plus a target sphere.
 * buildGeometry must run before the other methods, which forward to these two children:
 * updateTranPos moves the control, updateAxis changes its axis from a name, and selection and
 * radius changes reach both.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

/**
 * MsgPrismaticJoint represents a linear joint with a single translational DOF.
 * 
 * 
 */
public class MsgPrismaticJoint extends MsgJoint 
{
    private static final long serialVersionUID = 8096758266733561287L;

    protected MsgTranslationAxisDOF translateAxis;

	public MsgPrismaticJoint(String name, VmIconModel model)
	{
		super(name, model);
	}
	
	public void buildGeometry(Node scene)
	{
        // The control is given the "InitPos" name and FLOAT type, where the prescribed joints pass
        // null for both.
        translateAxis  = new MsgTranslationAxisDOF(name, "InitPos", MsgViewUtil.DagType.FLOAT, model);
		attachChild(translateAxis);
		translateAxis.setAxisDirection(X);
		this.addDOF(translateAxis);

		targetBall = new MsgJointTarget(name);
		this.attachChild(targetBall);
        
		setModelBound(new BoundingBox());
		this.updateModelBound();
		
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
		translateAxis.setBallRadius(ballRadius);
		targetBall.setBallRadius(ballRadius);
	}
	
	@Override
	public String getVisibilityAttribute()
	{
		return "ImpliedVisible";
	}

    public void updateTranPos(float pos)
    {
        translateAxis.updateTranslationControlGeometry(pos);
    }
    
    public void updateAxis(String axis)
    {
        // The int result of updateAxisUnitVec is dropped here, while the planar joint returns it.
        translateAxis.updateAxisUnitVec(axis);
    }

	@Override
	public void selectAll() {
		targetBall.select();
		translateAxis.select();
		
	}

	@Override
	public void unselectAll() {
		targetBall.unSelect();
		translateAxis.unSelect();
		
	}

}
