package com.tallezo.visualmodeling.msg.graphics;

import com.jme.app.SimpleGame;
import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Controller;
import com.jme.scene.Geometry;
import com.jme.scene.Node;
import com.jme.scene.shape.Cylinder;
import com.jme.scene.state.RenderState;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.controller.MsgSpatialTransformer;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Color;

/**
 * This class provides the ability to render an arrow that indicates a torque in the scene.
 * 
 * Only rendering of the Torque result is provided. 
 */
public class MsgTorque extends MsgSimulationElement {

	private int colorIndex;
	private float scaleFactor = 1;
	private MsgCurvedArrow arrow;
	private Cylinder cylinder;
	private Node cylinderOffset;
	private Node cylinderScale;
	
	/**
	 * The {@link VmDocumentModel} that this node is associated with. The gravity vector of the canvas is only
	 * used when this is the model of the active document.
	 */
	private VmDocumentModel _docModel;

	private static final long serialVersionUID = -8928198919755024774L;

	/**
	 * Creates an instance of this class
	 * 
	 * @param name
	 *            The name of the node
	 */
	public MsgTorque(String name, VmDocumentModel docModel) {
		super(name);
		this._docModel = docModel;
		// Torque arrows are display-only and are excluded from collision picking.
		this.isCollidable = false;
	}

	/**
	 * Retrieves the material and blend {@link RenderState}s applied to this object
	 * 
	 * @return A list of {@link RenderState}s
	 */
	public RenderState[] getRenderStates() {

		MsgMaterials.setColor(this, new Color(this.colorIndex, false));
		this.setTransparent(true);
		MsgSceneUtils.msgUpdateRenderStates(this);
		// Only the material and blend states are returned, matching the colour and transparency
		// just set.
		RenderState[] newStates = new RenderState[2];
		newStates[0] = this.getRenderState(RenderState.RS_MATERIAL);
		newStates[1] = this.getRenderState(RenderState.RS_BLEND);

		return newStates;
	}

	/**
	 * Retrieves the colour of the torque node as recognised by jME.
	 * 
	 * @return The colour of the torque as recognised by jME
	 */
	public Color getColor() {
		return new Color(this.colorIndex, false);
	}

	/**
	 * This method creates the geometric components and 'skeleton' used to render the results of the simulation.
	 * 
	 * @param parent
	 *            The parent {@link Node} to the result tree
	 */
	public void buildGeometry(Node parent) {

		// Set up the arrow and cylinder objects with a reasonable size
		// the size of the objects will change during simulation
		this.arrow = new MsgCurvedArrow(this.name + "-arrow", .1f, .25f);
		this.cylinder = new Cylinder(this.name + "-cylinder", 30, 30, .05f, 1f, true);

		// Determine if gravity should be applied to this model
		VmDocumentView docView = VisualModelerFrameWindow.getCanvasPanel().getActiveDocument();
		// Gravity is taken from the canvas only when this torque belongs to the active document;
		// otherwise the -Y default is used.
		VmDocumentModel activeModel = (docView == null) ? null : (VmDocumentModel)docView.getModel();
		// Check that this is the active document model, if it's not then we don't apply gravity
		Vector3f gravityVector = null;
		if (activeModel == this._docModel) {
			gravityVector = docView.getCanvasInfo().getGravityVector();
		}
        // If no master gravity vector has been found, set default to -Y
		if (gravityVector == null) {
			gravityVector = new Vector3f(0, -1f, 0);
		}

		// Set up cylinder direction
		Vector3f dir = gravityVector.mult(-1);
		Quaternion dirChange = new Quaternion();
		
        Vector3f upVec = null;
        // An up vector parallel to the look direction leaves lookAt undefined, so x is used when
        // gravity lies along y.
        if (gravityVector.y == 1 || gravityVector.y ==-1) {
            upVec = new Vector3f(0.2f, 0f, 0f); // x-axis
        } else {
            upVec = new Vector3f(0,0.2f,0); // y-axis
        }
        
        dirChange.lookAt(dir, upVec) ;

		// Set up the cylinder rest positions and orientation
		this.cylinder.setLocalTranslation(0, 0, .5f);
		this.cylinderOffset = new Node(this.name + "-cylinderOffset");
		this.cylinderOffset.setLocalRotation(dirChange);
		// The offset reuses the up vector, shifting the cylinder sideways off the arrow's axis;
		// setBallRadius later rescales this offset to 3 times the radius.
		this.cylinderOffset.setLocalTranslation(upVec);

		// Set up the cylinder scaling node
		parent.attachChild(this);
		this.cylinderScale = new Node(this.name + "-cylinderScale");
		this.cylinderScale.attachChild(this.cylinderOffset);
		this.attachChild(this.cylinderScale);

		this.attachChild(this.arrow);
		this.cylinderOffset.attachChild(this.cylinder);
	}

