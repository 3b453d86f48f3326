package com.tallezo.visualmodeling.msg.view;

import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.graphics.MsgFlexibleBeam;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

/**
 * The view for a flexible beam icon
 * 
 */
public class MsgFlexibleBeamView extends MsgJointView implements MsgPositionedView {

    /**
     * Serialization id for this view class.
     */
    private static final long serialVersionUID = -4034343992797497032L;

    // this is the absolute end position (frame_b) seen at the last layout
    private Vector3f end2 = null;

    /**
     * Beam length seen at the previous layout. The ball radius is reset only when the new length
     * differs exactly, as a float, from this value.
     */
    private float oldLength = 0;
    
    /**
     * Refreshed at the start of every layout. It is also filled lazily by isDefinedParametrically,
     * and a null here counts as parametric.
     */
    private MsgMassPosition positionFromParams;
    /**
     * Offset read from the model during the last layout. modelChangedSinceLayout compares it with
     * the current model offset.
     */
    private Vector3f offset;

    /**
     * Last value read from the model parameter "L". Any method that calls getOffsetFromModel
     * overwrites it. NaN here makes the beam count as parametric.
     */
    private float len = 0;
    /**
     * Starts as order (1, 2, 3) until the first layout copies the type from the parameter
     * position.
     */
    private MsgViewUtil.RotationType rotationType = new MsgViewUtil.RotationType(1, 2, 3);
    
    // if this was defined parametrically, then this has a non-null value
    private MsgPosition parametricDelta;

    /**
     * constructor
     * 
     * @param owner the model that owns this view
     * @param canvas the canvas that rendered this view
     * @throws WmiNoReadAccessException thrown if a model parameters are 
     *              needed and cannot be read
     */
    public MsgFlexibleBeamView(VmIconModel owner, MsgConstructDocView canvas) throws WmiNoReadAccessException {
        // The superclass constructor is expected to build the node and call init, so node is
        // available to init.
        super(owner, canvas);
    }
    
    
    /**
     * {@inheritDoc}
     * create the particular msgElement for this view
     *
     * @throws WmiNoReadAccessException if we cannot read C-Designer parameters
     */
    protected void init() throws WmiNoReadAccessException{
    	// A model bound must be set before updateWorldBound, otherwise there is no bound to
    	// update.
    	node.setModelBound(new BoundingBox());        
        node.updateWorldBound();
        node.setBaseMaterialKey(MsgMaterials.Material.Gray);
        // The ball radius comes from the shared canvas settings, so every beam uses the same size.
        float ballRadius = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo().getBallRadius();
        node.setBallRadius(ballRadius);

    }

