/*
 * Shows a simulated element as a sphere whose colour and radius come from the simulation's
 * visualization parameters named after the element. buildGeometry reads those parameters, builds
 * the sphere at this node's origin, and attaches the node to the given root at the first recorded
 * position. updateSphereGeometry can later hide the sphere or rebuild it with a new radius and
 * offset, and isSpherePresent reports which of these states holds.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.shape.Sphere;
import com.jme.scene.state.RenderState;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

import java.awt.Color;

public class MsgSphere extends MsgColoredNode
{
	private static final long serialVersionUID = 8574684929575577316L;
    
    /**
     * This is null until buildGeometry or a visible updateSphereGeometry call creates it. It
     * becomes null again after hiding or release.
     */
    private Sphere _sphere;
    private VmSimulation _simulation;

	public MsgSphere(String name, VmSimulation sim) 
	{
		super(name);
		_simulation = sim;
		
	}
	
    public RenderState[] getRenderStates()
    {
    	// Color(int, false) reads the index as plain RGB and ignores the top byte, so 0x808080
    	// gives mid gray.
    	MsgMaterials.setColor(this, new Color(_colorIndex, false));
    	
        return renderStateList;
    }
	
	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#setBallRadius(float)
	 */
	public void setBallRadius(float r) 
	{
		// The sphere ignores this.
		
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#buildGeometry(com.jme.scene.Node)
	 */
	public void buildGeometry(Node root) 
	{
		// Default radius, used when the simulation has no radius parameter for this element.
		float r  = 1.0f;
		
		Dag colorDag = _simulation.getVisualizationParameter(name + ".color");
		Dag radiusDag = _simulation.getVisualizationParameter(name + ".radius");
		
		// Without a color parameter, this method sets no render states on the node.
		if (colorDag != null) {
			int color = DagUtil.parseInt(colorDag);
			_colorIndex = color;

	        // Color is set once in here.
	    	MsgSceneUtils.setRenderStates(this, getRenderStates());
		}
	   	if (radiusDag != null)  
	   		r = (float) DagUtil.parseFloat(radiusDag);
	   	
		// The sphere uses 30 by 30 samples and is centred on this node's origin.
		_sphere = new Sphere(name + "-ball", 30, 30, r);

        this.attachChild(_sphere);   
        
		// This reads the first time step, so processData must have loaded at least one position
		// row with three entries before this runs.
		this.localTranslation = new Vector3f(position[0][0], position[0][1], position[0][2]);
		this.updateWorldVectors(); 

     	root.attachChild(this);
     	_sphere.setModelBound(new BoundingBox());
     	_sphere.updateModelBound();
	}
	
	/**
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#getVisibilityAttribute()
	 */
	public String getVisibilityAttribute() 
	{
		return "ExplictVisible";
	}

	public void release() 
	{
		// After release, isSpherePresent returns false until a visible updateSphereGeometry call.
		_simulation = null;
		_sphere = null;
		
		super.release();

	}

	/**
	 * Hiding discards the sphere. Showing replaces any existing sphere with a new one of the given
	 * radius. When makeInvisible is false, position needs at least three entries.
	 */
	public void updateSphereGeometry(boolean makeInvisible, float[] position, float radius) {
		
		if (makeInvisible) {
			if (_sphere != null) {
				_sphere.removeFromParent();
				_sphere = null;
			}
		} else {
			
			if (_sphere != null)
				_sphere.removeFromParent();
		
			_sphere = new Sphere(name + "-Sphere", 30, 30, radius);
            // Unlike buildGeometry, the rebuilt sphere sits at the given offset from this node
            // instead of at its origin.
            _sphere.setLocalTranslation(position[0], position[1], position[2]);
            _sphere.setModelBound(new BoundingBox());
            _sphere.updateModelBound();

            this.attachChild(_sphere);
            this.updateWorldVectors();
		}
	}

	public boolean isSpherePresent() {
		return _sphere != null;
	}

}
