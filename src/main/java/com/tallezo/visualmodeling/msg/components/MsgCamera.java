package com.tallezo.visualmodeling.msg.components;

import com.jme.bounding.BoundingSphere;
import com.jme.bounding.BoundingVolume;
import com.jme.math.Plane;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.jme.renderer.Camera;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.tallezo.visualmodeling.components.MsgCanvasImplementor;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.graphics.MsgGraphicsUtil;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * MsgCamera is an abstract class which specifies a set of methods useful for
 * camera operations.
 * 
 */
public abstract class MsgCamera {

	protected static final String CAMERA_ORTHO_ASPECT = "orthoAspect";

	protected static final String CAMERA_ORTHO_CENTER_Y = "orthoCenterY";

	protected static final String CAMERA_ORTHO_CENTER_X = "orthoCenterX";

	protected static final String CAMERA_ORTHO_DIMENSION = "orthoDimension";

	protected static final String CAMERA_INCLINATION = "camInclination";

	protected static final String CAMERA_AZIMUTH = "camAzimuth";

	protected static final String CAMERA_NEAR_CLIP_PLANE = "nearClipPlane";

	protected static final String CAMERA_FAR_CLIP_PLANE = "farClipPlane";

	protected static final String CAMERA_VIEW_SPHERE_RADIUS = "viewSphereRadius";

	protected static final String CAMERA_VIEW_CENTER = "viewCenter";

	protected static final String CAMERA_Y_VIEW = "winyviewdir";

	protected static final String CAMERA_X_VIEW = "winxviewdir";

	protected static final String CAMERA_TRACKED_NODE = "trackedNode";
	
	protected static final String CAMERA_IS_TRACKING = "tracking";

	public static final String CAMERA_TYPE = "type";
	
	protected static final String CAMERA_NAME = "name";

	protected String name;

	protected Camera cam;

	protected Vector3f viewCenter;

	protected boolean isAnimating;

	protected boolean tracking = false;

	protected Spatial trackedNode = null;

	protected String trackedName = null;

	protected TrackMode trackMode = TrackMode.CAM_TRACK;

	protected MsgCanvasInfo canvasInfo;

	protected MsgGrid iGrid = null;

	protected enum TrackMode {
		CAM_TRACK, CAM_PIVOT
	}

	public enum ViewDirection {
		MINUS_X, PLUS_X, MINUS_Y, PLUS_Y, MINUS_Z, PLUS_Z
	}

	public enum CameraType {
		PERSPECTIVE_VIEW, FRONT_VIEW, RIGHT_VIEW, TOP_VIEW
	}

	public MsgCamera(String name, MsgCanvasInfo canvasInfo) {
		super();
		this.name = name;
		setCanvasInfo(canvasInfo);
	}

	/**
	 * Activate this camera, setting it as the current drawing camera.
	 * 
	 */
	public abstract void activate();

	/**
	 * Reset the camera to its default state.
	 * 
	 */
	public abstract void reset();

	/**
	 * Moves the camera by the given distances.
	 * 
	 * @param dx
	 *            distance
	 * @param dy
	 *            distance
	 */
	public abstract void pan(float dx, float dy);

	public abstract void zoom(float distanceFromCenter, int mouseX, int mouseY, boolean wheelTurned);

	public abstract void updateFrustum(float aspectRatio);

	public abstract void writeToFile(Writer fileWriter) throws IOException;

	public abstract CameraType getType();

	public Camera getCamera() {
		return this.cam;
	}

	/**
	 * Returns the point which this camera considers to be the center of the
	 * model.
	 * 
	 * @return a Vector3f
	 */
	public Vector3f getViewCenter() {
		return this.viewCenter;
	}

	/**
	 * Copies into the existing vector instead of replacing it, so viewCenter must already be
	 * non-null here. Holders of getViewCenter() see the change. A null argument is ignored.
	 */
	public void setViewCenter(Vector3f viewCenter) {
		if (viewCenter == null) {
			return;
		}
		this.viewCenter.set(viewCenter);
	}

	public void setGrid(MsgGrid grid) {
		this.iGrid = grid;
	}

