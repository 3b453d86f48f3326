package com.tallezo.visualmodeling.msg.graphics;

import com.jme.math.FastMath;
import com.jme.math.Plane;
import com.jme.math.Ray;
import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.system.DisplaySystem;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

/**
 * Base node for 3D manipulators that turn mouse motion into translations and rotations along an
 * axis.
 */
public class Msg3Dcontrol extends MsgNode {

	private static final long serialVersionUID = -3704701380251890242L;
	
	// direction constants
    /** The X axis */			public static final int X 						= 0;
    /** The Y axis */			public static final int Y 						= 1;
    /** The Z axis */			public static final int Z 						= 2;
    /** The Negative X axis */	public static final int NX						= 5;
    /** The Negative Y axis */	public static final int NY						= 4;
    /** The Negative Z axis */	public static final int NZ						= 3;
    
    /** A special view direction */
    protected static final int FREE 										= 6;
    
    protected Vector3f deltaTranslation = new Vector3f();
    protected Vector3f tweakVector = new Vector3f();
	protected float xRotation = 0;
	protected float yRotation = 0;
	protected float zRotation = 0;
	protected MsgViewUtil.RotationType attachedViewRotationType = new MsgViewUtil.RotationType(1, 2, 3);
	protected float rotationDeltaCache = 0;
	
	protected Vector3f startDragLocation = new Vector3f();
	protected Plane dragPlane = new Plane();
	

    
    
    public Msg3Dcontrol(String name) {
    	super(name);
    }
    
    

    
	
	
	/**
	 * @return the xRotation
	 */
	public float getXRotation() {
		return xRotation;
	}




	/**
	 * @param rotation the xRotation to set
	 */
	public void setXRotation(float rotation) {
		xRotation = rotation;
	}




	/**
	 * @return the yRotation
	 */
	public float getYRotation() {
		return yRotation;
	}




	/**
	 * @param rotation the yRotation to set
	 */
	public void setYRotation(float rotation) {
		yRotation = rotation;
	}




	/**
	 * @return the zRotation
	 */
	public float getZRotation() {
		return zRotation;
	}




	/**
	 * @param rotation the zRotation to set
	 */
	public void setZRotation(float rotation) {
		zRotation = rotation;
	}




	//provide a translation in a plane that is rotated to the starting plane
    protected Vector3f mapMouseRayToAxis(int axis, float dx, float dy) {
    	WmiMessageSeverity startSeverity = WmiConsoleLog.getMinimumSeverity();
        // The minimum log severity is raised for the duration and restored before returning, so
        // any early exit must restore it too.
        WmiConsoleLog.setMinimumSeverity(WmiMessageSeverity.WARNING);
        WmiConsoleLog.logMessage(null, "mapMouseRayToAxis__");
    	
    	Vector3f deltaVector = new Vector3f(0,0,0);
        
        //get the viewPlane
        
        Vector2f screenPos = new Vector2f(dx,dy);
        MsgCanvasInfo canvasInfo = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo();
        MsgCamera camera = (canvasInfo != null) ? canvasInfo.getActiveCamera() : null;
        
        // With no canvas or camera the result is the zero vector.
        if (camera != null) {
            Ray selectRay = MsgViewUtil.getMouseRay(screenPos, camera);
            Vector3f p = new Vector3f();
            // p stays at the origin if the ray misses the plane, so the offset then becomes the
            // negation of startDragLocation.
            selectRay.intersectsWherePlane(dragPlane, p);
            WmiConsoleLog.logMessage(null, "viewPlane: " + dragPlane);
            WmiConsoleLog.logMessage(null, "p: " + p);
            
            p.subtractLocal(startDragLocation);
            
            if (axis == FREE) {
                //select all the axes
                deltaVector.set(p);
            } else {
            	// Axis values other than X, Y, Z or FREE, including the negative axes, leave a
            	// zero axis and yield a zero delta.
            	Vector3f axisWorld = new Vector3f();
                if (axis == X) {
                	WmiConsoleLog.logMessage(null, "X axis: ");
                	axisWorld = new Vector3f(1,0,0);
                } else if (axis == Y) {
                	WmiConsoleLog.logMessage(null, "Y axis: ");
                	axisWorld = new Vector3f(0,1,0);
                } else if (axis == Z) {
                	WmiConsoleLog.logMessage(null, "Z axis: ");
            		axisWorld = new Vector3f(0,0,1);
                }
                WmiConsoleLog.logMessage(null, "axisWorld: " + axisWorld);
                
                //get the distance along the axis
                //determine the delta along the axis
                p.subtractLocal(tweakVector);
                
                WmiConsoleLog.logMessage(null, "mouseWorld_tweaked: " + p);
                
                float dot = p.dot(axisWorld);
                
                WmiConsoleLog.logMessage(null, "dot: " + dot);
                // multLocal scales axisWorld in place; with the X axis and a dot product of 2.5
                // the result is (2.5, 0, 0).
                deltaVector.set(axisWorld.multLocal(dot));
            }
            
            WmiConsoleLog.logMessage(null, "deltaVector: " + deltaVector);
            
        }
        
    	WmiConsoleLog.setMinimumSeverity(startSeverity);
        return deltaVector;
    }
    
