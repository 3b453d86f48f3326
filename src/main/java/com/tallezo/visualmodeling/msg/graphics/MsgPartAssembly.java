package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;

/**
 * MsgPartAssembly is a simulation element that groups parts; it builds no geometry of its own.
 *
 */
public class MsgPartAssembly extends MsgSimulationElement
{
	private static final long serialVersionUID = -5159023882926275835L;
	

    public MsgPartAssembly(String name)
    {
        super(name);
		// A bound is set even though no geometry is built, so bound updates on the group have one
		// to fill.
		setModelBound(new BoundingBox());
    }
    
    
	@Override
	public void buildGeometry(Node scene)
	{
	}

	@Override
	public RenderState[] getRenderStates()
	{
		return renderStateList;
	}

	@Override
	public String getVisibilityAttribute()
	{
		return null;
	}

	@Override
	public void setBallRadius(float ballRadius)
	{
	}
}