	/**
	 * Sets up the control vectors for the the new {@link MsgSpatialTransformer} applied to the parent as well as the sub {@link Spatial}s.
	 * After everything has been set a new controller is created to act on the total content being rendered.
	 */
	public void buildController() {
		MsgSpatialTransformer cont = new MsgSpatialTransformer(3, false);
		cont.setObject(this, 0, -1);
		cont.setObject(this.arrow, 1, 0);
		// Scaling is applied to cylinderScale rather than this node, so the arrow and position are
		// not stretched by torque magnitude.
		cont.setObject(this.cylinderScale, 2, 0);
		for (int i = 0; i < this.time.length; i++) {
			Quaternion rotQ = new Quaternion();
			rotQ.fromRotationMatrix(this.rotation[i][0], this.rotation[i][1], this.rotation[i][2], this.rotation[i][3], this.rotation[i][4], this.rotation[i][5], this.rotation[i][6], this.rotation[i][7], this.rotation[i][8]);
			cont.setRotation(1, this.time[i], rotQ);
			cont.setScale(2, this.time[i], this.scale[i]);
			// Every sample is indexed without null checks, so processData must have filled time,
			// rotation, scale and position before this runs.
			cont.setPosition(0, this.time[i], new Vector3f(this.position[i][0], this.position[i][1], this.position[i][2]));
		}
		// The superclass method is called directly because this class's addController ignores all
		// controllers.
		super.addController(cont);
	}

	/**
	 * Fetches data from the {@link VmSimulation} server output to set up the initial configuration of the render system
	 * 
	 * @param sim
	 *            The server {@link VmSimulation} that contains the state result information
	 */
	public void processData(VmSimulation sim) {
		Dag colorDag = sim.getVisualizationParameter(this.name + ".color");
		Dag scaleDag = sim.getVisualizationParameter(this.name + ".scale");
		if (colorDag != null) {
			this.colorIndex = DagUtil.parseInt(colorDag);
			this.getRenderStates();
		}

		if (scaleDag != null) {
			this.scaleFactor = DagUtil.parseFloat(scaleDag);
		}
		this.position = sim.getPosition(this.name + ".frame_a");
		this.time = sim.getTime();
		float[][] forceDir = sim.getForceTorque(this.name + ".torque");
		// The rotation and scale arrays are sized from the torque samples and indexed by time in
		// buildController, so both series must have the same length.
		this.rotation = new float[forceDir.length][];
		Vector3f modifiedDir = new Vector3f(0f, 0f, 1f);
		this.scale = new Vector3f[forceDir.length];
		for (int i = 0; i < forceDir.length; i++) {
			float x = forceDir[i][0];
			float y = forceDir[i][1];
			float z = forceDir[i][2];

			float magnitude = (float) Math.sqrt((x * x) + (y * y) + (z * z));
			// The cylinder's length along z grows with torque magnitude divided by the user scale,
			// which is 1 when unset; a scale of 0 gives an infinite or NaN length.
			this.scale[i] = new Vector3f(1f, 1f, (magnitude / this.scaleFactor));
			// A zero torque keeps the previous direction; its cylinder length is zero anyway.
			if (magnitude > 0f) {
				modifiedDir.set(x / magnitude, y / magnitude, z / magnitude);
			}
			Quaternion q = new Quaternion();
			
			Vector3f upVec = null;
	        // Exact comparison only catches purely vertical directions; near-vertical ones still
	        // use the y up vector.
	        if (modifiedDir.y == 1 || modifiedDir.y ==-1) {
	            upVec = new Vector3f(0f, 0f, 1f); // z-axis
	        } else {
	            upVec = new Vector3f(0,1f,0); // y-axis
	        }
			q.lookAt(modifiedDir, upVec);
			this.rotation[i] = new float[9];
			// The rotation matrix is stored row-major in nine floats, the same layout
			// buildController reads back.
			q.toRotationMatrix().get(this.rotation[i], true);
		}
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.msg.graphics.MsgColoredNode#addController(com.jme.scene.Controller)
	 */
	public void addController(Controller con) {
		// Do nothing. We are going to handle the controllers differently
	}

	/**
	 * Sets the radius of the torque arrow
	 * 
	 * @param radius
	 *            The new radius of the torque arrow
	 */
	public void setBallRadius(float radius) {
		this.arrow.setLoopRadius(radius);
		this.arrow.setArrowRadius(radius * .5f);
		this.arrow.createGeometry();
		Vector3f offset = this.cylinderOffset.getLocalTranslation();
		// Only the direction of the current offset is kept; its length is reset to 3 times the
		// radius.
		offset.normalizeLocal();
		offset.multLocal(3f * radius);
		this.cylinderOffset.setLocalTranslation(offset);
		// The cylinder radius becomes half the arrow radius argument, while its height is left
		// unchanged.
		this.cylinder.setRadius(radius / 2f);
	}

	/**
	 * Returns the name of the visibility attribute used to determine if this torque is visible or not
	 * 
	 * @return The attribute name associated with the visibility parameter
	 */
	public String getVisibilityAttribute() {
		return "ForceVisible";
	}

	/**
	 * Removes all the pointers to the containing components so the gc can collect them
	 */
	public void release() {
		this._docModel = null;
		this.arrow = null;
		this.cylinder = null;
		this.cylinderOffset = null;
		this.position = null;
		this.rotation = null;
		this.scale = null;
	}

	/**
	 * Used to build a simple frame around a renderable geometry
	 */
	private static class TestGame extends SimpleGame {

		private Geometry displayGeo;

		private TestGame(Geometry geom) {
			this.displayGeo = geom;
		}

		/**
		 * Initalizes the instance of {@link TestGame} so the scene can be rendered
		 */
		protected void simpleInitGame() {
			this.display.setTitle("A Simple Test");
			this.displayGeo.setModelBound(new BoundingBox());
			this.displayGeo.updateModelBound();
			this.rootNode.attachChild(this.displayGeo);
		}
	}
}
