/*
 * Draws a cylinder whose two end radii may differ, colored from a packed RGB value. buildGeometry
 * sizes a unit-length cylinder from the radius, radius2 and color visualization parameters, then
 * attaches it under this node and this node under the parent. updateCylinderGeometry later
 * replaces it with one spanning two given points and oriented against the canvas gravity, or
 * removes it when hidden, which isCylinderPresent then reports.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.shape.Cylinder;
import com.jme.scene.state.RenderState;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

import java.awt.Color;

public class MsgTaperedCylinder extends MsgAbstractTwoFrame{


	protected VmSimulation _simulation;
	
	/**
	 * Packed RGB value read by getRenderStates and getColor, with alpha ignored; replaced by the
	 * color parameter or setColorIndex.
	 */
	protected int _colorIndex = 8388608;
    
	/**
	 * Null before buildGeometry, after hiding and after release.
	 */
	private Cylinder _cylinder;
	
	
	private static final long serialVersionUID = -6868549590927162905L;

	public MsgTaperedCylinder(String name, VmSimulation sim) {
		super(name);
		this._simulation = sim;
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#getRenderStates()
	 */
	public RenderState[] getRenderStates() {
        MsgMaterials.setColor(this, new Color(this._colorIndex, false));
        return this.renderStateList;
	}
	

	public void buildGeometry(Node parent) {
		// Both radii default to 1 when their parameter is absent.
		float radius = 1f;
		float radius2 = 1f;

		Dag colorDag = _simulation.getVisualizationParameter(name + ".color");
		Dag radDag = _simulation.getVisualizationParameter(name + ".radius");
		Dag rad2Dag = _simulation.getVisualizationParameter(name + ".radius2");
		if (colorDag != null) {
			this._colorIndex = DagUtil.parseInt(colorDag);
			// The material is set on this node before the cylinder is attached.
			MsgSceneUtils.setRenderStates(this, getRenderStates());
		}
		if (radDag != null) {
			radius = DagUtil.parseFloat(radDag);
		}
		if (rad2Dag != null) {
			radius2 = DagUtil.parseFloat(rad2Dag);
		}
		
		
		// The cylinder is named after this node with a "-cylinder" suffix.
		String cylinderName = name + "-cylinder";
		// 30 axis and 30 radial samples, height 1 and closed ends; setRadius1 then gives one end
		// radius2, which makes the taper.
		_cylinder = new Cylinder(cylinderName, 30, 30, radius, 1, true, false); _cylinder.setRadius1(radius2);
		// jME cylinders are centered on the origin along z, so shifting by half the height makes
		// this one run from z 0 to 1 in the node's frame.
		_cylinder.setLocalTranslation(0, 0, .5f);
		this.attachChild(_cylinder);
		
		this.updateWorldVectors();
		parent.attachChild(this);
		
		_cylinder.setModelBound(new BoundingBox());
        _cylinder.updateModelBound();
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgColoredNode#setBallRadius(float)
	 */
	@Override
	public void setBallRadius(float radius) {
		
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgColoredNode#getVisibilityAttribute()
	 */
	public String getVisibilityAttribute() {
		return "ExplictVisible";
	}
	
	/**
	 * Release the resources used by this obj
	 */
	public void release() {
	 this._cylinder = null;
	 this._simulation = null;
	 super.release();
	}
	
	/**
	 * @return the colour of the cylinder
	 */
	public Color getColor() {
		return new Color(this._colorIndex, false);
	}
	
	public void setColorIndex(int index) {
		// The material is reapplied only when the value actually changes.
		if(index !=this._colorIndex)  {
			this._colorIndex = index;
			getRenderStates();
		}
	}
	
	public boolean isCylinderPresent(){
		return _cylinder != null;
	}
	
	public void updateCylinderGeometry(boolean hide, float[] startPos, float[] endPos, float radius1, float radius2) {
		
		if(hide) {
			// Hiding drops the cylinder, so isCylinderPresent returns false until it is rebuilt.
			if(_cylinder != null) {
				_cylinder.removeFromParent();
				_cylinder = null;
			}
		}
		else {
			
			if(_cylinder != null) {
				// The old cylinder is detached before a new one is built in its place.
				_cylinder.removeFromParent();
			}
			
			// This is the vector from start to end; its length becomes the cylinder height and
			// its direction the axis.
			Vector3f axis = new Vector3f(endPos[0]-startPos[0],endPos[1]-startPos[1],endPos[2]-startPos[2]);
			// For example, start (0,0,0) and end (0,0,2) give height 2 and center (0,0,1), putting
			// the centered cylinder's ends on the two points; equal points give height 0.
			float height = axis.length();
			_cylinder = new Cylinder(this.name + "-Cylinder", 30, 30, radius1 , height, true, false); _cylinder.setRadius1(radius2);
			_cylinder.setLocalTranslation((startPos[0]+endPos[0])/2f, (startPos[1]+endPos[1])/2f,  (startPos[2]+endPos[2])/2f);
			
			Quaternion dirChange = new Quaternion();
			Vector3f gravVector = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo().getGravityVector();
			gravVector.multLocal(-1);
			// lookAt turns the cylinder's z axis along the start-to-end vector, using the reversed
			// gravity vector as up.
			dirChange.lookAt(axis,gravVector) ;
			_cylinder.setLocalRotation(dirChange);
			
			_cylinder.setModelBound(new BoundingBox());
	        _cylinder.updateModelBound();
	        this.attachChild(_cylinder);
			this.updateWorldVectors();
		}
	}
	
	
}
