package com.tallezo.visualmodeling.msg.graphics;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;

/**
 * Base for elements drawn between two frames, frame_a and frame_b; each keyframe stores a rotation
 * turning local Z onto the a-to-b vector and a Z scale equal to its length.
 */
public abstract class MsgAbstractTwoFrame extends MsgSimulationElement {

	/**
	 * Instantiate one of these
	 * @param name
	 */
    protected MsgAbstractTwoFrame(String name) {
    	super(name);
    }
    
        
    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#processData(com.tallezo.visualmodeling.connection.simulation.VmSimulation)
     */
    public void processData(VmSimulation sim) {

    	// position and position2 are expected to hold the same number of keyframes, each an x, y,
    	// z triple.
    	position = sim.getPosition(name + ".frame_a");
    	float[][] position2 = sim.getPosition(name + ".frame_b");
    	
    	//desired rotation
        Vector3f axis = new Vector3f();

        // The below rotation to apply
        Vector3f frameRotationAxis = new Vector3f(0, 0, 1);
        
        time = sim.getTime();
        // Arrays are sized before the null check; a null frame_a position leaves them null and
        // reaches the early return.
        scale = position == null ? null : new Vector3f[position.length];
        rotation = position == null ? null : new float[position.length][];

        if (position == null || position2 == null) {
        	return;
        }

        // initialize the quaternion with the first non-zero values at position and position2
        int firstKeyframe = -1;
        float length = 0;
        Quaternion quat = new Quaternion();
        // Skips keyframes where both frames coincide, but each skipped one still receives a
        // rotation and a zero Z scale.
        while (length == 0 && firstKeyframe < position.length-1) {
        	//initialise the rotation quaternion
        	firstKeyframe++;
        	getAxis(axis, position[firstKeyframe], position2[firstKeyframe]);
        	length = axis.length();
        	
        	quat.lookAt(axis, (axis.x == 0 && axis.z == 0) ? new Vector3f(1,0,0) : new Vector3f(0,1,0));
        	
        	rotation[firstKeyframe] = new float[9];
            quat.toRotationMatrix().get(rotation[firstKeyframe], true);
            scale[firstKeyframe] = new Vector3f(1, 1, length);
        }

        Vector3f lastAxis = new Vector3f();
        
        // apply rotations relatively to the quaternion
        Quaternion deltaRotation = new Quaternion();
        // Each later keyframe rotates the previous orientation by the angle between the old and
        // new axes, so the twist about the axis stays continuous from frame to frame.
        for (int i = firstKeyframe + 1; i < position.length; i++) {
            // save the previous values
        	lastAxis.set(axis);
            float lastLength = length;
            
            // install the new values, generating the new axis
            getAxis(axis, position[i], position2[i]);
            length = axis.length();
            
            // rotate by the angle between the previous and the new axis
            Vector3f rotationAxis = lastAxis.cross(axis);
            // The cosine is clamped to -1 through 1 because float rounding can push it just
            // outside, where acos returns NaN.
            if (length * lastLength != 0) {
            deltaRotation.fromAngleAxis((float) Math.acos(Math.max(-1.0f,
                    Math.min(1.0f, lastAxis.dot(axis) / (length * lastLength)))), rotationAxis);
            
            quat = deltaRotation.mult(quat);
            }
            
            //finish the correction (if necessary)
        	if (quat.mult(frameRotationAxis).distanceSquared(axis) > 0.0001f) {
        		//correct
        		if (axis.x == 0 && axis.z == 0) {
        			Vector3f secondaryAxis = new Vector3f(1,0,0);
        			quat.lookAt(axis, secondaryAxis);
        		} else {
        			Vector3f secondaryAxis = new Vector3f(0,1,0);
        			quat.lookAt(axis, secondaryAxis);
        		}
        	}
        	
        	//do nothing if the generated quaternion stays true to the current frameRotationAxis
        	
        	rotation[i] = new float[9];
            quat.toRotationMatrix().get(rotation[i], true);
            scale[i] = new Vector3f(1, 1, length);
        }
    }
    
    private void getAxis(Vector3f axis, float[] positionA, float[] positionB) {
        // Vector from A to B; for A = (0,0,0) and B = (0,0,2) the axis is (0,0,2) and its length
        // is 2.
        axis.set(positionB[0] - positionA[0], positionB[1] - positionA[1], positionB[2] - positionA[2]);
    }
    
    /**
     * Height is the first keyframe's length, or 1 when no data has been processed.
     */
    public float getHeight() {
        if (scale == null || scale.length == 0 || scale[0] == null) {
            return 1;
        }
        return scale[0].z;
    }

}
