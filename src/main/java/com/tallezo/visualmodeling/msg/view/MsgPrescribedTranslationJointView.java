/*
 * Joint view for a prescribed translation, driven like the prescribed-rotation view by
 * parametricDelta alone: parameter reading, geometry updates, model-change checks and inverse
 * solving do nothing, and the forward solves add or subtract the delta. Unlike that view, it
 * chooses ports by distance, placing frame_a at the node's local translation and frame_b at that
 * point shifted by the delta's translation.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.FastMath;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.graphics.MsgPrescribedRotationJoint;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

public class MsgPrescribedTranslationJointView extends MsgJointView {

	private static final long serialVersionUID = 1377626901923700700L;

	public MsgPrescribedTranslationJointView(VmIconModel model, MsgConstructDocView doc) throws WmiNoReadAccessException {
		super(model, doc);
	}

	public String[] getPorts(Ray ray) {
		Vector3f pa = node.getLocalTranslation().clone();
		Vector3f pb = pa.add(parametricDelta.getV());
		float dA = ray.distanceSquared(pa);
		float dB = ray.distanceSquared(pb);
		// The ray's squared distance decides, and frame_b wins any strictly smaller distance; only
		// when dB is not smaller but within FLT_EPSILON are both returned, frame_a first, so dA =
		// 1 and dB = 1 give both, while dA = 4 and dB = 1 give frame_b alone.
		if(dB < dA)
			return new String[] {node.getName()+".frame_b"};
		else if(Math.abs(dB - dA) < FastMath.FLT_EPSILON)
			return new String[] {node.getName()+".frame_a", node.getName()+".frame_b"};
		else
			return new String[] {node.getName()+".frame_a"};
		
	}

	public String[] getPortNames() {
		return new String[] {node.getName()+".frame_a", node.getName()+".frame_b"};
	}
	
	public Vector3f getPortTranslation(Ray ray){
		// On a tie frame_a comes first, so the zero offset is returned; otherwise frame_b gets its
		// offset expressed in A's axes.
		if(getPorts(ray)[0].endsWith("a"))
			return new Vector3f(0f,0f,0f);
		return getParametricOffsetInFrameA();
	}
	
	public MsgPosition forwardSolveA(MsgPosition absB) throws WmiNoReadAccessException {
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
	
	public boolean isDefinedParametrically(){
		return true;
	}

	protected void getParameters()throws WmiNoReadAccessException{
		
	}
	
	protected boolean updateGeometry() throws WmiNoReadAccessException{
		return false;
	}
	
	protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException{
		VmIconModel model = (VmIconModel)getModel();
		return new MsgPrescribedRotationJoint(model.getComponentName(), model);
	}
}
