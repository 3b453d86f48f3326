package com.tallezo.visualmodeling.msg.components;

import com.jme.math.Vector3f;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import org.xml.sax.Attributes;

/**
 * Special kind of orthographic projection camera configured to lock 
 * down into one of the canonical front-view configurations.
 * 
 * This will typically be centered on the origin, and the front view
 * will depend on the gravity vector set via the {@link MsgCanvasInfo}
 * used to create it.
 *
 */
@SuppressWarnings("serial")
public class MsgOrthoFrontCam extends MsgOrthographicCamera {

	/**
	 * Construct a new front camera using the given canvasInfo to obtain
	 * parameters.
	 * @param canvasInfo The canvasInfo to use.
	 */
	public MsgOrthoFrontCam(MsgCanvasInfo canvasInfo) {
		super("Front", canvasInfo);
	}
	
	/**
	 * Construct a new front camera using the given canvasInfo to obtain
	 * parameters.
	 * @param canvasInfo The canvasInfo to use.
	 * @param isTransient Whether this camera is transient.
	 */
	public MsgOrthoFrontCam(MsgCanvasInfo canvasInfo, boolean isTransient) {
		super("Front", canvasInfo, isTransient);
	}

	/**
	 * Construct a new front camera using the given canvas info, and XML 
	 * attributes.
	 * @param attributes The attributes in the XML to use.
	 * @param canvasInfo The canvas info to use as a reference.
	 */
	public MsgOrthoFrontCam(Attributes attributes, MsgCanvasInfo canvasInfo) {
		super("Front", attributes, canvasInfo);
	}

	/**
	 * Rebuilds the fixed frame from the gravity vector. Does nothing while the underlying camera
	 * or the gravity vector is still null, so it is safe to call before either is set.
	 */
	public void reset() {
		if ((cam == null) || (canvasInfo.getGravityVector() == null)) return;
		
		Vector3f gravity = canvasInfo.getGravityVector();
		Vector3f origin = new Vector3f();
		Vector3f left = new Vector3f();
		Vector3f up = new Vector3f();
		Vector3f direction = new Vector3f();
		// Only the sign of the first non-zero gravity component is tested, in x, y, z order. A
		// diagonal gravity such as (1, 1, 0) is treated like +x, and a zero vector falls through
		// to the last branch.
		if (gravity.getX() > 0) {
			origin.set(0f, 0f, -1f);
			left.set(0f, 1f, 0f);
			up.set(-1f, 0f, 0f);
			direction.set(0f, 0f, 1f);
			// The window-axis view directions must stay consistent with the left and up vectors
			// set above, because they describe which world axis each screen axis follows.
			winXviewDirection = ViewDirection.MINUS_Y;
			winYviewDirection = ViewDirection.MINUS_X;
		} else if (gravity.getX() < 0) {
			origin.set(0f, 0f, -1f);
			left.set(0f, -1f, 0f);
			up.set(1f, 0f, 0f);
			direction.set(0f, 0f, 1f);
			winXviewDirection = ViewDirection.PLUS_Y;
			winYviewDirection = ViewDirection.PLUS_X;
		} else if (gravity.getY() > 0) {
			origin.set(0f, 0f, 1f);
			left.set(1f, 0f, 0f);
			up.set(0f, -1f, 0f);
			direction.set(0f, 0f, -1f);
			winXviewDirection = ViewDirection.MINUS_X;
			winYviewDirection = ViewDirection.MINUS_Y;
		} else if (gravity.getY() < 0) {
			origin.set(0f, 0f, 1f);
			left.set(-1f, 0f, 0f);
			up.set(0f, 1f, 0f);
			direction.set(0f, 0f, -1f);
			winXviewDirection = ViewDirection.PLUS_X;
			winYviewDirection = ViewDirection.PLUS_Y;
		} else if (gravity.getZ() > 0) {
			origin.set(0f, -1f, 0f);
			left.set(1f, 0f, 0f);
			up.set(0f, 0f, -1f);
			direction.set(0f, 1f, 0f);
			winXviewDirection = ViewDirection.MINUS_X;
			winYviewDirection = ViewDirection.MINUS_Z;
		} else {
			origin.set(0f, -1f, 0f);
			left.set(-1f, 0f, 0f);
			up.set(0f, 0f, 1f);
			direction.set(0f, 1f, 0f);
			winXviewDirection = ViewDirection.PLUS_X;
			winYviewDirection = ViewDirection.PLUS_Z;
		}
		
		// The origin always sits one unit from the world origin on the side opposite to direction,
		// so the camera looks through the origin.
		cam.setFrame(origin, left, up, direction);
	}
	
	public CameraType getType() {
		return CameraType.FRONT_VIEW;
	}

	/**
	 * The copy is built with isTransient false whatever this camera's own flag is. Frame and view
	 * settings come from copyParameters, not from reset.
	 */
	public MsgCamera copy() {
		MsgCamera result = null;
		
		result = new MsgOrthoFrontCam(canvasInfo, false);
		// The null check can never fail, because the constructor result is never null.
		if (result != null) result.copyParameters(this);
		
		return result;
	}

}
