/*
 * Base class for scene nodes that replay a simulation run. processData pulls the time steps and
 * the position and rotation rows for this element's frame_a out of a VmSimulation. buildController
 * then turns those rows into keyframes on one spatial transformer, which it adds as a controller
 * of this node. Subclasses supply the geometry, render states and visibility attribute, and
 * release drops the arrays.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.controller.MsgSpatialTransformer;

abstract public class MsgSimulationElement 
    extends MsgNode 
{
	private static final long serialVersionUID = -2982790807451227134L;
	
    /**
     * Both arrays are indexed by time step. Each position row holds x, y and z, and each rotation
     * row holds nine matrix entries.
     */
    protected float[][] position = null;
    protected float[][] rotation = null;
    
    protected float[] time = null;
    /**
     * processData does not load this; buildController skips it when the array or a step's entry is
     * null.
     */
    protected Vector3f[] scale = null;
    
	protected MsgSimulationElement(String name)
	{	
		super(name);
		
	
		// A derived class can override this, but this is the default.
		this.setBaseMaterialKey(MsgMaterials.Material.Gray);
	}


	public void processData(VmSimulation sim) 
	{
		time = sim.getTime();
		// Both lookups use the element name plus ".frame_a", so an element named arm reads
		// arm.frame_a.
		position = sim.getPosition(name + ".frame_a");
		rotation = sim.getRotation(name + ".frame_a");
		
	}
	
	public abstract void setBallRadius(float r);


	public abstract void buildGeometry(Node root);
	
	public abstract RenderState[] getRenderStates();
	
	public abstract String getVisibilityAttribute();

	public void release()
	{// This clears as much as possible.
		position = null;
		rotation = null;
		scale = null;
		time = null;
	}

	public void buildController() 
	{
		// Without time steps no controller is added, which is also the case after release.
		if(time != null )
		{// One transformer carries position, scale and rotation keyframes for every time step.
			MsgSpatialTransformer spatialTransformer = new MsgSpatialTransformer(1, false);
			spatialTransformer.setObject(this, 0, -1);
		
		
			// The loop runs over time.length, so position and any non-null scale or rotation array
			// need at least that many entries, and each position row needs three.
			for (int i = 0 ; i < time.length; ++i)
			{
				if (position != null) 
				{ 
					float x = position[i][0];
					float y = position[i][1];
					float z = position[i][2];
				
					Vector3f pos = new Vector3f(x, y, z);
				
					spatialTransformer.setPosition( 0, time[i], pos);
				}
				if( (scale != null ) && ( scale[i] != null ) )
				{
					spatialTransformer.setScale(0, time[i], scale[i]);		
				}
				if( (rotation != null ) && ( rotation[i] != null ) )
				{
					Quaternion rot = new Quaternion();
					// The nine entries fill the matrix row by row: 0 to 2 are the first row, 3 to
					// 5 the second and 6 to 8 the third.
					rot.fromRotationMatrix( rotation[i][0], rotation[i][1], rotation[i][2], 
						rotation[i][3], rotation[i][4], rotation[i][5],
						rotation[i][6], rotation[i][7], rotation[i][8]  );
					spatialTransformer.setRotation(0, time[i], rot);		
				
				}
			}
			this.addController(spatialTransformer);
		}
	}
}
