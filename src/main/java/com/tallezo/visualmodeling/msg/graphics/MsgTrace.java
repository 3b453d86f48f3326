package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Line;
import com.jme.scene.Node;
import com.jme.scene.state.MaterialState;
import com.jme.scene.state.RenderState;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.controller.MsgTraceController;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

import java.awt.Color;

/**
 * <p/>
 * This class represents a trace, a line through a list of points
 * representing the resulting path of a simulation.
 * </p>
 *
 */
public class MsgTrace extends MsgSimulationElement {

	private static final long serialVersionUID = -1294699262888861101L;

	/**
	 * The simulation to which this trace belongs.
	 */
	private VmSimulation _simulation;

    /**
     * The color index of this trace.
     */
    private int _colorIndex;

    /**
     * The actual line to be drawn
     */
    private Line line; 

    /**
     * The Vector3f points used by the lines. 
     */
    private Vector3f[] points; 
    
    /**
     * Create a new MSG trace element, which needs to know the simulation to which
     * it belongs to update itself.
     *
     * @param name The name of the MSG Element.
     * @param simulation The underlying simulation of this trace.
     */
    public MsgTrace(String name, VmSimulation simulation) {
        super(name);
        this._simulation = simulation;
        isCollidable = false;
        
    }

    /**
     * Build the geometry of a trace, which is just a list of points.
     * @param node The node this trace is attached to.
     */
    @Override
    public void buildGeometry(Node node) {

    	// Without position data there is nothing to draw, so no line is built, no child is
    	// attached and the trace is never added to the node.
    	if (position==null) {
    		return;
    	}

		// The color parameter is optional; when it is absent the color index keeps its last value
		// and the render states are not refreshed here.
		Dag parameter = this._simulation.getVisualizationParameter(this.name+".color"); 
        
		if (parameter != null) { 
			this._colorIndex = DagUtil.parseInt(parameter);
            // The color index must be set before this call, since getRenderStates builds the
            // material color from it.
            MsgSceneUtils.setRenderStates(this, getRenderStates());
        } 
		
		// Copy the points from the simulation 
		points = new Vector3f[position.length]; 
		
		// In the MSG the points are stored differently to a vector, so convert here
		for (int lp=0; lp<position.length; lp++) { 
			// Only the first three entries of each position row are read, so every row must hold
			// at least three values.
			points[lp] = new Vector3f( position[lp][0], position[lp][1], position[lp][2]); 
		}
	
		// Make the line that actually renders the path  
		line = new Line(this.name+"-line", points, null, null, null);
		// Connected mode draws one continuous polyline through the points in order, rather than
		// separate segment pairs.
		line.setMode(Line.Mode.Connected);
		line.setModelBound(new BoundingBox());
		line.updateModelBound();
        this.attachChild(line);		
		
        // The trace attaches itself to the parent node only after its line child exists, so the
        // node never holds an empty trace.
        node.attachChild(this);

    }

    /**
     * Set the render state of the trace
     *
     * @return the traces's render states.
     */
    @Override
    public RenderState[] getRenderStates() {
    	// The color is rebuilt from the index as a packed RGB value with no alpha channel, so any
    	// high byte in the index is ignored.
    	MsgMaterials.setColor(this, new Color(this._colorIndex,false));
        if (this.renderStateList != null) {

            // If there's a material state in the list, then add in a
            // knockdown for specular light. Otherwise, it will just be
            // treated as white light, which is a problem with the ambient
            // brightness of some Parameter colors interferes with any
            // sort of lighting.
            for (RenderState state : this.renderStateList) {
                // Only material states are changed; other render states in the list are returned
                // as they are.
                if (state instanceof MaterialState) {
                    ((MaterialState) state).setSpecular(new ColorRGBA(0, 0, 0, 1));
                }
            }

        }
        // Now return the frame states.
        return this.renderStateList;
    }

    /**
     * Does nothing: the ball radius has no impact on the trace.
     */
    @Override
    public void setBallRadius(float ballRadius) {
    }

    /**
     * The controller depends on line and points from buildGeometry, so this must run after it. An
     * unknown or missing mode leaves the trace without a controller.
     */
    @Override
    public void buildController() {

    	MsgTraceController controller = null; 
    	
    	Dag parameter = this._simulation.getVisualizationParameter(this.name+".mode"); 
    	if (parameter != null) { 
    		String mode = parameter.getData(); 
    		if ("DFP.Mech.Selectors.TraceModes.drawn".equals(mode)) { 
    			// Drawn mode passes a fade time of zero.
    			controller = new MsgTraceController(line, this.time, this.points, 0); 
    		} else if ("DFP.Mech.Selectors.TraceModes.comet".equals(mode)) { 
    			
    			parameter = this._simulation.getVisualizationParameter(this.name+".fadeTime"); 
    			// Float.MIN_VALUE marks that no usable fade time was read, so a fadeTime parameter
    			// that is neither a float nor an int adds no controller.
    			float fadeTime = Float.MIN_VALUE; 
    			if (parameter != null) { 
    				if (DagUtil.isFloat(parameter)) { 
    					fadeTime = DagUtil.parseFloat(parameter); 
    				} else if (DagUtil.isInt(parameter)) { 
    					// An integer fade time is accepted as well and widened to float.
    					fadeTime = DagUtil.parseInt(parameter); 
    				}
    				
    				// A missing fadeTime parameter also skips the controller, so comet mode needs
    				// it to draw anything.
    				if (fadeTime!=Float.MIN_VALUE) { 
    					controller = new MsgTraceController(line, this.time, this.points, fadeTime); 
    				}
    				
    			} 
    		}
    	} 
    	 
    	if (controller!=null) { 
    		this.addController(controller); 
    	}
    	
    }

    @Override
    public String getVisibilityAttribute() {
        return "TraceVisible";
    }

    @Override
    public void release() {
        // The simulation reference is dropped before the superclass releases its own state;
        // buildGeometry and buildController cannot run after this.
        this._simulation = null;
        super.release();
    }
}