	public MsgGrid getGrid() {
		return iGrid;
	}
	
	public void setCanvasInfo(MsgCanvasInfo info) {
		this.canvasInfo = info;
	}
	
	public MsgCanvasInfo getCanvasInfo() {
		return canvasInfo;
	}

	/**
	 * Camera specific initialization not common to all cameras.
	 */
	public abstract void initialize();

	/**
	 * Updates the view center based on the ray passed in and/or the model
	 * dimensions
	 * 
	 * @param hits
	 * @param ray
	 */
	public void updateViewCenter(List<Node> hits, Ray ray) {

	}
	
	/**
	 * Resets any geometry used for hit testing. Has no effect on model rendering.
	 */
	public void resetHitGeometry() {
		
	}

	/**
	 * Fit the viewport to the model.
	 */
	public abstract void fitModel();

	public abstract void fitBoundingSphere(BoundingSphere bounds);

	/**
	 * Lazily initializes the camera on first access. Any failure in initialize is swallowed, so
	 * callers must handle a null result. getDirection, getLeft and getUp follow the same rule.
	 */
	public Vector3f getLocation() {
		if (this.cam == null) {
			try {
				initialize();
			} catch (Throwable e) {
			}
		}
		return this.cam != null ? this.cam.getLocation() : null;
	}

	public Vector3f getDirection() {
		if (this.cam == null) {
			try {
				initialize();
			} catch (Throwable e) {
			}
		}
		return this.cam != null ? this.cam.getDirection() : null;
	}

	public Vector3f getLeft() {
		if (this.cam == null) {
			try {
				initialize();
			} catch (Throwable e) {
			}
		}
		return this.cam != null ? this.cam.getLeft() : null;
	}

	public Vector3f getUp() {
		if (this.cam == null) {
			try {
				initialize();
			} catch (Throwable e) {
			}
		}
		return this.cam != null ? this.cam.getUp() : null;
	}

	/**
	 * Falls back to 5 when there is no simulation root, it has no children, or the computed radius
	 * is NaN or not positive. For example, a radius of 0 for an empty model yields 5.
	 */
	public float getFitRadius() {
		float result = 5.0f;
		Node simRoot = this.canvasInfo.getSimRoot();
		if (simRoot != null) {
			if (simRoot.getChildren() != null) {
				float modelRadius = MsgSceneUtils.calculateModelFitRadius(simRoot);
				if (!Float.isNaN(modelRadius) && modelRadius > 0) {
					result = modelRadius;
				}
			}
		}
		return result;
	}

	/**
	 * Returns a fresh copy, so changing the result never alters Vector3f.ZERO. A NaN in any
	 * coordinate of the bound center keeps the origin.
	 */
	public Vector3f getFitCenter() {
		Vector3f result = Vector3f.ZERO.clone();
		Node simRoot = this.canvasInfo.getSimRoot();
		if (simRoot != null) {
			if (simRoot.getWorldBound() != null) {
				Vector3f modelCenter = new Vector3f();
				BoundingVolume bv = simRoot.getWorldBound();
				// The fresh vector allocated above is discarded; only the bound's center is read,
				// and it is copied into result.
				modelCenter = bv.getCenter();
				if (!Float.isNaN(modelCenter.x) && 
				    !Float.isNaN(modelCenter.y) && 
				    !Float.isNaN(modelCenter.z)) {
					result.set(modelCenter);
				}
			}
		}
		return result;
	}

	/**
	 * Rebinds tracking to the spatial under the simulation root that has the saved tracked name.
	 * Returns true when there is nothing to restore or the rebind succeeds. Otherwise tracking is
	 * turned off, the saved name is cleared, and false is returned.
	 */
	public boolean restoreTracked() {
		boolean result = true;
		if (this.trackedName != null) {
			// Try to find a spatial with the name of the saved tracked node.
			Spatial spatial = MsgGraphicsUtil.findChildOfName(this.trackedName, this.canvasInfo.getSimRoot());
			// Both a previous tracked node and a found spatial are required. With no previous
			// node, tracking is dropped even if a match exists.
			if (this.trackedNode != null && spatial != null) {				
				// Found a new one. Start tracking this.
				this.trackedNode = spatial;
				track();
				result = true;
			} else {
				// Didn't find one with the same name. We can't track this unit
				// any more.
				this.tracking = false;
				this.trackedName = null;
				result = false;
			}
		}
		return result;
	}
	
