/*
 * Presents a planar joint, in which frame_b slides along two in-plane axes from frame_a and turns
 * about their cross product. getParameters reads axis selectors, two offsets, an angle and two
 * initial-condition types from the model into the new* fields. updateGeometry copies the offsets,
 * angle and axes into the applied fields and pushes changes to the MsgPlanarJoint node, layoutView
 * copies the types, and modelChangedSinceLayout compares the read set with the applied set.
 * forwardSolveA and forwardSolveB place one frame from the other's absolute position, and
 * inverseSolve writes InitAng and InitPos back from two given positions. When any read offset or
 * the angle is NaN the joint counts as parametric, and these paths fall back to parametricDelta.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgJoint;
import com.tallezo.visualmodeling.msg.graphics.MsgPlanarJoint;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil.ICType;

public class MsgPlanarJointView extends MsgJointView {

	private static final long serialVersionUID = -7814488713456908119L;
	/**
	 * Each pair holds the value last applied to the node and the value most recently read by
	 * getParameters; the axis strings are unit-vector selector names and start null.
	 */
	private String tranAxis1UnitVec, newTranAxis1UnitVec;
	private String tranAxis2UnitVec, newTranAxis2UnitVec;
	private float initPos1 = 0, newInitPos1;
	private float initPos2 = 0, newInitPos2;
	private float initAng = 0, newInitAng;
	/**
	 * Types read from MechTranTree and MechRotTree; tranType and rotType change only in
	 * layoutView, and IGNORE makes the forward solves skip the offset or the turn.
	 */
	private ICType newTranType, newRotType;
	private ICType rotType, tranType;	
	
	public MsgPlanarJointView(VmIconModel model, MsgConstructDocView doc) throws WmiNoReadAccessException {
		super(model, doc);
	}	
	
	protected void getParameters() throws WmiNoReadAccessException{
		newTranType = getICType("MechTranTree");
		newRotType = getICType("MechRotTree");

		// The new* fields are not reset first, so a parameter missing from this pass keeps what an
		// earlier call read.
		for(VmSubmodel.VmModelParameter param : ((VmIconModel)getModel()).getParameters()){
			
			if("TranAxis1".equals(param.getName())){
				Dag dag = param.getValue();	
				// A text value is used as the selector name as is, while an integer goes through
				// getUnitVectorSelector.
				if(DagUtil.isText(dag))
					newTranAxis1UnitVec = dag.getData();
				else if(DagUtil.isInt(dag))
					newTranAxis1UnitVec = getUnitVectorSelector(DagUtil.parseInt(dag), newTranAxis1UnitVec);
				else
					WmiConsoleLog.logMessage(this, "unexpected value parsing unit vecotrs");
			}
			if("TranAxis2".equals(param.getName())){
				Dag dag = param.getValue();		
				if(DagUtil.isText(dag))
					newTranAxis2UnitVec = dag.getData();
				else if(DagUtil.isInt(dag))
					newTranAxis2UnitVec = getUnitVectorSelector(DagUtil.parseInt(dag), newTranAxis2UnitVec);
			}
			else if("InitPos".equals(param.getName())){	
				// Only a list value is read, and the third element of the triple is ignored
				// because the joint has two offsets; any other form keeps the previous offsets.
				if(DagUtil.isBranchDag(param.getValue())){
					float[] p = MsgViewUtil.getParamTriple(param);
					newInitPos1 = p[0];
					newInitPos2 = p[1];
				}
			}
			else if("InitAng".equals(param.getName()))
				newInitAng = MsgViewUtil.parseNumberWithUnits(param);
		}
	}
	
	protected boolean updateGeometry(){
		boolean changed = false;
		// The cast needs node to be the joint built by createCompatibleNode; on a parametric joint
		// nothing is applied and false is returned.
		MsgPlanarJoint node = (MsgPlanarJoint)this.node;
		if(!isDefinedParametrically()){
			// A value is pushed to the node only when it differs from the applied one, so repeated
			// calls with unchanged parameters do no work.
			if(initPos1 != newInitPos1){
				initPos1 = newInitPos1;
				node.updateTran1Pos(initPos1);
				changed = true;
			}
			if(initPos2 != newInitPos2){
				initPos2 = newInitPos2;
				node.updateTran2Pos(initPos2);
				changed = true;
			}
			if(initAng != newInitAng){
				initAng = newInitAng;
				node.updateRotAng(initAng);
				changed = true;
			}
			int index1=-1, index2=-1;
			boolean axisChanged = false;
			// A null newly read selector never replaces the applied one; updateAxis1 and
			// updateAxis2 return the index that updateRotAxis needs for each axis.
			if(tranAxis1UnitVec == null || !tranAxis1UnitVec.equals(newTranAxis1UnitVec)){
				if(newTranAxis1UnitVec != null){
					tranAxis1UnitVec = newTranAxis1UnitVec;
					index1 = node.updateAxis1(tranAxis1UnitVec);
					axisChanged = true;
					changed = true;
				}
			}
			if(tranAxis2UnitVec == null || !tranAxis2UnitVec.equals(newTranAxis2UnitVec)){
				if(newTranAxis2UnitVec != null){
					tranAxis2UnitVec = newTranAxis2UnitVec;
					index2 = node.updateAxis2(tranAxis2UnitVec);
					axisChanged = true;
					changed = true;
				}
			}			
			if (axisChanged){
				// If only one axis changed, the other index is still -1, so the unchanged axis is
				// resent to obtain its index; if neither changed, both stay -1 for updateRotAxis.
				if (index1==-1 || index2==-1) {
					if (index1==-1) {
						index1 = node.updateAxis1(tranAxis1UnitVec);
					}
					if (index2==-1) {
						index2 = node.updateAxis2(tranAxis2UnitVec);
					}
				}
			}
			node.updateRotAxis(index1, index2);
			
			// The connector is moved only after a change, using the offsets just applied.
			if(changed)
				node.updateJointConnector(getInitPos());		
		}
		return changed;
	}
	
	public void layoutView() throws WmiNoReadAccessException{
		super.layoutView();
		// Recorded after the base layout, so modelChangedSinceLayout compares against the types of
		// the last completed layout.
		tranType = newTranType;
		rotType = newRotType;
	}
	
	public String[] getPorts(Ray ray) {
		Vector3f p;
		if(isDefinedParametrically())
			p = getParametricOffsetInFrameA();
		else
			p = MsgViewUtil.getUnitVector(tranAxis1UnitVec).mult(initPos1).add(MsgViewUtil.getUnitVector(tranAxis2UnitVec).mult(initPos2));
		return getJointPort(p, ray);
	}

	public String[] getPortNames() {
		return new String[] {node.getName()+".frame_a", node.getName()+".frame_b"};
	}
	
	public Vector3f getPortTranslation(Ray ray){
		String[] ports = getPorts(ray);
		// frame_a sits at the joint origin, so its translation is zero; null is returned when
		// getPorts yields no port.
		if(ports.length>0){
			if(ports[0].endsWith("a"))
				return new Vector3f(0f,0f,0f);
			
			Vector3f v;
			if(isDefinedParametrically())
				v = getParametricOffsetInFrameA();
			else
				v = MsgViewUtil.getUnitVector(tranAxis1UnitVec).mult(initPos1).add(
						MsgViewUtil.getUnitVector(tranAxis2UnitVec).mult(initPos2));
			return v;
		}
		return null;
	}
		
	public Quaternion getLastRotation() {
		return lastRotation;
	}
		
	public Vector3f getLastPosition() {
		return this.lastPosition;
	}
	
	public MsgPosition forwardSolveA(MsgPosition absB) throws WmiNoReadAccessException{
		// The model is re-read first, so the solve uses current parameters rather than those last
		// laid out.
		getParameters();
		if(isDefinedParametrically())
			return absB.subtract(parametricDelta);
		else {
			Vector3f v1 = MsgViewUtil.getUnitVector(newTranAxis1UnitVec);
			Vector3f v2 = MsgViewUtil.getUnitVector(newTranAxis2UnitVec);
			// The normal, about which B turns, is the same in A's coordinates and in B's.
			Vector3f n = v1.cross(v2);
			Quaternion q;
			// Undoes forwardSolveB: B's orientation was A's times the turn about n, so A's is B's
			// times its inverse; under IGNORE the orientation is copied.
			if(newRotType!=ICType.IGNORE){
				Quaternion rotation = new Quaternion();
				rotation.fromAngleAxis(newInitAng, n);
				rotation = rotation.inverse();
				q = absB.getQ().mult(rotation);
			}
			else
				q = absB.getQ().clone();
			
			// The axes are turned by A's orientation q, as in forwardSolveB, before the offsets
			// along them are taken off B's position.
			Vector3f n1 = q.mult(v1);
			Vector3f n2 = q.mult(v2);
			
			Vector3f p;
			if(newTranType!=ICType.IGNORE)
				p = absB.getV().subtract(n1.mult(newInitPos1)).subtract(n2.mult(newInitPos2));
			else
				p = absB.getV().clone();
			
			return new MsgPosition(p, q);
		}
	}
	
	public MsgPosition forwardSolveB(MsgPosition absA) throws WmiNoReadAccessException{
		getParameters();
		if(isDefinedParametrically())
			return absA.add(parametricDelta);
		else {
			Vector3f v1 = MsgViewUtil.getUnitVector(newTranAxis1UnitVec);
			Vector3f v2 = MsgViewUtil.getUnitVector(newTranAxis2UnitVec);
			Vector3f n = v1.cross(v2);
			Quaternion q = absA.getQ();
			Vector3f n1 = q.mult(v1);
			Vector3f n2 = q.mult(v2);
			
			Vector3f p;
			// Example: A at the origin with identity rotation, axes posX and posY, and offsets 2
			// and 3 put B at (2, 3, 0).
			if(newTranType!=ICType.IGNORE)
				p = absA.getV().add(n1.mult(newInitPos1)).add(n2.mult(newInitPos2));
			else
				p = absA.getV().clone();
			
			Quaternion q2;
			// fromAngleAxis takes radians; with posX and posY, n is UNIT_Z, so InitAng 0.5 turns B
			// by 0.5 rad about A's z axis.
			if(newRotType!=ICType.IGNORE){
				Quaternion rotation = new Quaternion();
				rotation.fromAngleAxis(newInitAng, n);
				q2 = absA.getQ().mult(rotation);
			}
			else
				q2 = absA.getQ().clone();
			
			return new MsgPosition(p, q2);
		}
	}
	
	public void inverseSolve(MsgPosition absA, MsgPosition absB) throws WmiNoReadAccessException, WmiNoWriteAccessException{
		getParameters();
		if(!isDefinedParametrically()){
			// Types left at IGNORE are switched to GUESS, because the forward solves skip the
			// offset or turn under IGNORE and would otherwise pass over the values written below.
			if(newRotType==ICType.IGNORE)
				updateICType("MechRotTree", ICType.GUESS);
			if(newTranType==ICType.IGNORE)
				updateICType("MechTranTree", ICType.GUESS);			
			
			Vector3f v1 = MsgViewUtil.getUnitVector(newTranAxis1UnitVec);
			Vector3f v2 = MsgViewUtil.getUnitVector(newTranAxis2UnitVec);
			Vector3f n = v1.cross(v2);
			Quaternion q = absA.getQ();
			Vector3f n1 = q.mult(v1);
			Vector3f n2 = q.mult(v2);
			
			// initAng
			float[] r = absA.getQ().inverse().mult(absB.getQ()).toAngles(null);
			float rot;
			if(n.equals(Vector3f.UNIT_X)) {
				rot = r[0];
			}
			else if(n.equals(Vector3f.UNIT_X.mult(-1))) {
				rot = r[0]*-1;
			}
			else if(n.equals(Vector3f.UNIT_Y)) {
				rot = r[1];
			}
			else if(n.equals(Vector3f.UNIT_Y.mult(-1))) {
				rot = r[1]*-1;
			}
			else if(n.equals(Vector3f.UNIT_Z)) {
				rot = r[2];
			}
			else {
				rot = r[2]*-1;
			}		
			Dag initAngDag = DagUtil.createFloatDag(rot);
			MsgViewUtil.updateModelParameter(getModel(), initAngDag, "InitAng");
			
			// initPos
			Vector3f deltaP = absB.getV().subtract(absA.getV());
			// Projecting B's offset onto the axes turned by A inverts forwardSolveB: with n1 =
			// (1,0,0), n2 = (0,1,0) and deltaP = (2,3,5), p1 = 2 and p2 = 3, and the 5 off the
			// plane is dropped.
			float p1 = deltaP.dot(n1);
			float p2 = deltaP.dot(n2);			
			Dag initPosDag = DagUtil.createListDag(new Dag[] {DagUtil.createFloatDag(p1), DagUtil.createFloatDag(p2)});
			MsgViewUtil.updateModelParameter(getModel(), initPosDag, "InitPos");
		}
	}
	
	/**
	 * Compares freshly read parameters with those last applied; an axis string not yet applied
	 * counts as changed only when a new one has been read.
	 */
	public boolean modelChangedSinceLayout() throws WmiNoReadAccessException {
		getParameters();
		
		// A parametric joint never reports a change here.
		if(isDefinedParametrically())
			return false;
		
		return (newTranType!=tranType)
			|| (newRotType!=rotType)
			|| (tranAxis1UnitVec == null ? newTranAxis1UnitVec != null : !tranAxis1UnitVec.equals(newTranAxis1UnitVec))
			|| (tranAxis2UnitVec == null ? newTranAxis2UnitVec != null : !tranAxis2UnitVec.equals(newTranAxis2UnitVec))
			|| initPos1 != newInitPos1
			|| initPos2 != newInitPos2
			|| initAng != newInitAng;
	}
	
	/**
	 * Tested on the values read last, not the applied ones; before any read all are 0, so the
	 * joint counts as non-parametric.
	 */
	public boolean isDefinedParametrically() {
		return	Float.isNaN(newInitAng) ||
				Float.isNaN(newInitPos1) ||
				Float.isNaN(newInitPos2);
	}
	
	/**
	 * The unit vector selector that an integer axis code names: 1 to 6 stand for posX, posY, posZ,
	 * negX, negY and negZ. Another code keeps the given selector.
	 */
	private static String getUnitVectorSelector(int code, String selector) {
		String[] axes = {"posX", "posY", "posZ", "negX", "negY", "negZ"};
		// For example, code 4 picks axes[3], the negX name, while 0 or 7 returns the given
		// selector.
		return code >= 1 && code <= axes.length ? "DFP.Mech.Selectors.UnitVector." + axes[code - 1] : selector;
	}

	private Vector3f getInitPos(){
		// Each axis adds its contribution scaled by its applied offset into the one vector, and
		// both calls share the angles array.
		Vector3f initPos = new Vector3f(0f,0f,0f);
		float[] angles = new float[] {0f,0f,0f};
		MsgJoint.addInitPos(initPos, MsgViewUtil.getAnglesAndType(this.tranAxis1UnitVec, angles), initPos1);
		MsgJoint.addInitPos(initPos, MsgViewUtil.getAnglesAndType(this.tranAxis2UnitVec, angles), initPos2);
		return initPos;
	}
	
	
	protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException{
		VmIconModel model = (VmIconModel)getModel();
		return new MsgPlanarJoint(model.getComponentName(), model);
	}
}
