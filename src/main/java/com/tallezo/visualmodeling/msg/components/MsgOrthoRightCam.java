package com.tallezo.visualmodeling.msg.components;

import com.jme.math.Vector3f;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import org.xml.sax.Attributes;

/**
 * Special kind of orthographic camera that has been locked into one of 
 * the orientations of a side-view aligned with the current gravity direction.
 *
 */
@SuppressWarnings("serial")
public class MsgOrthoRightCam extends MsgOrthographicCamera {

	/**
	 * Construct a new right view camera using the given canvasInfo to obtain
	 * parameters.
	 * @param canvasInfo The canvasInfo to use.
	 */
	public MsgOrthoRightCam(MsgCanvasInfo canvasInfo) {
		super("Right", canvasInfo);
	}
	
	/**
	 * Construct a new right view camera using the given canvasInfo to obtain
	 * parameters.
	 * @param canvasInfo The canvasInfo to use.
	 * @param isTransient Whether this camera is transient.
	 */
	public MsgOrthoRightCam(MsgCanvasInfo canvasInfo, boolean isTransient) {
		super("Right", canvasInfo, isTransient);
	}

	/**
	 * Construct a new right camera using the given canvas info, and XML 
	 * attributes.
	 * @param attributes The attributes in the XML to use.
	 * @param canvasInfo The canvas info to use as a reference.
	 */
	public MsgOrthoRightCam(Attributes attributes, MsgCanvasInfo canvasInfo) {
		super("Right", attributes, canvasInfo);

	}

	@Override
	public void reset() {
		// Skips the reset until both the underlying camera and the gravity vector exist, so it can
		// be called early without failing.
		if ((cam == null) || (canvasInfo.getGravityVector() == null)) return;
		
		Vector3f gravity = canvasInfo.getGravityVector();
		Vector3f origin = new Vector3f();
		Vector3f left = new Vector3f();
		Vector3f up = new Vector3f();
		Vector3f direction = new Vector3f();
		// Branches are tested in x, y, z order on sign only. The first non-zero component wins,
		// and zero gravity lands in the final branch.
		if (gravity.getX() > 0) {
			origin.set(0f, -1f, 0f);
			left.set(0f, 0f, -1f);
			up.set(-1f, 0f, 0f);
			direction.set(0f, 1f, 0f);
			// These view directions must agree with the left and up vectors, since they map window
			// x and y onto world axes.
			winXviewDirection = ViewDirection.PLUS_Z;
			winYviewDirection = ViewDirection.MINUS_X;
		} else if (gravity.getX() < 0) {
			origin.set(0f, 1f, 0f);
			left.set(0f, 0f, -1f);
			up.set(1f, 0f, 0f);
			direction.set(0f, -1f, 0f);
			winXviewDirection = ViewDirection.PLUS_Z;
			winYviewDirection = ViewDirection.PLUS_X;
		} else if (gravity.getY() > 0) {
			origin.set(-1f, 0f, 0f);
			left.set(0f, 0f, 1f);
			up.set(0f, -1f, 0f);
			direction.set(1f, 0f, 0f);
			winXviewDirection = ViewDirection.MINUS_Z;
			winYviewDirection = ViewDirection.MINUS_Y;
		} else if (gravity.getY() < 0) {
			origin.set(1f, 0f, 0f);
			left.set(0f, 0f, 1f);
			up.set(0f, 1f, 0f);
			direction.set(-1f, 0f, 0f);
			winXviewDirection = ViewDirection.MINUS_Z;
			winYviewDirection = ViewDirection.PLUS_Y;
		} else if (gravity.getZ() > 0) {
			origin.set(-1f, 0f, 0f);
			left.set(0f, -1f, 0f);
			up.set(0f, 0f, -1f);
			direction.set(1f, 0f, 0f);
			winXviewDirection = ViewDirection.PLUS_Y;
			winYviewDirection = ViewDirection.MINUS_Z;
		} else {
			origin.set(1f, 0f, 0f);
			left.set(0f, -1f, 0f);
			up.set(0f, 0f, 1f);
			direction.set(-1f, 0f, 0f);
			winXviewDirection = ViewDirection.PLUS_Y;
			winYviewDirection = ViewDirection.PLUS_Z;
		}
		
		// Every branch places the origin one unit from the world origin, opposite the view
		// direction, so the camera faces the world origin.
		cam.setFrame(origin, left, up, direction);
	}

	@Override
	public CameraType getType() {
		return CameraType.RIGHT_VIEW;
	}

	@Override
	public MsgCamera copy() {
		MsgCamera result = null;
		
		// Copies are always non-transient. State is carried over by copyParameters.
		result = new MsgOrthoRightCam(canvasInfo, false);
		if (result != null) result.copyParameters(this);
		
		return result;
	}

}
