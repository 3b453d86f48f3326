package com.tallezo.visualmodeling.msg.components;

import com.jme.math.Vector3f;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import org.xml.sax.Attributes;

/**
 * Special kind of orthographic projection camera configured to lock 
 * down into one of the canonical top-view configurations.
 * 
 * This will typically be centered on the origin, and the top view
 * will depend on the gravity vector set via the {@link MsgCanvasInfo}
 * used to create it.
 *
 */
@SuppressWarnings("serial")
public class MsgOrthoTopCam extends MsgOrthographicCamera {

	/**
	 * Construct a new top camera using the given canvasInfo to obtain
	 * parameters.
	 * @param canvasInfo The canvasInfo to use.
	 */
	public MsgOrthoTopCam(MsgCanvasInfo canvasInfo) {
		super("Top", canvasInfo);
	}
	
	/**
	 * Construct a new top camera using the given canvasInfo to obtain
	 * parameters.
	 * @param canvasInfo The canvasInfo to use.
	 * @param isTransient Whether this camera is transient.
	 */
	public MsgOrthoTopCam(MsgCanvasInfo canvasInfo, boolean isTransient) {
		super("Top", canvasInfo, isTransient);
	}

	/**
	 * Construct a new top camera using the given canvas info, and XML 
	 * attributes.
	 * @param attributes The attributes in the XML to use.
	 * @param canvasInfo The canvas info to use as a reference.
	 */
	public MsgOrthoTopCam(Attributes attributes, MsgCanvasInfo canvasInfo) {
		super("Top", attributes, canvasInfo);
	}

	public void reset() {
		// No-op until the underlying camera and the gravity vector are both available.
		if ((cam == null) || (canvasInfo.getGravityVector() == null)) return;
		
		Vector3f gravity = canvasInfo.getGravityVector();
		Vector3f origin = new Vector3f();
		Vector3f left = new Vector3f();
		Vector3f up = new Vector3f();
		Vector3f direction = new Vector3f();
		// Only the sign of the first non-zero gravity component, in x, y, z order, picks the
		// frame. In the two x cases the view direction equals the gravity direction, so the camera
		// looks down along gravity.
		if (gravity.getX() > 0) {
			origin.set(-1f, 0f, 0f);
			left.set(0f, 1f, 0f);
			up.set(0f, 0f, 1f);
			direction.set(1f, 0f, 0f);
			// Must match the left and up vectors above. These describe which world axis each
			// window axis follows.
			winXviewDirection = ViewDirection.MINUS_Y;
			winYviewDirection = ViewDirection.PLUS_Z;
		} else if (gravity.getX() < 0) {
			origin.set(1f, 0f, 0f);
			left.set(0f, -1f, 0f);
			up.set(0f, 0f, 1f);
			direction.set(-1f, 0f, 0f);
			winXviewDirection = ViewDirection.PLUS_Y;
			winYviewDirection = ViewDirection.PLUS_Z;
		} else if (gravity.getY() > 0) {
			origin.set(0f, -1f, 0f);
			left.set(1f, 0f, 0f);
			up.set(0f, 0f, -1f);
			direction.set(0f, 1f, 0f);
			winXviewDirection = ViewDirection.MINUS_X;
			winYviewDirection = ViewDirection.MINUS_Z;
		} else if (gravity.getY() < 0) {
			origin.set(0f, 1f, 0f);
			left.set(-1f, 0f, 0f);
			up.set(0f, 0f, -1f);
			direction.set(0f, -1f, 0f);
			winXviewDirection = ViewDirection.PLUS_X;
			winYviewDirection = ViewDirection.MINUS_Z;
		} else if (gravity.getZ() > 0) {
			origin.set(0f, 0f, -1f);
			left.set(1f, 0f, 0f);
			up.set(0f, 1f, 0f);
			direction.set(0f, 0f, 1f);
			winXviewDirection = ViewDirection.MINUS_X;
			winYviewDirection = ViewDirection.PLUS_Y;
		} else {
			origin.set(0f, 0f, 1f);
			left.set(-1f, 0f, 0f);
			up.set(0f, 1f, 0f);
			direction.set(0f, 0f, -1f);
			winXviewDirection = ViewDirection.PLUS_X;
			winYviewDirection = ViewDirection.PLUS_Y;
		}
		
		// The origin is one unit from the world origin, opposite direction, so the view passes
		// through the world origin.
		cam.setFrame(origin, left, up, direction);
	}
	
	public CameraType getType() {
		return CameraType.TOP_VIEW;
	}

	public MsgCamera copy() {
		MsgCamera result = null;
		
		// The copy is always non-transient. Its state comes from copyParameters.
		result = new MsgOrthoTopCam(canvasInfo, false);
		if (result != null) result.copyParameters(this);
		
		return result;
	}
}