    /**
     * {@inheritDoc}
     *
     * @throws WmiNoReadAccessException if we cannot read C-Designer parameters
     */
    public void layoutView() throws WmiNoReadAccessException {
        // Refreshes the assembled flag on every layout, before any geometry is touched.
        this.node.setAssembled(this.isAssembled());
        
        // Must run before isDefinedParametrically is consulted later in this layout, so that call
        // sees current parameters rather than stale ones.
        positionFromParams = MsgViewUtil.getPositionFromParams(this);
        MsgPosition newPos = this.getCachedPosition();
        boolean updateBounds = false;
        // On the first layout lastPosition is still unset, so equals fails and the bounds are
        // always refreshed.
        if (!newPos.getV().equals(this.lastPosition) || 
                !newPos.getQ().equals(this.lastRotation)) {
            // position or rotation has changed
            updateBounds = true;
        }
        // set the last state
        this.lastPosition = newPos.getV();
        this.lastRotation = newPos.getQ();
        // Stored so getRotationType reports the type from the most recent layout.
        rotationType = positionFromParams.getType();
        
        // The node gets a clone, so later in-place changes to lastPosition do not move the node.
        this.node.setLocalTranslation(this.lastPosition.clone());
        
        // figure out the orientation.
        // get the offset between the two ends in x, y, z
        Vector3f currentEnd = null;
        // The frame_b position is absolute and expected to hold at least x, y, z. It is turned
        // into an offset from frame_a below.
        float []endPos = this.getCachedPosition(".frame_b"); 
         // Reading the offset here also pushes "L" into the node when the beam is not parametric.
         offset = getOffsetFromModel();
        if (endPos != null) {
            // On the first layout end2 is null and equals returns false, so the end is always
            // taken as moved.
            Vector3f newEnd = new Vector3f(endPos[0], endPos[1], endPos[2]);
            // Only a changed end forces a bounds update. An unchanged end reuses end2, relative to
            // the current frame_a position.
            if (!newEnd.equals(this.end2)) {
                // the end has moved.  set it and do the heavy math
                currentEnd = newEnd.subtract(this.lastPosition);
                this.end2 = newEnd;
                updateBounds = true;
            }
            else if (this.end2 != null) {
                currentEnd = this.end2.subtract(this.lastPosition);
            }
        }
        else {
            // Without a cached end there is no direction to point at. The fallback below handles
            // this case.
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, "found null cached offest");
        }

        
        // if we have no offset, then we don't know where to draw
        // the end.  Just draw it pointed along the x-axis
        if (currentEnd == null) {
            // Fallback direction: a unit vector along +x, giving a beam of length 1.
            updateBounds = true;
            currentEnd = new Vector3f(1F, 0F, 0F);
        }

        
        // now that we have the offset, calculate the orientation:
        // look along the offset to the end, with up opposite to gravity.
        //
        // these should all be relative positions, so the rotation
        // should be relative to the center of the geometry
        Quaternion rot = new Quaternion();
        // get the gravity vector and flip the direction.  This will be the up direction.
        Vector3f up = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo().getGravityVector();
        // Flips the returned vector in place, so "up" points opposite to gravity.
        up.multLocal(-1);
        // calculate the orientation
        rot.lookAt(currentEnd, up);

        
        // set the rotation
        this.node.setLocalRotation(rot);

        // set the length
        MsgFlexibleBeam e = (MsgFlexibleBeam)this.node;
        // Length is the distance between the frames. For (3,4,0) it is 5.
        float length = currentEnd.length();
        if (length != oldLength) e.resetBallRadius();
        oldLength = length;
        
        // This overrides any length that getOffsetFromModel set from "L" earlier in this layout.
        e.setLength(length);
        
        this.updateDisabledState();
        
        this.checkConnectedState();