	public abstract Plane getGridPlane();

	public String getName() {
		return this.name;
	}

	public boolean isTracking() {
		return this.tracking;
	}

	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	public Spatial getTrackedNode() {
		return this.trackedNode;
	}

	/**
	 * The name is kept alongside the node so that restoreTracked can find a replacement spatial
	 * later.
	 */
	public void setTrackedNode(Spatial trackedNode) {
		this.trackedNode = trackedNode;
		this.trackedName = trackedNode == null ? null : trackedNode.getName();
	}

	/**
	 * Always rebuilds the grid through the primary canvas panel, even when this camera belongs to
	 * another canvas info.
	 */
	public void updateGrid() {
		MsgCanvasPanel primaryCanvasPanel = VisualModelerFrameWindow.getCanvasPanel();
		primaryCanvasPanel.getBuilder().makeCurrentViewGrid(this.canvasInfo, false, false);
	}

	public abstract float viewHeight();

	public abstract void track();

	public abstract void copyParameters(MsgCamera cam);

	public abstract MsgCamera copy();

	public abstract void animateViewTransition(MsgCamera nextCamera);

	public abstract void animate(float dt, boolean sigmoid);
	
	// State of an animated view transition that is set up first and
	// run later by executePendingAnimation.
	private static boolean pendingAnimation = false;
	private static MsgCanvasInfo pendingAnimationNewInfo;
	private static MsgCamera.CameraType pendingAnimationTargetCameraType;
	private static MsgCamera pendinganimationCamera;
	
	/**
	 * The pending state is static, so only one transition can wait at a time, and a later call
	 * replaces an earlier one. A null newInfo leaves any earlier pending transition as it is.
	 */
	public void setupPendingAnimatedViewTransition(MsgCanvasInfo newInfo, 
			                                       CameraType targetCameraType) {
		if (newInfo != null) {
			pendingAnimation = true;
			pendinganimationCamera = this;
			pendingAnimationNewInfo = newInfo;
			pendingAnimationTargetCameraType = targetCameraType;			
		}
	}
	
	/**
	 * Runs the transition stored by setupPendingAnimatedViewTransition at most once: the flag is
	 * cleared first, so a re-entrant call during the animation does nothing. The active camera of
	 * the stored canvas info is marked as animating for the duration and activated again
	 * afterwards.
	 */
	public static void executePendingAnimation() {
		if (pendingAnimation) {
			pendingAnimation = false;
			// This is the camera active before the transition; it is restored by
			// the final activate call.
			MsgCamera oldCamera = pendingAnimationNewInfo.getActiveCamera();
			pendinganimationCamera.activate();
			
			oldCamera.isAnimating = true;
			
			MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
			
			MsgCamera nextCamera = pendingAnimationNewInfo.getCamera(
					pendingAnimationTargetCameraType);
			
			// The transition runs only if the target camera has its jME camera, but the old camera
			// is re-activated either way.
			if (nextCamera.getCamera() != null) {
				MsgCanvasImplementor builder = canvasPanel.getBuilder();
				// The mode label is blanked while the transition plays, then set to the construct
				// or playback label depending on the stored canvas info.
				builder.updateModeLabelString(" ");
				pendinganimationCamera.animateViewTransition(nextCamera);
				
				if (pendingAnimationNewInfo.isConstruct()) {
					builder.updateModeLabelString(MsgCanvasPanel.getResourceForString("CONSTRUCT_MODE_LABEL"));
				} else {
					builder.updateModeLabelString(MsgCanvasPanel.getResourceForString("PLAYBACK_MODE_LABEL"));
				}					
			}
			oldCamera.isAnimating = false;	
			oldCamera.activate();
		}
	}

}
