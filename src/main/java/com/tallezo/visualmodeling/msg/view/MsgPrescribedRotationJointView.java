/*
 * Joint view for a prescribed-rotation joint whose pose relation comes entirely from
 * parametricDelta: it reports itself parametric, reads no parameters, never updates geometry or
 * reports a model change, and its inverse solve writes nothing. forwardSolveB adds parametricDelta
 * to A's position and forwardSolveA subtracts it from B's, so each undoes the other in both
 * translation and rotation. Both port lists name frame_a and frame_b for any ray, and the port
 * translation is always zero.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.graphics.MsgPrescribedRotationJoint;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

public class MsgPrescribedRotationJointView extends MsgJointView {

	private static final long serialVersionUID = -2230633321713340501L;

	public MsgPrescribedRotationJointView(VmIconModel model, MsgConstructDocView doc) throws WmiNoReadAccessException {
		super(model, doc);
	}

	public String[] getPorts(Ray ray) {
		return new String[] {node.getName()+".frame_a", node.getName()+".frame_b"};
	}

	public String[] getPortNames() {
		return new String[] {node.getName()+".frame_a", node.getName()+".frame_b"};
	}

	public boolean isDefinedParametrically(){
		return true;
	}
	
	public Vector3f getPortTranslation(Ray ray){
		return new Vector3f(0f,0f,0f);
	}
	
	protected boolean updateGeometry() throws WmiNoReadAccessException {
		return false;
	}

	protected void getParameters() throws WmiNoReadAccessException {
	}
	
	public MsgPosition forwardSolveA(MsgPosition absB) throws WmiNoReadAccessException {
		// Per MsgPosition, the translation loses delta.v and the rotation is premultiplied by the
		// inverse of delta.q, which reverses what forwardSolveB applies.
		return absB.subtract(parametricDelta);
	}
	
	public MsgPosition forwardSolveB(MsgPosition absA) throws WmiNoReadAccessException {
		return absA.add(parametricDelta);
	}
	
	public void inverseSolve(MsgPosition absA, MsgPosition absB) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
	}
	
	public boolean modelChangedSinceLayout() throws WmiNoReadAccessException{
		return false;
	}
	
	protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException{
		VmIconModel model = (VmIconModel)getModel();
		return new MsgPrescribedRotationJoint(model.getComponentName(), model);
	}
}
