/*
 * Shows a free-motion joint whose frame_b sits at an offset and rotation from frame_a, taken from
 * the icon's InitPos and InitAng parameters. getParameters copies those parameters into the
 * newInit* fields, updateGeometry pushes changed values onto the MsgFreeMotionJoint node and into
 * the initPos/initAng fields, and the forward solves read newInit* directly. inverseSolve writes
 * InitPos, InitAng and RotType back from two placed frames. When any staged value is NaN the joint
 * counts as parametric: geometry is left alone, and the solves use parametricDelta instead.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgFreeMotionJoint;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

/**
 * view for the freemotion joint
 * 
 */
public class MsgFreeMotionJointView extends MsgJointView {

    private static final long serialVersionUID = 3901809861818971518L;
    
    /**
     * Each init* field holds the value last applied to the node, and its newInit* partner holds
     * the value last read by getParameters; updateGeometry and modelChangedSinceLayout compare the
     * two.
     */
    private float initPosX = 0;
    private float newInitPosX;
    private float initPosY = 0;
    private float newInitPosY;
    private float initPosZ = 0;
    private float newInitPosZ;
    private float initAngX = 0;
    private float newInitAngX;
    private float initAngY = 0;
    private float newInitAngY;
    private float initAngZ = 0;
    private float newInitAngZ;
        
    /**
     * IC types recorded at the end of layoutView, so modelChangedSinceLayout can tell whether they
     * changed since then.
     */
    private MsgViewUtil.ICType lastTranType, lastRotType;

    /**
     * constructor
     * @param owner the icon for this view
     * @param canvas the canvas where this view is displayed
     * @throws WmiNoReadAccessException 
     */
    public MsgFreeMotionJointView(VmIconModel owner, MsgConstructDocView canvas) throws WmiNoReadAccessException{
        super(owner, canvas);
        // Places the connector from the applied init* values, not the staged newInit* values.
        Vector3f newPos = getInitPos();
        ((MsgFreeMotionJoint)node).updateConnector(newPos);
    }

    /**
     * {@inheritDoc}
     */
    protected void getParameters() {
        VmIconModel icon = (VmIconModel)this.getModel();
        // The read lock is requested without blocking, and if it is not granted nothing is read,
        // so the newInit* values keep what they last held.
        if (WmiModelLock.readLock(icon, false)) {
            try {
                for (VmSubmodel.VmModelParameter curParam : icon.getParameters()) {
                    if ("InitPos".equals(curParam.getName())) {
                        // Only a list-valued (branch) parameter is unpacked; any other value
                        // leaves the staged triple untouched.
                        if (DagUtil.isBranchDag(curParam.getValue())) {
                            float [] trans = new float [] {0,0,0};
                            trans = MsgViewUtil.getParamTriple(curParam);
                            this.newInitPosX = trans[0];
                            this.newInitPosY = trans[1];
                            this.newInitPosZ = trans[2];
                        }
                    }
                    else if ("InitAng".equals(curParam.getName())) {
                        if (DagUtil.isBranchDag(curParam.getValue())) {
                            float [] angles = MsgViewUtil.getParamTriple(curParam);
                            this.newInitAngX = angles[0];
                            this.newInitAngY = angles[1];
                            this.newInitAngZ = angles[2];
                        }
                    }
                }
            } catch (WmiNoReadAccessException e) {
                // A failed read is logged rather than thrown, so callers go on with whatever
                // values were staged before the failure.
                WmiErrorLog.log(e);
            }
            finally {
                // Runs on both the success and the failure path, so the lock taken above is always
                // released.
                WmiModelLock.readUnlock(icon);
            }
        }
    }

    /**
     * Copies each staged value that differs into its applied field and onto the node, then moves
     * the connector once if anything changed. The return value reports whether the node was
     * modified.
     */
    protected boolean updateGeometry() {
        boolean isModified = false;
        MsgFreeMotionJoint jt = (MsgFreeMotionJoint)this.node;

        
        // if we know the initial position of the freemotion joint, we
        // use it to place the axes.
        if (!this.isDefinedParametrically()) {
	        // The parametric guard means NaN never reaches these comparisons; NaN != NaN is always
	        // true, so it would otherwise count as a change on every call.
	        if(this.initPosX != this.newInitPosX) {
	            this.initPosX = this.newInitPosX;
	            jt.updateXTrans(this.initPosX);
	            isModified = true;
	        }
	
	        if(this.initPosY != this.newInitPosY) {
	            this.initPosY = this.newInitPosY;
	            jt.updateYTrans(this.initPosY);
	            isModified = true;
	        }
	
	        if(this.initPosZ != this.newInitPosZ) {
	            this.initPosZ = this.newInitPosZ;
	            jt.updateZTrans(this.initPosZ);
	            isModified = true;
	        }
	
	        if(this.initAngX != this.newInitAngX) {
	            this.initAngX = this.newInitAngX;
	            jt.updateXRot(this.initAngX);
	            isModified = true;
	        }
	
	        if(this.initAngY != this.newInitAngY) {
	            this.initAngY = this.newInitAngY;
	            jt.updateYRot(this.initAngY);
	            isModified = true;
	        }
	
	        if(this.initAngZ != this.newInitAngZ) {
	            this.initAngZ = this.newInitAngZ;
	            jt.updateZRot(this.initAngZ);
	            isModified = true;
	        }
	        
	        if (isModified) {
	            // if any of the transforms changed, then reset the 
	            // connector position
	            jt.updateConnector(this.getInitPos());
	        }
        }

        return isModified;
    }

