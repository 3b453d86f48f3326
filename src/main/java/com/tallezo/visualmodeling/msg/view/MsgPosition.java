package com.tallezo.visualmodeling.msg.view;

import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;

/**
 * This Class represents a homogeneous coordinate system. Allowing transformations in absolute space from one model viewpoint to another.
 */
public class MsgPosition {
	private Vector3f v; // translation
	private Quaternion q; // rotation
	
	/**
	 * Layout: x, y, z translation, then four quaternion components in the order Quaternion(x, y,
	 * z, w) takes them.
	 */
	public MsgPosition(float[] arr){
		v = new Vector3f(arr[0], arr[1], arr[2]);
		q = new Quaternion(arr[3], arr[4], arr[5], arr[6]);
	}
	
	public MsgPosition(Vector3f translation, Quaternion rotation){
		this.v=translation;
		this.q=rotation;
	}
	
	public MsgPosition(){
		v = new Vector3f(); // no translation
		q = new Quaternion(); // no rotation
	}
	
	public Vector3f getV() {
		return v;
	}

	public Quaternion getQ() {
		return q;
	}
	
	public MsgPosition clone(){
		return new MsgPosition(v.clone(), q.clone());
	}
	
	/**
	 * Get the change in reference frame from the position given in the parameter to this one; translations subtract
	 * directly, so subtract undoes add with the same offset.
	 */
	public MsgPosition subtract(MsgPosition position){
		if(position!=null&&v!=null&&q!=null&&position.v!=null&&position.q!=null){
			Vector3f newV = v.subtract(position.v);
			Quaternion relativeQ = position.q.inverse();
			if(relativeQ==null)
				return null;
			Quaternion newQ = relativeQ.mult(q);			
			return new MsgPosition(newV, newQ);
		}
		else
			return null;
	}
	
	/**
	 * Translations add directly, while the offset's rotation is applied before this one's; returns
	 * null for a null offset.
	 */
	public MsgPosition add(MsgPosition offset){
		if(offset==null)
			return null;
		Vector3f av = v.add(offset.v);
		Quaternion aq = offset.q.mult(q);
		return new MsgPosition(av, aq);
	}
	
	public String toString(){
		return "MsgPosition: Vector-"+v.toString()+", Quaternion-"+q.toString();
	}
	
	public boolean equals(Object o){
		if(this==o)
			return true;
		boolean equals = false;
		
		if(o instanceof MsgPosition){
			MsgPosition other = (MsgPosition)o; 
			boolean eq1 = other.q==null ? q==null : other.q.equals(q);
			// Translations count as equal within a squared distance of 1.1920929e-07 (float
			// epsilon); quaternions must match exactly.
			boolean eq2 = other.v==null ? v==null : v==null ? false : other.v.distanceSquared(v)<FastMath.FLT_EPSILON; // error accepted
			equals = eq1&&eq2;
		}
		
		return equals;
	}
	
	/**
	 * True when translation length and distance from the identity quaternion (0,0,0,1) are both
	 * below float epsilon.
	 */
	public boolean isAproxZero(){
		Quaternion aproxQ = q.clone();
		aproxQ.w -= 1f;
		float vLength = v.length();
		float qLength = aproxQ.norm();
		boolean isZero = (vLength<FastMath.FLT_EPSILON) && (qLength<FastMath.FLT_EPSILON);
		return (isZero);
	}
}