    /**
     * Returns whichever argument has the larger magnitude, keeping its sign; ties go to delta2, so
     * (-3, 2) gives -3 and (2, -2) gives -2.
     */
    protected float brainDeadDeltaCalc(float delta1, float delta2) {
    	float result = 0f;
    	if (FastMath.abs(delta1) > FastMath.abs(delta2)) {
    		result = delta1;
    	} else {
    		result = delta2;
    	}
    	
    	return result;
    }
    
    
    /**
     * This method maps the mouse dx (from original mouse position) onto the axes. It's not 
     * really precise, but it's not geometrically hardcore - just offset the 3D vector of the mouse
     * by the dx and see what component of the axis it corresponds to.
     * 
     * @param axis
     * @param dx
     * @param dy
     */
    protected float mapMouseToAxis(int axis, float x, float y, float dx, float dy) {
        float deltaResult = 0;
        
        DisplaySystem display = DisplaySystem.getDisplaySystem();
        
        Vector3f axisVector = new Vector3f();
        if (axis == X) {
        	axisVector = new Vector3f(1,0,0);
        } else if (axis == Y) {
        	axisVector = new Vector3f(0,1,0);
        } else if (axis == Z) {
        	axisVector = new Vector3f(0,0,1);
        }
        Vector2f viewDisplacement1 = new Vector2f();
        viewDisplacement1.x = x;
        viewDisplacement1.y = y;
        
        Vector3f mouseLocation1 = new Vector3f();
        // Both points are unprojected at depth 1.0, so their difference reflects only the screen
        // offset, not the scene's depth.
        mouseLocation1 = display.getWorldCoordinates(viewDisplacement1, 1.0f);
        
        Vector2f viewDisplacement2 = new Vector2f();
        viewDisplacement2.x = (viewDisplacement1.x+dx);
        viewDisplacement2.y = (viewDisplacement1.y+dy);
        
        Vector3f mouseLocation2 = new Vector3f();
        mouseLocation2 = display.getWorldCoordinates(viewDisplacement2, 1.0f);
        
        Vector3f mouseDelta = new Vector3f(mouseLocation2.x - mouseLocation1.x, mouseLocation2.y - mouseLocation1.y, mouseLocation2.z - mouseLocation1.z);
        
        // Scaled by this node's local x scale and then doubled; a world delta of 0.1 along the
        // axis at scale 1 gives 0.2.
        deltaResult = mouseDelta.dot(axisVector) * this.getLocalScale().x;
        deltaResult *= 2;

        return deltaResult;
    }
    
    
    
}