    /**
     * {@inheritDoc}
     */
    public void layoutView() throws WmiNoReadAccessException {
    	super.layoutView();
    	
        // Records the IC types after the superclass layout so later calls compare against the
        // state of this layout.
        this.lastTranType = this.getICType("MechTranTree");
        this.lastRotType = this.getICType("MechRotType");
        
    }
    
    /**
     * {@inheritDoc}
     */
    public String[] getPortNames() {
        return new String[] {
                this.node.getName()+".frame_a",
                this.node.getName()+".frame_b",
        };
    }

    /**
     * {@inheritDoc}
     */
    public String[] getPorts(Ray ray) {
        Vector3f offsetVec;
        // the offset between the two ports decides which port the ray picks
        if (!this.isDefinedParametrically()) {
            // In the non-parametric case the applied InitPos is the vector from frame_a to
            // frame_b, and getJointPort uses it to pick the nearer port.
            offsetVec = new Vector3f(initPosX, initPosY, initPosZ);
        }
        else {
            offsetVec = getParametricOffsetInFrameA();
        }
        
        return this.getJointPort(offsetVec, ray);
        
    }

    /**
     * {@inheritDoc}
     */
    public Vector3f getPortTranslation(Ray ray) {
        String[] ports = this.getPorts(ray);
        
        // An empty port list falls through to the final return of null, so callers must handle a
        // null translation.
        if (ports.length > 0) {
            // the first port sits at the origin
            if (ports[0].endsWith("a")) {
                return new Vector3f(0,0,0);
            }
            else {
                Vector3f offsetVec;
                if (!this.isDefinedParametrically()) {
                    offsetVec = new Vector3f(initPosX, initPosY, initPosZ);
                }
                else {
                    offsetVec = getParametricOffsetInFrameA();
                }            
                return offsetVec;
            }
        }
        
        // no port was picked
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public MsgPosition forwardSolveA(MsgPosition in) throws WmiNoReadAccessException {
        // Re-reads the parameters so the solve uses the current model values instead of those from
        // the last layout.
        this.getParameters();
        if (this.isDefinedParametrically()) {
            return in.subtract(this.parametricDelta);
        }

        // Steps back from frame_b to frame_a. For example, with the input at (5,0,0) and InitPos
        // (2,1,0) the result is (3,-1,0), unless translation ICs are IGNORE, in which case the
        // position passes through unchanged.
        Vector3f newTran = in.getV();
        if(this.getICType("MechTranTree") != MsgViewUtil.ICType.IGNORE) {
        
            newTran = new Vector3f(newTran.x - this.newInitPosX,
                    newTran.y - this.newInitPosY,
                    newTran.z - this.newInitPosZ);
        }
        else {
            newTran = newTran.clone();
        }
        
        // now calculate the rotation
        Quaternion newRot = null;
        Quaternion inRot = in.getQ();
        if (this.getICType("MechRotTree") != MsgViewUtil.ICType.IGNORE) {

            // Every RotType parameter is processed and the last one wins. If there is none, newRot
            // stays null and the input rotation is copied below.
            for(VmSubmodel.VmModelParameter p: ((VmIconModel)getModel()).getParameters()){
                if(p.getName().equals("RotType")){
                    float[] dagData = MsgViewUtil.getDagTriple(p.getValue());
                    MsgViewUtil.RotationType r = MsgViewUtil.parseRotType(dagData);
                    // Undoes the InitAng rotation by multiplying the incoming rotation by the
                    // inverse of the composed Euler rotation, which mirrors forwardSolveB.
                    newRot = inRot.mult(MsgViewUtil.composeRotation(
                            new float[] {this.newInitAngX, this.newInitAngY, this.newInitAngZ}, r).inverse());
                }
            }

        }
        
        if (newRot == null) {
            newRot = inRot.clone();
        }        
        return new MsgPosition(newTran, newRot);
    }

    /**
     * {@inheritDoc}
     */
    public MsgPosition forwardSolveB(MsgPosition in) throws WmiNoReadAccessException {
        this.getParameters();
        if (this.isDefinedParametrically()) {
            return in.add(this.parametricDelta);
        }
        
        Vector3f newTran = in.getV();
        if(this.getICType("MechTranTree") != MsgViewUtil.ICType.IGNORE) {
        
            // The offset is added without rotating it by the incoming orientation, which matches
            // the way inverseSolve stores InitPos as a plain difference of positions.
            newTran = new Vector3f(newTran.x + this.newInitPosX,
                    newTran.y + this.newInitPosY,
                    newTran.z + this.newInitPosZ);
        }
        else {
            newTran = newTran.clone();
        }
        
        // now calculate the rotation
        Quaternion newRot = null;
        Quaternion inRot = in.getQ();
        if (this.getICType("MechRotTree") != MsgViewUtil.ICType.IGNORE) {

            for(VmSubmodel.VmModelParameter p: ((VmIconModel)getModel()).getParameters()){
                if(p.getName().equals("RotType")){
                    float[] dagData = MsgViewUtil.getDagTriple(p.getValue());
                    MsgViewUtil.RotationType r = MsgViewUtil.parseRotType(dagData);
                    // Applies the InitAng rotation, composed in the RotType axis order, after the
                    // incoming rotation.
                    newRot = inRot.mult(MsgViewUtil.composeRotation(
                            new float[] {this.newInitAngX, this.newInitAngY, this.newInitAngZ}, r));
                }
            }

        }
        
        if (newRot == null) {
            newRot = inRot.clone();
        }        
        return new MsgPosition(newTran, newRot);

    }

    /**
     * {@inheritDoc}
     */
    public void inverseSolve(MsgPosition c, MsgPosition raw)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        if (this.isDefinedParametrically()) {
            // can't move the points automatically here - do nothing
        }
        else {
            // calculate the starting offset and rotation so we can
            // calculate the position next time
            
            // check the initial pos
            if (this.getICType("MechTranTree") == MsgViewUtil.ICType.IGNORE) {
                // Changes IGNORE to GUESS so the initial conditions written below are taken into
                // account, since the forward solves skip a part whose IC type is IGNORE.
                this.updateICType("MechTranTree", MsgViewUtil.ICType.GUESS);
            }
            if (this.getICType("MechRotTree") == MsgViewUtil.ICType.IGNORE) {
                this.updateICType("MechRotTree", MsgViewUtil.ICType.GUESS);
            }
           
            // InitPos is the difference of positions. For example, c at (1,2,3) and raw at (4,2,3)
            // give (3,0,0).
            Vector3f newInitPos = raw.getV().subtract(c.getV());
            // The relative rotation c⁻¹·raw is the rotation that, multiplied after c's rotation as
            // in forwardSolveB, yields raw's rotation.
            Quaternion initAng = c.getQ().inverse().mult(raw.getQ());
            
            // set the initial pos parameter
            MsgViewUtil.updateModel3FloatParameter(this.getModel(), newInitPos, "InitPos");
            
            // calculate the rotations
            float [] angles = initAng.toAngles(null);
            Vector3f angVec = new Vector3f(angles[0], angles[1], angles[2]);
            
            MsgViewUtil.updateModel3FloatParameter(this.getModel(), angVec, "InitAng");
            
            // update the rotation type of the model
            Dag zero = DagUtil.createIntDag(1);
            // RotType is written as the list 1, 2, 3 so that the angles from toAngles are composed
            // in that fixed order by the forward solves.
            Dag one = DagUtil.createIntDag(2);
            Dag two = DagUtil.createIntDag(3);
            
            Dag inner = DagUtil.createListDag(new Dag[] {zero, one, two});
            MsgViewUtil.updateModelParameter(this.getModel(), inner, "RotType");
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean modelChangedSinceLayout() throws WmiNoReadAccessException {
        // Refreshes the staged values before comparing them with the applied ones and the recorded
        // IC types.
        this.getParameters();
        // Parametric means at least one staged value is NaN, and NaN compares unequal to
        // everything. So once the first test passes, at least one of the comparisons that follow
        // is always true.
        return this.isDefinedParametrically() &&
        	(this.getICType("MechTranTree") != lastTranType ||
        	this.getICType("MechRotType") != lastRotType ||
        	this.newInitAngX != this.initAngX ||
        	this.newInitAngY != this.initAngY ||
        	this.newInitAngZ != this.initAngZ ||
        	this.newInitPosX != this.initPosX ||
        	this.newInitPosY != this.initPosY ||
        	this.newInitPosZ != this.initPosZ);
    }
   
    /**
     * {@inheritDoc}
     */
    public boolean isDefinedParametrically() {

        // this is defined parametrically if any of the vectors are
        // undefined
        return Float.isNaN(this.newInitAngX) || Float.isNaN(this.newInitAngY) || 
        Float.isNaN(this.newInitAngZ) || Float.isNaN(this.newInitPosX) ||
        Float.isNaN(this.newInitPosY) || Float.isNaN(this.newInitPosZ);
    }


	

    /**
     * utility to return a vector of the location of the connector where the
     * freemotion joint starts its frame a connector.  The connector
     * is located at initPos
     * 
     * @return the connector location
     */
    private Vector3f getInitPos() {
        // Built from the applied values, so it reflects what updateGeometry last pushed to the
        // node.
        return new Vector3f(this.initPosX, this.initPosY, this.initPosZ);
    }

    /**
     * create a node of the appropriate type, and return it
     * 
     * @return the MsgNode
     */
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
    	VmIconModel model = ((VmIconModel) getModel());
        // The node also receives the model, unlike the name-only construction used for the
        // flexible beam.
        return new MsgFreeMotionJoint(model.getComponentName(), model);
    }

}