        // Bounds are recomputed only when the position, rotation or end changed, or when the
        // fallback direction was used.
        if (updateBounds) {
            this.node.updateWorldBound();
        }
        

        
        //set the model name and the name
    	modelName = ((VmIconModel)getModel()).getModelName();
        name = getFullyQualifiedName();
        // The pattern is a regex, but "::" has no special characters. For example, "A::B::C"
        // becomes "A.B.C".
        name = name.replaceAll("::", "\\.");

    }

    /**
     * returns the port of this view that is closest to the pick ray
     * 
     * @param ray the pick ray used to search for ports
     * @return the models port which we should connect to.
     */
    public String[] getPorts(Ray ray) {
        // Defaults to frame_a. frame_b is chosen only when it is strictly closer, so a tie picks
        // frame_a.
        String port = this.node.getName()+".frame_a";
        Vector3f portPosA, portPosB;
        
        // candidate positions of frame_a and frame_b
        portPosA = new Vector3f(0, 0, 0);
        portPosB = new Vector3f(0, 0, 1);
        
        MsgViewUtil.updatePortPosition(portPosA, this.node);
        MsgViewUtil.updatePortPosition(portPosB, this.node);
        
        float dsA = ray.distanceSquared(portPosA);
        float dsB = ray.distanceSquared(portPosB);
        if (dsB < dsA) {
            port = this.node.getName()+".frame_b";
        }
        
        // Always exactly one port name, so callers may index [0].
        return new String[] {port};
    }

    /**
     * get all of the available ports from this view
     * @return the available ports
     */
    public String[] getPortNames() {
        return new String[] {
                this.node.getName()+".frame_a",
                this.node.getName()+".frame_b",
        };
    }

    /**
     * get the absolute translation from the previous point in the
     * chain to where the specified ray would intact the specified port
     * This translation should not include things like offsets to port A
     * of a joint, this translation should be the literal translation needed
     * to connect to the supplied port 
     * 
     * @param ray the pick ray
     * @return where you would be if you connected these two things
     */
     public Vector3f getPortTranslation(Ray ray) {
         String[] ports = this.getPorts(ray);
         // Only the two names from getPorts are possible here, so an ending of "a" means frame_a.
         if (ports[0].endsWith("a")) {
             return new Vector3f(0, 0, 0);
         }
         
         return new Vector3f(0, 0, 1);
        
    }


    /**
     * just assume the specified port in, and return the location
     * of the out port
     * @param in The positions of the connected element
     * @return the position of the linked element
     * @throws WmiNoReadAccessException
     */
    public MsgPosition forwardSolveA(MsgPosition in) throws WmiNoReadAccessException {
        // The model offset is rotated into the incoming frame, then subtracted to step back from
        // frame_b to frame_a. For example, with in at (5,0,0), no rotation and L=2, the result is
        // (3,0,0).
        Vector3f offset = this.getOffsetFromModel();
        offset = in.getQ().mult(offset);
        return new MsgPosition(in.getV().subtract(offset), in.getQ().clone());
    }

    /**
     * just assume the specified port in, and return the location
     * of the out port
     * @param in The positions of the connected element
     * @return the position of the linked element
     * @throws WmiNoReadAccessException
     */
    public MsgPosition forwardSolveB(MsgPosition in) throws WmiNoReadAccessException {
        // Mirror of forwardSolveA: the rotated offset is added. For example, (5,0,0) with L=2
        // gives (7,0,0).
        Vector3f offset = this.getOffsetFromModel();
        offset = in.getQ().mult(offset);
        return new MsgPosition(in.getV().add(offset), in.getQ().clone());
    }




    /**
     * set the in and out positions; the flexible beam does not update its model here
     * @param fixedPortPos the position on the fixed port
     * @param loosePortPos the position we should set on the port that is already connected
     * @throws WmiNoReadAccessException thrown if C-Designer model parameters are needed
     *              to do some of the calculations, but cannot be read
     * @throws WmiNoWriteAccessException thrown if we need to change C-Designer model
     *              parameters
     */
    public void inverseSolve(MsgPosition fixedPortPos,
            MsgPosition loosePortPos) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    }

    /**
     * Find out if the model has changed since the last time we did a
     * layout.  If the offset in the model has changed and the position
     * is not defined parametrically, this method returns true
     * 
     * @return true if we need to force a re-layout
     * @throws WmiNoReadAccessException thrown if we need to read model parameters,
     * 			but they are inaccessible
     */
    public boolean modelChangedSinceLayout() throws WmiNoReadAccessException {
        // Side effect: this refreshes len and, when not parametric, the node length.
        Vector3f newOffset = getOffsetFromModel();
        boolean offsetUnchanged; 
        if (offset == null) {
            offsetUnchanged = newOffset == null;
        }
        else {
        	offsetUnchanged = offset.equals(newOffset);
        }
        
        // Returns true only for a non-parametric beam whose model offset differs from the one seen
        // at the last layout.
        return !this.isDefinedParametrically() && !offsetUnchanged;
    }

   

    /**
     * get the offset from the model
     * 
     * @return the offset between the the ports on the model
     * @throws WmiNoReadAccessException if the C-Designer parameters are not accessible 
     */
    private Vector3f getOffsetFromModel() throws WmiNoReadAccessException {
        
        // Only a parameter named exactly "L" is used. When it is present and not parametric, the
        // offset is (L, 0, 0) along local x.
        VmIconModel m = (VmIconModel)this.getModel();
        for (VmSubmodel.VmModelParameter modelParameter : m.getParameters()) {
            if ("L".equals(modelParameter.getName())) {
               // Assigning len before the parametric check matters, because
               // isDefinedParametrically tests len for NaN.
               len = MsgViewUtil.getModelFloatParameter(m, "L");
               if (!this.isDefinedParametrically()) {
                	((MsgFlexibleBeam)node).setLength(len);
                    return new Vector3f(len, 0.0f, 0.0f);
                }
            }
        }
        // Reached when "L" is missing or parametric. parametricDelta is used if it has been set.
        if (parametricDelta != null) {
            return parametricDelta.getV();
        }
        

        // if all else fails give back a point facing along the positive x-axis
        return new Vector3f(1, 0, 0);
    }

    /**
     * @return true if the position of this view is defined as a 
     * parametric equation
     */
    public boolean isDefinedParametrically() {

    	
        // Filled lazily if no layout has run yet.
        if (this.positionFromParams == null) {
        	// The caller already holds a write or update lock, so parameters are read without
        	// taking a read lock.
        	if (WmiModelLock.ownsWriteLock(this.getModel()) || WmiModelLock.ownsUpdateLock(this.getModel())) {
        		try {
					this.positionFromParams = MsgViewUtil.getPositionFromParams(this);
				} catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				}
        	}
        	else {
            	// If the read lock is not obtained, positionFromParams stays null and the beam is
            	// reported as parametric.
            	if (WmiModelLock.readLock(this.getModel(), false)) {
            		try {
						this.positionFromParams = MsgViewUtil.getPositionFromParams(this);
					} catch (WmiNoReadAccessException e) {
						WmiErrorLog.log(e);
					} finally {
						// The read lock is released whether or not the read succeeded.
						WmiModelLock.readUnlock(this.getModel());
					}
            	}
        	}
        }
        
        // Parametric means one of: a NaN length, unreadable parameters, or a position given by an
        // equation.
        return Float.isNaN(len) ||
                positionFromParams == null || positionFromParams.isDefinedParametically();
    }
    
    /**
     * Set the position of this view being dragged in space
     * 
     * @param t the new position
     * @param relative determines whether to do a relative update or not
     * @throws WmiNoWriteAccessException thrown if we cannot write to the model
     *              parameters
     * @throws WmiNoReadAccessException thrown if the model is not readable
     */
    public void updatePosition(Vector3f t, boolean relative)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // An absolute update replaces "InitPos". A relative update adds t to its current value.
        if (!relative) {
            MsgViewUtil.updateModel3FloatParameter(this.getModel(), t, "InitPos");
        }
        else {
            MsgViewUtil.relativeUpdateModel3FloatParameter(this.getModel(), t, "InitPos");
        }
    }

    protected void getParameters() throws WmiNoReadAccessException {
    }

	@Override
	protected boolean updateGeometry() throws WmiNoReadAccessException {
		// Reports that no geometry change happened. The beam geometry is updated in layoutView
		// instead.
		return false;
		
	}

	/**
     * create a node of the appropriate type, and return it
     * 
     * @return the MsgNode
	 * @throws WmiNoReadAccessException if a parameter cannot be read
     */
	@Override
	protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException{
		// The node is named after the component, so the port names built from node.getName() match
		// the model's components.
		return new MsgFlexibleBeam(((VmIconModel) getModel()).getComponentName());
	}

	@Override
	protected void updateSelectedState(boolean isSelected) {
		node.setSelected(isSelected);
        // Render states are refreshed after the selected flag changes, so the highlight shows up.
        MsgSceneUtils.msgUpdateRenderStates(node);
        node.updateRenderState();
	}
	
	public MsgViewUtil.RotationType getRotationType() {
		return rotationType;
	}
	
    /**
     * Set the rotation of this view in space
     * 
     * @param r the new rotation
     * @param relative determines whether to do a relative rotation or not
     * @throws WmiNoWriteAccessException thrown if we cannot write to the model
     *              parameters
     * @throws WmiNoReadAccessException thrown if the model is not readable
     */
    public void updateRotation(Vector3f r, boolean relative)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Same absolute or relative rule as updatePosition, applied to "InitAng".
        if (!relative) {
            MsgViewUtil.updateModel3FloatParameter(this.getModel(), r, "InitAng");
        }
        else {
        	MsgViewUtil.relativeUpdateModel3FloatParameter(this.getModel(), r, "InitAng");
        }
    }
    
    
	
}
