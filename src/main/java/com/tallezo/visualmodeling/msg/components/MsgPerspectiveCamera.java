/*
 * Drives a perspective view camera that orbits a view center on a sphere described by azimuth,
 * inclination and radius, and turns pan, tumble and zoom input into updates of the wrapped jME
 * camera. cameraAzimInc turns the three sphere values into a camera location and orientation, and
 * calcAzimIncFromCam recovers the angles from an existing orientation, so most edits change the
 * sphere values first and then call cameraAzimInc. Clip planes are kept proportional to the sphere
 * radius through setClip. Transitions to another perspective or orthographic camera store start
 * values and deltas in setup methods, then step them in blocking timed loops (animate,
 * animateProjectionChange) that redraw the canvas each frame. writeToFile saves the sphere state,
 * which the Attributes constructor reads back, leaving the jME camera and clip planes for
 * initialize to create.
 */
package com.tallezo.visualmodeling.msg.components;

import com.jme.bounding.BoundingSphere;
import com.jme.bounding.BoundingVolume;
import com.jme.intersection.TrianglePickResults;
import com.jme.math.FastMath;
import com.jme.math.Matrix3f;
import com.jme.math.Plane;
import com.jme.math.Ray;
import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.renderer.Camera;
import com.jme.renderer.Renderer;
import com.jme.scene.Node;
import com.jme.system.DisplaySystem;
import com.jme.util.Timer;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.controller.MsgDebugInputHandler;
import com.tallezo.visualmodeling.msg.controller.player.MsgAnimationController;
import com.tallezo.visualmodeling.msg.graphics.MsgStlShape;
import com.tallezo.visualmodeling.msg.io.MsgFormatter;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * 3D camera with perspective projection.
 *
 */
public class MsgPerspectiveCamera extends MsgCamera {
    /**
     * Lower bound on a fitted sphere radius; fitSphere leaves the camera unchanged when its
     * computed radius is not above this value, so a zero or degenerate bounds radius cannot
     * collapse the view.
     */
    private static final float MINIMUM_VIEW_SPHERE_RADIUS = 1.0e-3f;

	/**
	 * radius of sphere for orbit and tracking
	 */
	protected float viewSphereRadius;
	
	/**
	 * minimum allowed viewSphereRadius
	 */
	protected float minimumRadius = 0;
	
	/**
	 * model to ball radius scaler for minimumRadius
	 */
	private static float minimumRadiusScaler = 5.0f;
	
	/**
	 * azimuth of camera location on fixed view sphere (center at viewCenter)
	 */
	protected float camAzimuth;
	
	/**
	 * inclination of camera location on fixed view sphere (center at viewCenter)
	 */
	protected float camInclination;
	
	/**
	 * active near clip plane
	 */
	protected float nearClipPlane;
	
	/**
	 * active far clip plane
	 */
	protected float farClipPlane;
	
	/**
	 * scaler used for controlling nearClipPlane
	 */
	private static float nearClipScale  = 1.0e-2f;
	
	/**
	 * scaler used for controlling farClipPlane
	 */
	private static float farClipScale = 1.0e4f;
	
	/**
	 * field of view we use to calculate the view frustrum for perspective projection
	 */
	protected float fieldOfView;
	
	

	/**
	 * Flag set to true if most recent camera update resulted in a ray striking the
	 * geometry in the universe (function updateViewCenter ).
	 */
	protected boolean hitGeometry = false;
	
	/**
	 * Distance to the PERSP geometry hit by the ray from the camera's location.
	 */
	protected float geometryDistance = 0;
	
	/**
	 * Duration in seconds of a perspective-to-perspective animation; it is passed to animate for
	 * the P2P transition and for the orbit stage of both orthographic transitions.
	 */
	private static float ANIM_TIME_PERSP_TO_PERSP = 1.5f;
	/**
	 * Half of the orbit duration, 0.75 seconds, used for the projection-change stage driven by
	 * animateProjectionChange.
	 */
	private static float ANIM_TIME_PROJECTION_TRANSIT = ANIM_TIME_PERSP_TO_PERSP/2.0f;
	/**
	 * Animation loops redraw at most once per 1/30 second; clock reads that come sooner are
	 * skipped.
	 */
	private static final int FRAME_RATE = 30;
	
	/**
	 * Vertical field of view in degrees; reset and initialize restore fieldOfView to it, and it is
	 * converted with DEG_TO_RAD wherever trigonometry is applied.
	 */
	private static final float FOV_Y = 45.0f;  // making this a total constant
	
	/**
	 * Constructs a perspective view camera
	 */
	public MsgPerspectiveCamera(MsgCanvasInfo info) {
		// Only when a display system exists: creates a jME camera sized to the renderer, makes it
		// the renderer's camera, places it through reset, registers it as the perspective view and
		// fits it to the model. reset must come before fitModel, because fitSphere reads the
		// frustum top and near values that reset's setClip writes.
		super("Perspective", info);
		Renderer renderer = null;
		if (DisplaySystem.getDisplaySystem() != null) {
			renderer = DisplaySystem.getDisplaySystem().getRenderer();
			cam = renderer.createCamera(renderer.getWidth(), renderer.getHeight());
			renderer.setCamera(cam);
			reset();
			info.addCamera(CameraType.PERSPECTIVE_VIEW, this);
			fitModel();
		}
	}
	
	/**
	 * Rebuilds the camera from attributes written by writeToFile. No jME camera, clip planes or
	 * field of view are set here; initialize creates the camera and, because the clip planes are
	 * still zero, computes them. Float.parseFloat throws if a numeric attribute is missing or
	 * malformed, while a missing tracking attribute parses as false.
	 */
	public MsgPerspectiveCamera(Attributes attributes, MsgCanvasInfo info) {
		
		super("Perspective", info);

		this.viewCenter = MsgCanvasInfo.stringToVector3f(
				attributes.getValue("viewCenter"));
		this.viewSphereRadius = Float.parseFloat(
				attributes.getValue("viewSphereRadius"));
		this.camAzimuth = Float.parseFloat(
				attributes.getValue("camAzimuth"));
		this.camInclination = Float.parseFloat(
				attributes.getValue("camInclination"));
		
		this.trackedName = attributes.getValue("trackedNode");
		
		// writeToFile stores a null tracked name as an empty string, so an empty value is turned
		// back into null here.
		if (trackedName != null && trackedName.length() == 0) {
			this.trackedName = null;
		}
		this.tracking = Boolean.parseBoolean(
				attributes.getValue("tracking"));		
	}
	
	/**
	 * Constructs a perspective view camera
	 */
	public MsgPerspectiveCamera(MsgCanvasInfo info, boolean set) {
		// Always creates a jME camera, so a display system must exist. With set false, as copy
		// uses it, the camera is neither made the renderer's camera nor registered, reset or
		// fitted; its parameters keep their defaults until copyParameters fills them.
		super("Perspective", info);
		Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
		cam = renderer.createCamera(renderer.getWidth(), renderer.getHeight());
		if (set) {
			renderer.setCamera(cam);
			reset();
			info.addCamera(CameraType.PERSPECTIVE_VIEW, this);
			fitModel();
		}
	}
	
	//-----------------------------------------------------------------------------
	public void activate() {
		// While isAnimating is set nothing changes. Otherwise the camera is created if needed,
		// made current, resized to the renderer and given a frustum from the stored field of view
		// and clip planes, so a changed window size yields the new aspect ratio.
		if(!isAnimating){
			Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
			if (cam == null) {
				cam = renderer.createCamera(renderer.getWidth(), renderer.getHeight());
			}
			renderer.setCamera(cam);
	
			cam.resize(renderer.getWidth(), renderer.getHeight());
			cam.setFrustumPerspective(this.fieldOfView, (float) renderer.getWidth() / (float) renderer.getHeight(), nearClipPlane, farClipPlane);
			cam.update();
			
			 updateGrid();
		}
	}
	
	//-----------------------------------------------------------------------------
	public void updateFrustum(float aspect) {
		if (cam != null) {
			// Only the aspect ratio changes; near and far are read back from the current frustum
			// rather than from nearClipPlane and farClipPlane.
			cam.setFrustumPerspective(this.fieldOfView, aspect, cam.getFrustumNear(), cam.getFrustumFar());		
			cam.update();
		}
		else {
			WmiConsoleLog.logMessage(this, "updateFrustrum called while cam was null");
		}
	}
			
    //-----------------------------------------------------------------------------
    public void reset(){
    	// Centers the view on the origin and sizes the sphere as the fit radius divided by
    	// sin(45°), about 0.707, so a fit radius of 10 gives a radius of about 14.14. cam must
    	// already exist, since cameraAzimInc and cam.update use it.
    	this.viewCenter = new Vector3f(0,0,0);
    	fieldOfView = FOV_Y;
    	
    	viewSphereRadius = getFitRadius();
    	viewSphereRadius = viewSphereRadius /  FastMath.sin(fieldOfView * FastMath.DEG_TO_RAD);
    	setClip();
    	
    	// Default orbit angles in radians. The inclination lies above 3π/2 and below 2π, outside
    	// both ranges cameraAzimInc tests, so it is used unflipped with the world up vector.
    	camAzimuth = (float)(Math.PI/6.0);
        camInclination = 5.759587f;     
        cameraAzimInc();
    	
        cam.update();
	    updateGrid();
	}
    //-----------------------------------------------------------------------------
	private void setClip() {
		// Without a camera the stored clip planes are left untouched.
		if(cam == null){
			return;
		}
		// Near and far follow the sphere radius with a fixed ratio of one to a million; radius
		// 14.14 gives near 0.1414 and far 141,400. zoom and updateViewCenter call this after
		// changing viewSphereRadius so the depth range stays scaled to the view.
		nearClipPlane = viewSphereRadius * nearClipScale;
		farClipPlane = viewSphereRadius * farClipScale;	
		
		Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
		cam.setFrustumPerspective(fieldOfView, (float) renderer.getWidth() / (float) renderer.getHeight(), nearClipPlane, farClipPlane);
	}
    
    //-----------------------------------------------------------------------------
	public void fitModel() {		
        // Fits to the scene bounds reported by the superclass's getFitRadius and getFitCenter.
        fitSphere(getFitRadius(), getFitCenter());
	}

	/**
	 * Fits the camera to the given bounding sphere.  If the bounds are null
	 * then no changes occur.
	 * @param bounds the BoundingSphere that will be used to update the camera.
	 */
	public void fitBoundingSphere(BoundingSphere bounds) {
		if (bounds != null) {
			this.fitSphere(bounds.getRadius(), bounds.getCenter());
		}
	}
	
	/**
	 * True for any finite value; NaN and both infinities fail.
	 */
	public boolean validFloat(float f){
		if (Float.isNaN(f)) return false;
        if (Float.isInfinite(f)) return false;
        return true;
	}
	
	/**
	 * Checks the view center components, field of view, radius and both angles; fitSphere resets
	 * the camera when any of them is NaN or infinite, so that state never feeds the fit
	 * arithmetic.
	 */
	private boolean  isValidCameraParameters(){
		if(!validFloat(viewCenter.x)) return false;
		if(!validFloat(viewCenter.y)) return false;
		if(!validFloat(viewCenter.z)) return false;
		if(!validFloat(this.fieldOfView)) return false;
		if(!validFloat(this.viewSphereRadius)) return false;
		if(!validFloat(this.camAzimuth)) return false;
		if(!validFloat(this.camInclination)) return false;
		return true;
	}
	//-----------------------------------------------------------------------------
	public void fitSphere(float boundsRadius, Vector3f center){         
		
		if (!isValidCameraParameters()){
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, "Invalid camera parameters found: Reseting.");
			reset();
		}
		
		float r;
        // getFrustumTop over getFrustumNear is the tangent of half the vertical field of view, so
        // atan recovers that half-angle and dividing by its sine gives the distance at which a
        // sphere of boundsRadius just touches the top and bottom of the frustum. At 45° the
        // half-angle is 22.5°, its sine about 0.383, and a bounds radius of 10 gives r of about
        // 26.1.
        r = boundsRadius / FastMath.sin(FastMath.atan(cam.getFrustumTop() / cam.getFrustumNear()));

        // A radius at or below MINIMUM_VIEW_SPHERE_RADIUS, such as one from a zero bounds radius,
        // leaves the camera untouched. Otherwise clip planes are rescaled as in setClip, the view
        // center moves to the sphere center and the camera backs away from it along its current
        // direction, so the viewing direction and orbit angles are kept and only position and
        // distance change.
        if(r > MINIMUM_VIEW_SPHERE_RADIUS){            
	        viewSphereRadius = r;
	    	nearClipPlane = viewSphereRadius * nearClipScale;
	    	farClipPlane = viewSphereRadius * farClipScale;	
			
			Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
			cam.setFrustumPerspective(fieldOfView, (float) renderer.getWidth() / (float) renderer.getHeight(), nearClipPlane, farClipPlane);
	        
	        viewCenter.set(center);
	        Vector3f newLocation = new Vector3f(center);
	    	newLocation.addLocal(cam.getDirection().mult(-r));
	        cam.setLocation(newLocation);
	        cam.update();
        }
	}

    //-----------------------------------------------------------------------------
    public void pan(float dX, float dY) {
    	if(cam == null){
    		return;
    	}
        // Pan speed scales with the sphere radius: one unit of dX or dY moves the camera
        // 2·radius/25, so radius 25 gives 2 world units per unit of input.
        float vpW= 2.0f * viewSphereRadius / 25.0f;

        // Moving along the camera's left and up axes, with dY negated, keeps the pan in the view
        // plane.
        Vector3f vX = cam.getLeft().mult(dX * vpW);
        Vector3f vY = cam.getUp().mult(-dY * vpW);
        
        // The camera location and the view center receive the same offset, so the sphere radius
        // and orbit angles are unchanged by a pan. The vector from getLocation is modified in
        // place before being set back.
        final Vector3f tempVec = cam.getLocation();
        tempVec.addLocal(vX);
        tempVec.addLocal(vY);
        
        cam.setLocation(tempVec);
        viewCenter.addLocal(vX);
        viewCenter.addLocal(vY);
    }

    //-----------------------------------------------------------------------------
    public void tumble(float dAzim, float dIncl) {
    	if(cam == null){
    		return;
    	}
        // Each input unit turns the angle by 0.2 radians, and a single wrap brings a small
        // overshoot back into range: azimuth 0.1 with dAzim 1 becomes -0.1 and is raised to about
        // 6.18. The azimuth is decreased while the inclination is increased.
        camAzimuth -= dAzim * 0.2f;
        if(camAzimuth > FastMath.TWO_PI) {
        	camAzimuth -= FastMath.TWO_PI;
        }
        else if(camAzimuth < 0.0f){
           	camAzimuth += FastMath.TWO_PI;
        }

        camInclination += dIncl * 0.2f;       
        if(camInclination > FastMath.TWO_PI){
        	camInclination -= FastMath.TWO_PI;
        }
        else if(camInclination < 0.0f){
        	camInclination += FastMath.TWO_PI;
        }
        
        // Repositions the camera on the sphere from the new angles; radius and view center stay as
        // they were.
        cameraAzimInc();
    }
    //-----------------------------------------------------------------------------
    //-----------------------------------------------------------------------------
    public void zoom(float  zoomDelta, int mouseX , int mouseY, boolean useMouse) {
    	// Moves the camera along a push vector whose length depends on whether updateViewCenter
    	// last hit geometry. Without a hit the camera flies by a step scaled to its distance from
    	// the scene center; with a hit the step scales with the distance to that geometry and
    	// respects minimumRadius. A negative zoomDelta moves toward the scene, a positive one
    	// moves away.
    	if (cam == null) {
    		return;
    	}
    	// To console log debugging, set level to INFO |||||||||||||||
    	WmiMessageSeverity userSelectHOLD = WmiConsoleLog.getMinimumSeverity();
    	// Raising the minimum severity to WARNING silences the INFO messages below; the saved
    	// level is restored at the end of the method.
    	WmiConsoleLog.setMinimumSeverity(WmiConsoleLog.WmiMessageSeverity.WARNING);
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, " ");
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "persp__zoom,  msgCam: " + this +",  cam: " + cam );
		if (useMouse){
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "MouseX,MouseY: " + mouseX + ", " + mouseY);
		}
		// To console log debugging, set level to info ^^^^^^^^^^^^^^^^
		
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "zoomDelta: " + zoomDelta);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		float sceneRadius  = canvasInfo.getSceneRadius();
			
		// To console log debugging, set level to INFO |||||||||||||||
			
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "sceneRadius: " + sceneRadius);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^^
		
    	if(!hitGeometry){
    		// Without a geometry hit the minimum radius is recomputed as the ball radius divided
    		// by 5, so a ball radius of 1 gives 0.2.
    		minimumRadius = canvasInfo.getBallRadius() /  minimumRadiusScaler;
    	}

    	// To console log debugging, set level to INFO |||||||||||||||
   	 	Vector3f sceneCenter =  canvasInfo.getSceneCenter();
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "sceneCenter: ( " + sceneCenter + " )");
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
    	
	   	float cam2MC =  0;
	   	float zoomAmount = 0;
	   	boolean flying = false;
	   	float newViewSphereRadius = 0;
        
    	if(!hitGeometry){
    		
    		// not "attached" to the object behind the mouse
    		
	    	cam2MC = cam.getLocation().distance(sceneCenter);
	    	if (cam2MC < (sceneRadius/2.0f)){
	    		cam2MC = (sceneRadius/2.0f);
	    	}
		      
	    	// To console log debugging, set level to INFO |||||||||||||||
		    WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "FLYING:   cam2MC: " + cam2MC);
			// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^

	    	zoomAmount = cam2MC * zoomDelta;
	    	// In flying mode the sphere radius becomes this pre-move distance, applied together
	    	// with setClip in the flying block after the move.
	    	newViewSphereRadius = cam2MC;
	    	flying = true;
    	}
    
    	// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "zoomAmount: " + zoomAmount);
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "newVSR: " + newViewSphereRadius);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		float pushDistance;
		
    	if(hitGeometry){
    		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, "hit something: diatance: " + geometryDistance);
    		// A hit closer than minimumRadius is replaced by minimumRadius/1.1, slightly under the
    		// limit, so the step near a surface stays small but nonzero.
    		if(geometryDistance < minimumRadius){
    			geometryDistance = minimumRadius / 1.1f;
    		}
    	}
    	
    	if(zoomDelta < 0){
	    	if(!hitGeometry){
	    		
	    	   // Flying forward: pushDistance is positive, which moves the camera along the push
	    	   // vector toward the scene.
	    	   pushDistance = FastMath.abs(zoomAmount);
	    	   // To console log debugging, set level to INFO |||||||||||||||
			   WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "__flying forward--pushDistance:  " + pushDistance);
			   // To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
			   
	    	}
	    	else{
	    		// To console log debugging, set level to INFO |||||||||||||||
	    		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "hit something: diatance: " + geometryDistance);
	    		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
	    		
	    		float geomPush = geometryDistance * zoomDelta;
		    	// geomPush is negative here. If stepping by it would bring the radius under
		    	// minimumRadius, the push becomes minimumRadius + |geomPush| - viewSphereRadius;
		    	// with radius 5, minimum 2 and geomPush -4 that gives a push of 1 instead of 4.
		    	if((viewSphereRadius + geomPush) < minimumRadius ){	    		
		    		pushDistance = minimumRadius + FastMath.abs(geomPush) - viewSphereRadius;
		    		// To console log debugging, set level to INFO |||||||||||||||
		    		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "MIN_radius : " );
		    		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		    	}
		    	else{
		    		pushDistance = FastMath.abs(geomPush);
		    		
		    	}
	    	}	
		}	
		else{ // zoomDelta >= 0
			// A non-negative zoomDelta yields a negative push that backs the camera away: by the
			// flying step without a hit, or by geometryDistance·zoomDelta with one.
			if(!hitGeometry){
				// To console log debugging, set level to INFO |||||||||||||||
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "PULL" );
				// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
				
				pushDistance = -1.0f * FastMath.abs(zoomAmount);
			}
			else{
				// To console log debugging, set level to INFO |||||||||||||||
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "PULL with  hitGeom" );
				// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
				
				pushDistance = -1.0f * FastMath.abs(geometryDistance * zoomDelta);	
			}
		}
        
        // To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "pushDistance: " + pushDistance);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
        float fixV = 0; 
    	// During playback of a tracked node outside construct mode the animation case takes over:
    	// the mouse ray is ignored and the push follows the view direction.
    	boolean useRay = true;
    	if(!canvasInfo.isConstruct() && (trackedNode != null)){
			// Animation controller decides what to do
    		MsgAnimationController aC = canvasInfo.getAnimationController();
			 if(aC != null && aC.isPlaying()){
				 useRay = false;
				 // With pan-tracking the step is a fixed twentieth of the radius, keeping only the
				 // sign of the computed push; radius 20 gives a step of 1 either way.
				 if(canvasInfo.isPanTrack()){
					// Keep center at a fixed point
					 if (pushDistance > 0){
						 fixV = viewSphereRadius / 20.0f;
					 }
					else {
						fixV =  viewSphereRadius / -20.0f;
					}
					pushDistance = fixV;
				 }
				 // The radius shrinks by the push and cannot fall below minimumRadius; radius 20
				 // with push 1 gives 19.
				 newViewSphereRadius = viewSphereRadius - pushDistance;			 
		    	 if(newViewSphereRadius < minimumRadius){
		    		 newViewSphereRadius = minimumRadius;
		    	 }
		    	 flying = true;
			 }
	    }
    	    	
        Vector3f pushVector;
        
         // With mouse and ray the camera moves along the ray through the cursor, so zooming heads
         // toward the point under the mouse. In the ray-less case the direction is cloned before
         // multLocal so the scaling applies to a separate vector.
         if(useMouse){
		     if(useRay){
		    	 final Vector2f mouse = new Vector2f(mouseX, mouseY);
		    	 
		    	 int screenHeight = DisplaySystem.getDisplaySystem().getHeight();
		    	 // y is mirrored against the display height before building the ray: y 100 on a
		    	 // 600-pixel display becomes 500.
		    	 mouse.y = screenHeight - mouse.y;
		         Ray mouseRay = MsgViewUtil.getMouseRay(mouse, this);
		         pushVector = mouseRay.getDirection();      
	        }
	        else{
	        	 pushVector = cam.getDirection().clone();
	        }
		     
        	pushVector.multLocal(pushDistance);
        }
        else{
        	pushVector = cam.getDirection().mult(pushDistance);
        }
		
		// The push is added to the camera location vector in place.
		final Vector3f tempVec = cam.getLocation();
        tempVec.addLocal(pushVector);
        
        // Only in flying mode does the radius change here, with clip planes rescaled to match;
        // after a geometry hit the radius chosen by updateViewCenter is kept. Either way the view
        // center is then placed one radius ahead of the moved camera along its direction.
        if(flying) {// we are "flying"  --
        	viewSphereRadius = newViewSphereRadius;
        	setClip();
    	}
        
        // To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "viewSphereRadius: " + viewSphereRadius);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
        viewCenter = cam.getLocation().add(cam.getDirection().mult(viewSphereRadius));
        
        // To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "cam Location: " + cam.getLocation());
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, this, "cam Center: " + viewCenter);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		cam.update();
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.setMinimumSeverity(userSelectHOLD);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^	 
	}
	//-----------------------------------------------------------------------------
    public void track() {	
    	// Follows the tracked node's world bound center. trackedNode must be a Node with a
    	// non-null child list, and a missing world bound leaves the camera as it is.
    	if((trackedNode != null) && (((Node)trackedNode).getChildren() != null)){	  
	        BoundingVolume bounds = trackedNode.getWorldBound();
	        if(bounds == null){
	        	return;
	        }
	        Vector3f newCenter = bounds.getCenter();
	         
	        // Pan-tracking keeps the viewing direction and slides the camera so it stays one
	        // radius behind the new center; the view center ends at location plus that radius
	        // along the direction, which is newCenter. Otherwise the camera stays put and turns
	        // toward the center, and calcAzimIncFromCam refreshes the orbit angles so a later
	        // tumble starts from the new orientation.
	        if(canvasInfo.isPanTrack()){
	        	Vector3f tempVec = new Vector3f(newCenter);

	        	Vector3f offset = cam.getDirection().mult(-viewSphereRadius);
	        	tempVec.addLocal(offset);
	       	 	cam.setLocation(tempVec);
	       	 	// The clone keeps the addition below off the vector just passed to setLocation.
	       	 	tempVec = tempVec.clone();
	       	 	offset.multLocal(-1);
		        viewCenter.set(tempVec.addLocal(offset));       
	        }
	        else{
	        	cam.lookAt(newCenter, MsgSceneUtils.getWorldUpVector(canvasInfo.getGravityVector()));
	        	viewCenter.set(newCenter);
	        	calcAzimIncFromCam();
	        }
	         cam.update();
    	}	 
    }
	//-----------------------------------------------------------------------------
	public void initialize(){
		// Completes a camera built from attributes or otherwise lacking setup: creates and
		// activates the jME camera if absent, then places it on the sphere from the stored angles,
		// radius and view center.
		if (cam == null){
			Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
			cam = renderer.createCamera(renderer.getWidth(), renderer.getHeight());
			renderer.setCamera(cam);
		}
		
		cameraAzimInc();
	
		fieldOfView = FOV_Y;
		// Clip planes are zero only until first set, as after the Attributes constructor; then the
		// frustum is built and the camera pulled back one radius along its direction, the same
		// sphere point cameraAzimInc chose. fieldOfView is assigned first because setClip reads
		// it.
		if(nearClipPlane == 0 || farClipPlane == 0){
			setClip();
			updateLocation();
		}
		
		fieldOfView = FOV_Y;
	
		 updateGrid();
	}
	//-----------------------------------------------------------------------------
	private void cameraAzimInc(){	
		// Turns azimuth, inclination and radius into a camera pose. The base offset is worldRight
		// × worldUp; it is rotated by the inclination about world right, then by the azimuth about
		// world up, scaled by the radius and added to the view center, and the camera then looks
		// back at the center.
		Vector3f gravityVec = canvasInfo.getGravityVector();
		Vector3f  worldUpVec =  MsgSceneUtils.getWorldUpVector(gravityVec);
		Vector3f  worldRtVec = MsgSceneUtils.getWorldRightVec(gravityVec);
	
	    final Vector3f tempVec = new Vector3f();
	    float azim = camAzimuth;	
	    float elev = camInclination;
	    Vector3f camUp = worldUpVec.clone();
	    
	    // Inclinations strictly between π/2 and 3π/2 put the camera past the pole. They are mapped
	    // to the mirrored position, inclination π - inclination with the azimuth turned by π, and
	    // camUp is reversed to match; inclination 2.0 becomes about 1.14. Values exactly at 0, π/2
	    // or 3π/2 pass through unchanged.
	    if ((camInclination < FastMath.HALF_PI ) && (camInclination > 0) ){
	    	//do nothing
	    }
	    else if( (camInclination > FastMath.HALF_PI) && (camInclination < (3f *FastMath.HALF_PI)) ){
	    	azim = azim - FastMath.PI;
	    	elev = FastMath.PI - elev;
			camUp.multLocal(-1.0f);
		}
	    else{
	    	//Do nothing
	    }
	    
	    Vector3f axis = worldRtVec;
	    Matrix3f upRot = new Matrix3f();
	    upRot.fromAngleNormalAxis(elev, axis);
	
	    axis = worldUpVec;
	    Matrix3f azimRot = new Matrix3f();
	    azimRot.fromAngleNormalAxis(azim, axis);
	
	    // axis now holds world up, so this is worldRight × worldUp, the base direction the two
	    // rotations act on; the inclination rotation is applied first.
	    tempVec.set(worldRtVec.cross(axis, null));
	    upRot.multLocal(tempVec);
	    azimRot.multLocal(tempVec);
	    
	    Vector3f camPosition = new Vector3f(viewCenter);
	    tempVec.multLocal(viewSphereRadius);
	    camPosition.addLocal(tempVec);
	     
	    cam.setLocation(camPosition);
	    cam.lookAt(viewCenter, camUp);	   
	}
	//-----------------------------------------------------------------------------
	private void calcAzimIncFromCam(){
		// Inverse of cameraAzimInc: derives azimuth and inclination from the camera's current up
		// and direction vectors, measured against the world up and right vectors derived from
		// gravity.
		Vector3f gravityVec = canvasInfo.getGravityVector();
		Vector3f  worldUpVec =  MsgSceneUtils.getWorldUpVector(gravityVec);
		Vector3f  worldRtVec = MsgSceneUtils.getWorldRightVec(gravityVec);
		
	    float elev = 0;
	    float azim = 0;  
	    
	    // rtAtZero, worldUp × worldRight, is the reference heading from which the azimuth angle is
	    // measured.
	    Vector3f rtAtZero = worldUpVec.cross(worldRtVec); // when azim is 0
	
	    Vector3f up = cam.getUp();
	    Vector3f dir = cam.getDirection();   
	    
	    
	    boolean upDown = false;
	    // A camera up pointing against world up means the pose lies in the flipped range of
	    // cameraAzimInc, so the results below are shifted into that range.
	    if(worldUpVec.dot(up) < 0){  // camera up points away from our true up vector
	    	upDown = true;
	    }
	    
	    float elevCos = worldUpVec.dot(dir);
	    
	    // A direction along world up has no horizontal part to measure an azimuth from, so the
	    // azimuth is set to zero and the inclination to a right angle.
	    if(FastMath.abs(1 - elevCos) < 1.0E-7f){ // looking straight up
	    	azim = 0;   		
	        if(elevCos > 0){ //  looking up
	    		elev = FastMath.HALF_PI ;
	    	}
	    	else{//  looking down
	    		elev = 3*FastMath.HALF_PI ;
	    	}
	    }
	    else{
	        // Removing the world-up component of the direction leaves its horizontal part m; the
	        // azimuth is the unsigned angle from rtAtZero to m, turned into a full-circle angle by
	        // taking 2π minus it when m leans toward world right. For an upside-down camera the
	        // azimuth is then rotated by π and wrapped into range.
	        Vector3f p = worldUpVec.mult(elevCos);
	        Vector3f m = dir.subtract(p);
	        p.normalizeLocal();
	        m.normalizeLocal();
	    	azim = m.angleBetween(rtAtZero);
	    	float test = m.dot(worldRtVec);
	    	
	    	if(test > 0.0f){
	    		azim = FastMath.TWO_PI - azim; 
	    	}	    	
	    	if (upDown){
	    		azim = azim - FastMath.PI;    		
	    		if(azim < 0){ azim = azim + FastMath.TWO_PI; }	   
	    	}
	    	
		    // The inclination starts as the unsigned angle between m and the direction, then is
		    // placed by quadrant: upright and pointing below the horizon gives 2π minus it, so 60°
		    // below becomes 300°; upside down gives π plus or minus it according to the sign of
		    // elevCos.
		    elev = m.angleBetween(dir);
	    	
	    	if(!upDown){
	    	   if(elevCos < 0){
	    		   elev =  FastMath.TWO_PI - elev;
	    		}
	    	}
	    	else{
	    		if(elevCos < 0){
	    			elev = FastMath.PI + elev;
	    		}
	    		else{
	    			elev = FastMath.PI - elev;   
	    		}		
	    	}
	    }
		camAzimuth = azim;
		camInclination = elev;	
	}
	//-----------------------------------------------------------------------------
    public void updateLocation() {
    	if(cam == null){
    		return;
    	}
    	// Keeps the current direction and puts the camera one radius behind the view center;
    	// radius 10 and direction (0,0,-1) place it 10 units along +z from the center.
    	final Vector3f tempVec = cam.getDirection().mult(-viewSphereRadius);
	    Vector3f newLocation = new Vector3f(viewCenter);
	    newLocation.addLocal(tempVec);
	    cam.setLocation(newLocation); 
    }

	//-----------------------------------------------------------------------------
	public Plane getGridPlane() {
		// The normal is the unit axis of the first nonzero gravity component, checked in x, y, z
		// order, pointing positive whatever the gravity sign; gravity (0, -9.8, 0) gives normal
		// (0, 1, 0). With all components zero the z axis is used. The constant is 0, so the plane
		// passes through the origin.
		Vector3f normal = new Vector3f(0.0F, 0.0F, 0.0F);
		float constant = 0;
		Vector3f gravityVec = canvasInfo.getGravityVector();
		if(gravityVec.getX() > 0.0F) {
			normal.setX(1.0F);
		}
		else if(gravityVec.getX() < 0.0F) {
			normal.setX(1.0F);
		}
		else if(gravityVec.getY() > 0.0F) {
			normal.setY(1.0F);
		}
		else if(gravityVec.getY() < 0.0F) {
			normal.setY(1.0F);
		}
		else if(gravityVec.getZ() > 0.0F) {
			normal.setZ(1.0F);
		}
		else {
			normal.setZ(1.0F);
		}
		return new Plane(normal, constant);
	}
	//-----------------------------------------------------------------------------
	public CameraType getType() {
		return CameraType.PERSPECTIVE_VIEW;
	}
	//-----------------------------------------------------------------------------
	public void writeToFile(Writer out) throws IOException {

		// Emits one self-closing element named after the camera type, carrying the attributes the
		// Attributes constructor reads back. Clip planes and field of view are not written, and
		// the loading constructor leaves them unset; a null tracked name is stored as an empty
		// string.
		out.write("<");
		out.write(this.getType().toString());
		MsgFormatter.writeAttribute(out, "type", this.getType().toString());
		MsgFormatter.writeAttribute(out, "viewCenter", this.viewCenter.toString());
		MsgFormatter.writeAttribute(out, "viewSphereRadius", String.valueOf(this.viewSphereRadius));
		MsgFormatter.writeAttribute(out, "camAzimuth", String.valueOf(this.camAzimuth));
		MsgFormatter.writeAttribute(out, "camInclination", String.valueOf(this.camInclination));
		String str = "";
		if (this.trackedName != null) {
			str = this.trackedName;
		}
		MsgFormatter.writeAttribute(out, "trackedNode", str);
		MsgFormatter.writeAttribute(out, "tracking", String.valueOf(this.tracking));
		out.write("/>");
		out.write("\n");	
	}
	//-----------------------------------------------------------------------------
	public float getViewSphereRadius() {
		return viewSphereRadius;
	}
	//-----------------------------------------------------------------------------
	public void setViewSphereRadius(float viewSphereRadius) {
		this.viewSphereRadius = viewSphereRadius;
	}
	//-----------------------------------------------------------------------------
	public float getCamAzimuth() {
		return camAzimuth;
	}
	//-----------------------------------------------------------------------------
	public void setCamAzimuth(float camAzimuth) {
		this.camAzimuth = camAzimuth;
	}
	//-----------------------------------------------------------------------------
	public float getCamInclination() {
		return camInclination;
	}
	//-----------------------------------------------------------------------------
	public void setCamInclination(float camInclination) {
		this.camInclination = camInclination;
	}
	//-----------------------------------------------------------------------------
	public float getNearClipPlane() {
		return nearClipPlane;
	}
	//-----------------------------------------------------------------------------
	public float getFarClipPlane() {
		return farClipPlane;
	}
	//-----------------------------------------------------------------------------


	/**
	 * @return the minimumRadius
	 */
	public float getMinimumRadius() {
		return minimumRadius;
	}

	//-----------------------------------------------------------------------------
	public float getFieldOfView() {
		return fieldOfView;
	}
	//-----------------------------------------------------------------------------
	public void setFieldOfView(float fieldOfView) {
		this.fieldOfView = fieldOfView;
	}
	//-----------------------------------------------------------------------------
	public void copyParameters(MsgCamera other){
		// Accepts only another perspective camera; anything else leaves this camera unchanged. The
		// sphere state, clip values and a clone of the view center are copied first, so they
		// transfer even when either side has no jME camera; the pose vectors are then cloned one
		// by one.
		if(other == null){
			return;
		}
		
		if(!(other instanceof MsgPerspectiveCamera)){
			return;
		}
		
		if (other.getType() != this.getType()){
			return;
		}
		
		this.viewSphereRadius = ((MsgPerspectiveCamera)other).getViewSphereRadius();
		
		this.minimumRadius = ((MsgPerspectiveCamera)other).getMinimumRadius();
		
		this.camAzimuth = ((MsgPerspectiveCamera)other).getCamAzimuth();
		this.camInclination = ((MsgPerspectiveCamera)other).getCamInclination();

		this.nearClipPlane = ((MsgPerspectiveCamera)other).getNearClipPlane();
		this.farClipPlane = ((MsgPerspectiveCamera)other).getFarClipPlane();
		
		this.viewCenter = ((MsgPerspectiveCamera)other).getViewCenter().clone();
		this.fieldOfView = ((MsgPerspectiveCamera)other).getFieldOfView();

		Camera myCam = this.getCamera();
		if (myCam == null){
			return;
		}
		Camera otherCam = other.getCamera();
		if (otherCam == null){
			return;
		}
		
		myCam.setLocation(otherCam.getLocation().clone());
		myCam.setDirection(otherCam.getDirection().clone());
		myCam.setUp(otherCam.getUp().clone());
		myCam.setLeft(otherCam.getLeft().clone());			
	}
	//-----------------------------------------------------------------------------
	public MsgCamera copy(){
		// The copy's jME camera is created with set false, so the renderer keeps its current
		// camera and no second perspective view is registered.
		MsgPerspectiveCamera ret = null;
		// a copy is not made the active camera
		boolean makeActive = false;
		ret = new MsgPerspectiveCamera(canvasInfo, makeActive);
	
		if (ret != null){
			ret.copyParameters(this);
		}
		return ret;
	}
	//-----------------------------------------------------------------------------
	private static final float camCompareTolerance = 1.0e-6f;
	
	//-----------------------------------------------------------------------------
	public float viewHeight(){
		// Radius times top/near, the tangent of half the vertical field of view, gives the
		// half-height of the visible region at the view center distance; radius 10 at 45° gives
		// about 4.14.
		return viewSphereRadius * cam.getFrustumTop()/cam.getFrustumNear() ;
	}
	//-----------------------------------------------------------------------------
	public void resetHitGeometry(){
		// Puts zoom back into flying mode until updateViewCenter records a new hit.
		hitGeometry = false;
		geometryDistance = 0;
	}
	
	//-----------------------------------------------------------------------------
	public void updateViewCenter(List<Node> results, Ray mouseRay){
		// Records whether the pick results hold any node and, if so, re-anchors the orbit on it.
		// The first result is taken, except in construct mode, where the first one that is not an
		// STL shape is preferred; if every result is an STL shape index stays 0.
		hitGeometry = false;	        	
		Node closestGeom = null;
		if((results != null) && (!results.isEmpty())){		
			int index = 0;
			if(canvasInfo.isConstruct()){ // prefer the first hit that is not an STL shape
				for(int i= 0; i < results.size(); i++){
					if(!(results.get(i) instanceof MsgStlShape)){
						index = i;
						break;
					}
				}
			} 			
			closestGeom = results.get(index);
		}
		
		if(closestGeom != null){	     	
			hitGeometry = true;
			
			// A triangle pick on the chosen node gives the hit distance along the mouse ray; with
			// no triangle hit geometryDistance keeps its previous value while hitGeometry stays
			// set.
			TrianglePickResults tResults = new TrianglePickResults();	    			   
	        tResults.setCheckDistance(true);
	        closestGeom.findPick(mouseRay, tResults);
	        if (tResults.getNumber() > 0){
	        	geometryDistance = tResults.getPickData(0).getDistance();	
	        	tResults.clear();
	        }     	
        	
	    	//  make the "minimumRadius" follow ballRadius
	    	minimumRadius = canvasInfo.getBallRadius() /  minimumRadiusScaler;
	    	// The radius becomes the hit distance but at least ballRadius/5, and the new view
	    	// center lies that far ahead along the camera direction rather than along the mouse
	    	// ray; with ball radius 5 a distance of 12 gives radius 12 and a distance of 0.5 gives
	    	// 1.
	    	if(geometryDistance < minimumRadius){
	    		viewSphereRadius = minimumRadius;
	    	}
	    	else{
	    		viewSphereRadius = geometryDistance;
	    	}
	    	setClip();
    		viewCenter = cam.getLocation().add(cam.getDirection().mult(viewSphereRadius));
    		cam.update();
		}
		
	}
	
	//-----------------------------------------------------------------------------
	public void animateViewTransition(MsgCamera target){	
		// A null target is ignored. A perspective target gets the orbiting transition; any other
		// target is cast to MsgOrthographicCamera, so it must be one.
		if(target == null){
			return;
		}
		
		if(target instanceof MsgPerspectiveCamera){
			animateViewTransitionP2P((MsgPerspectiveCamera)target);
		}
		else{ //Ortho
			animateViewTransitionP2O((MsgOrthographicCamera) target);
		}
	}
	
	//-----------------------------------------------------------------------------
	public void animateViewTransitionP2P(MsgPerspectiveCamera endPerspectiveCam){	
		// To console log debugging, set level to INFO |||||||||||||||
    	 WmiMessageSeverity userSelectHOLD = WmiConsoleLog.getMinimumSeverity();
		 WmiConsoleLog.setMinimumSeverity(WmiConsoleLog.WmiMessageSeverity.WARNING);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^	
		
		// If they are the same do not do anything
		if(identicalCameras(endPerspectiveCam)){
			WmiConsoleLog.setMinimumSeverity(userSelectHOLD);
			return;
		}
		
		// generate starting "copy" if applicable
		MsgCamera oldCam = this.copy();
		// note: "this" denotes referenced camera
		setupCamLocationAnimation(getLocation(), endPerspectiveCam.getLocation());
		setupViewCenterAnimation(endPerspectiveCam);
		setupCamAzimuthAnimation(endPerspectiveCam);
		setupCamInclinationAnimation(endPerspectiveCam);
		setupViewSphereRadiusAnimation(endPerspectiveCam);
		setupFOVAnimation(endPerspectiveCam);
	
		// The near plane follows the starting radius, and the far plane is 1.1 times the larger of
		// both cameras' far planes so neither end of the path is clipped; far planes of 100 and
		// 200 give 220.
		nearClipPlane = viewSphereRadius * nearClipScale;
		
		farClipPlane =  ((endPerspectiveCam.getFarClipPlane() > farClipPlane) ?  endPerspectiveCam.getFarClipPlane() : farClipPlane);
		farClipPlane = farClipPlane *1.1f;
		
		Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
		float aspect = (float) renderer.getWidth() / (float) renderer.getHeight();
		
		cam.setFrustumPerspective(this.fieldOfView, aspect, nearClipPlane, farClipPlane);
		
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "Setting clip planes: " + nearClipPlane + ", " + farClipPlane);
	
		// To console log debugging, set level to INFO |||||||||||||||
		
		if(WmiConsoleLog.getMinimumSeverity() == WmiMessageSeverity.INFO){
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "Setup: ");
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "this.Camera: ");		
			MsgDebugInputHandler.dumpCamera(this);		
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "endPerspectiveCam: ");		
			MsgDebugInputHandler.dumpCamera(endPerspectiveCam);
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, " ");
		}	
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^	
		
		this.animate(ANIM_TIME_PERSP_TO_PERSP, true);	
		// restore initial cam 
		this.copyParameters(oldCam);
		WmiConsoleLog.setMinimumSeverity(userSelectHOLD);
	}
	
	//-----------------------------------------------------------------------------
	public void animateViewTransitionP2O(MsgOrthographicCamera target){	
		// To console log debugging, set level to INFO |||||||||||||||
    	 WmiMessageSeverity userSelectHOLD = WmiConsoleLog.getMinimumSeverity();
		 WmiConsoleLog.setMinimumSeverity(WmiConsoleLog.WmiMessageSeverity.WARNING);
		 
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		 
		// image final perspective camera  
		MsgPerspectiveCamera endPerspectiveCam =  (MsgPerspectiveCamera) this.copy();
		float orthoHeight = 0;
		float endDist = 0;
		float sceneRadius = 0;
		 
		// To console log debugging, set level to INFO |||||||||||||||
		if(WmiConsoleLog.getMinimumSeverity() == WmiMessageSeverity.INFO){	
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "Ortho 'target':");		
			MsgDebugInputHandler.dumpCamera(target);	
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "endPerspectiveCam _ copied from 'this' :");		
			MsgDebugInputHandler.dumpCamera(endPerspectiveCam);
		}
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		// the end camera takes the ortho camera's axes; its view center is the point
		// on the ortho line of sight closest to the fit center
		target.copyAxesToPerspective(endPerspectiveCam);
		endPerspectiveCam.calcAzimIncFromCam();
		// For MsgOrthoTopCam the derived azimuth is lowered by π/2.
		if(target instanceof MsgOrthoTopCam){
			endPerspectiveCam.setCamAzimuth(endPerspectiveCam.getCamAzimuth() - FastMath.HALF_PI);
		}
		
		Camera orthoCam = target.getCamera();
		if(orthoCam == null){
			return;
		}
		Vector3f orthoLoc = new Vector3f(orthoCam.getLocation());
		
		Camera endCam = endPerspectiveCam.getCamera();
		if(endCam == null){
			return;
		}
		
		Vector3f fitCenter = this.getFitCenter();
		// The focal point is the ortho location plus the direction times (fitCenter -
		// orthoLoc)·direction. With ortho location (0,0,50), direction (0,0,-1) and fit center
		// (3,4,0) the dot product is 50 and the focal point is the origin.
		Vector3f dV = new Vector3f(fitCenter.subtract(orthoLoc));
		Vector3f dir = endPerspectiveCam.getDirection().clone();
		float distVCam = dV.dot(dir);
		Vector3f endFocalPoint = orthoLoc.add(dir.clone().mult(distVCam));
		endPerspectiveCam.setViewCenter(endFocalPoint);
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "endPerspectiveCam _  Setup for othro approx:");		
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "viewCenter [end Part1]: " + endPerspectiveCam.getViewCenter() );
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		orthoHeight =  FastMath.abs(target.viewHeight() /2.0f);
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "orthoHeight: " + orthoHeight );
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		endDist = orthoHeight  / FastMath.tan( (this.fieldOfView/2.0f) * FastMath.DEG_TO_RAD);
				
		// endDist above is the distance at which the current field of view shows orthoHeight above
		// and below the center: 10 / tan(22.5°) is about 24.1. The end camera stands back by the
		// larger of this and the fit radius.
		sceneRadius =  getFitRadius();
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "sceneRadius: " +  sceneRadius);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
			
		float  backUpStart = ((endDist  > sceneRadius) ? endDist : sceneRadius);
		endPerspectiveCam.setViewSphereRadius(backUpStart);
		
		endCam.setLocation(endFocalPoint.add(dir.mult(-backUpStart)));	
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "backUpStart: " +   backUpStart);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		if (sceneRadius > endDist){
			// When the fit radius wins, the end field of view is narrowed to 2·atan(orthoHeight /
			// sceneRadius) so the same half-height still fills the view; orthoHeight 10 and radius
			// 30 give about 36.9°. This local endFOV is separate from the endFOV field.
			float endFOV = (2.0f * FastMath.RAD_TO_DEG) * FastMath.atan(orthoHeight /sceneRadius);
			endPerspectiveCam.setFieldOfView(endFOV);
			// To console log debugging, set level to INFO |||||||||||||||
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "sceneRadius [> backUpStart]: " +   sceneRadius);			
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "Part_1 endFOV: " + endFOV);							
			// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		}
		
        VisualModelerFrameWindow vmfw = VisualModelerFrameWindow.getInstance();
        MsgCanvasPanel canvasPanel = vmfw.getCanvasPanel();
        // The target camera's grid is shown for the whole transition and returned to automatic
        // display after stage two.
        MsgGrid.setGridDisplay(canvasPanel, target, true);
		// part1
        MsgCamera oldCam = this.copy();
		// note: "this" denotes referenced camera
		setupCamLocationAnimation(getLocation(), endPerspectiveCam.getLocation());
		setupViewCenterAnimation(endPerspectiveCam);
		setupCamAzimuthAnimation(endPerspectiveCam);
		setupCamInclinationAnimation(endPerspectiveCam);
		setupViewSphereRadiusAnimation(endPerspectiveCam);
		setupFOVAnimation(endPerspectiveCam);
						
		nearClipPlane = viewSphereRadius * nearClipScale;
		
		farClipPlane =  ((endPerspectiveCam.getFarClipPlane() > farClipPlane) ?  endPerspectiveCam.getFarClipPlane() : farClipPlane);
		farClipPlane = farClipPlane * 1.1f;
		
		Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
		float aspect = (float) renderer.getWidth() / (float) renderer.getHeight();
		
		cam.setFrustumPerspective(this.fieldOfView, aspect, nearClipPlane, farClipPlane);
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "Part_1: setting clip planes: " + nearClipPlane + ", " + farClipPlane);
		
		if(WmiConsoleLog.getMinimumSeverity() == WmiMessageSeverity.INFO){
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "Part1  setup: ");
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "this.Camera: ");		
			MsgDebugInputHandler.dumpCamera(this);		
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "endPerspectiveCam: ");		
			MsgDebugInputHandler.dumpCamera(endPerspectiveCam);
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, " ");
		}
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		this.animate(ANIM_TIME_PERSP_TO_PERSP, true);
		
		// Stage 2 part_AB
		setupProjectionTransitionAnimation(orthoHeight);
		target.copyAxesToPerspective(this);
		Vector3f vC = endPerspectiveCam.getViewCenter().clone();
		Vector3f endDir = endPerspectiveCam.getDirection().clone();
		endDist =  FastMath.abs(orthoHeight / FastMath.tan( (endFOV/2.0f)* FastMath.DEG_TO_RAD));	
		farClipPlane = endDist * 1.5f;
		Vector3f backedUpLoc = vC.add(endDir.mult(-endDist)); 
		setupCamLocationAnimation(endPerspectiveCam.getLocation(), backedUpLoc);		
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "vC  [start Part2[: " +vC);	
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "persp _ ortho animation:");
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "startLocation:" + endPerspectiveCam.getLocation());
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "backedUpLoc:" + backedUpLoc);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		this.animateProjectionChange(ANIM_TIME_PROJECTION_TRANSIT, true);
		
		// After stage two the grid returns to automatic display and the saved pre-transition state
		// is restored into this camera.
		MsgGrid.resetAutoGridDisplay(canvasPanel);
		
		this.copyParameters(oldCam);
		WmiConsoleLog.setMinimumSeverity(userSelectHOLD);
	}

	//-----------------------------------------------------------------------------
	public void animateViewTransitionO2P(MsgOrthographicCamera target){	
		// Runs animateViewTransitionP2O in reverse: the camera starts far back along the
		// orthographic direction with the narrow endFOV, dollies in to a normal perspective
		// distance while widening the view, then orbits to the pose saved in endPerspectiveCam.
		// Nothing happens without a jME camera.
		if(cam == null){
			
			return;
		}
		
		// To console log debugging, set level to INFO |||||||||||||||
		WmiMessageSeverity userSelectHOLD = WmiConsoleLog.getMinimumSeverity();
		WmiConsoleLog.setMinimumSeverity(WmiConsoleLog.WmiMessageSeverity.WARNING);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		 
		// clone final perspective camera  
		MsgPerspectiveCamera endPerspectiveCam =  (MsgPerspectiveCamera) this.copy();
		float orthoHeight = 0;
		float endDist = 0;
		float sceneRadius = 0;
		float backUpEnd = 0;
		
		// take the ortho camera's axes; the view center is the point on the
		// ortho line of sight closest to the fit center
		target.copyAxesToPerspective(this);
		this.calcAzimIncFromCam();
		if(target instanceof MsgOrthoTopCam){
			this.setCamAzimuth(this.getCamAzimuth() - FastMath.HALF_PI);
		}
		
		Camera orthoCam = target.getCamera();
		if(orthoCam == null){
			
			return;
		}
		Vector3f orthoLoc = new Vector3f(orthoCam.getLocation());
		Vector3f vC = this.getFitCenter();
		Vector3f dV = new Vector3f(vC.subtract(orthoLoc));
		Vector3f dir = this.getDirection().clone();
		float distVCam = dV.dot(dir);
		Vector3f endFocalPoint = orthoLoc.add(dir.clone().mult(distVCam));
		this.setViewCenter(endFocalPoint);
		
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "Setup projection transition:");
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "viewCenter: " + this.getViewCenter() );
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		orthoHeight =  FastMath.abs(target.viewHeight() /2.0f);
		
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "orthoHeight: " + orthoHeight );
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		endDist = FastMath.abs(orthoHeight / FastMath.tan( (endFOV/2.0f) * FastMath.DEG_TO_RAD));	
		
		// The starting distance uses the endFOV field, so with orthoHeight 10 and 0.5° the camera
		// starts about 2292 units back, and a far plane 1.5 times that keeps the view center
		// inside the frustum.
		farClipPlane = endDist * 1.5f;
		Vector3f backedUpLoc = endFocalPoint.add(dir.mult(-endDist));
		
		// endDist is then recomputed with the current field of view; the dolly ends at the larger
		// of that and the fit radius, giving backUpEndLoc.
		endDist = orthoHeight / FastMath.tan( (this.fieldOfView/2.0f) * FastMath.DEG_TO_RAD);				
		sceneRadius = getFitRadius();
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "sceneRadius: " +  sceneRadius);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
			
		if(endDist  > sceneRadius){
			backUpEnd = endDist ;			 
		}
		else{
			backUpEnd =	sceneRadius;	
		}		
		
		this.setViewSphereRadius(backUpEnd);			
		Vector3f backUpEndLoc = endFocalPoint.add(dir.mult(-backUpEnd));
		
		 // To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "backUpEnd: " + backUpEnd);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		cam.setLocation(backedUpLoc);			
		// The camera jumps to the far start point, its location is animated toward backUpEndLoc,
		// and animateProjectionChange derives the field of view each frame from the distance to
		// the view center.
		setupCamLocationAnimation(backedUpLoc, backUpEndLoc);		
		setupProjectionTransitionAnimation(orthoHeight);

		Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
		float aspect = (float) renderer.getWidth() / (float) renderer.getHeight();	
	
		nearClipPlane = viewSphereRadius * nearClipScale;
		cam.setFrustumPerspective(this.fieldOfView, aspect, nearClipPlane, farClipPlane);		
		this.animateProjectionChange(ANIM_TIME_PROJECTION_TRANSIT, true);
		// restore fitRadius View sphere and update viewCenter
		this.viewSphereRadius = this.getFitRadius();
		this.viewSphereRadius = this.viewSphereRadius /  FastMath.sin(this.fieldOfView * FastMath.DEG_TO_RAD);
		this.viewCenter = cam.getLocation().add(cam.getDirection().mult(viewSphereRadius));
	
		// part1
		// note: "this" denotes referenced camera
		setupCamLocationAnimation(backUpEndLoc, endPerspectiveCam.getLocation());
		setupViewCenterAnimation(endPerspectiveCam);
		setupCamAzimuthAnimation(endPerspectiveCam);
		setupCamInclinationAnimation(endPerspectiveCam);
		setupViewSphereRadiusAnimation(endPerspectiveCam);
		setupFOVAnimation(endPerspectiveCam);
		
		farClipPlane =  ((endPerspectiveCam.getFarClipPlane() > farClipPlane) ?  endPerspectiveCam.getFarClipPlane() : farClipPlane);
		farClipPlane = farClipPlane * 1.1f;
		
		cam.setFrustumPerspective(this.fieldOfView, aspect, nearClipPlane, farClipPlane);
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "Part_1: setting clip planes: " + nearClipPlane + ", " + farClipPlane);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		// To console log debugging, set level to INFO |||||||||||||||
		if(WmiConsoleLog.getMinimumSeverity() == WmiMessageSeverity.INFO){
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "Gross P2P  setup: ");
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "this.Camera: ");		
			MsgDebugInputHandler.dumpCamera(this);		
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "endPerspectiveCam: ");		
			MsgDebugInputHandler.dumpCamera(endPerspectiveCam);
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, " ");
		}
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^
		
		this.animate(ANIM_TIME_PERSP_TO_PERSP, true);
		WmiConsoleLog.setMinimumSeverity(userSelectHOLD);
	}
		
	//-----------------------------------------------------------------------------
	private boolean identicalCameras(MsgPerspectiveCamera other){
		if(!sameVector(this.getLocation(), other.getLocation())){
			return false;
		}	
		if(!sameVector(this.viewCenter, other.getViewCenter())){
			return false;
		}
		if(FastMath.abs(this.camAzimuth - other.getCamAzimuth()) > camCompareTolerance){
			return false;
		}	
		if(FastMath.abs(this.camInclination - other.getCamInclination()) > camCompareTolerance){
			return false;
		}
		if(FastMath.abs(this.viewSphereRadius - other.getViewSphereRadius()) > camCompareTolerance){
			return false;
		}
		return true;
	}
	
	//-----------------------------------------------------------------------------
	private boolean sameVector(Vector3f v1, Vector3f v2){
		// Per-component absolute comparison with tolerance 1e-6; a difference exactly equal to the
		// tolerance still counts as equal.
		if(FastMath.abs(v1.x - v2.x) > camCompareTolerance){
			return false;
		}	
		if(FastMath.abs(v1.y - v2.y) > camCompareTolerance){
			return false;
		}
		if(FastMath.abs(v1.z - v2.z) > camCompareTolerance){
			return false;
		}
		return true;
	}
   
    //-----------------------------------------------------------------------------
    public void animate(float duration, boolean sigmoid) {
    	    	
		// To console log debugging, set level to INFO |||||||||||||||
    	 WmiMessageSeverity userSelectHOLD = WmiConsoleLog.getMinimumSeverity();
		 WmiConsoleLog.setMinimumSeverity(WmiConsoleLog.WmiMessageSeverity.WARNING);
		 
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^ 
    	boolean updateFOV = false;
    	// The field of view is stepped only when its setup delta is nonzero, so transitions that
    	// keep the same angle do not rebuild the frustum each frame.
    	if (fieldOfViewDelta != 0){
    		updateFOV = true;
    	}
        VisualModelerFrameWindow vmfw = VisualModelerFrameWindow.getInstance();
        MsgCanvasPanel canvasPanel = vmfw.getCanvasPanel();
        Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();  
        if(renderer == null){
        	return;
        }
		float aspect = (float) renderer.getWidth()/ (float) renderer.getHeight();
		// Busy-waits on the jME timer, blocking the caller until the elapsed time reaches 1.01
		// times duration; a 1.5-second animation runs about 1.515 seconds and redraws roughly 45
		// times at the 30-per-second limit.
		Timer msgAnimClock = Timer.getTimer();
		float startTime = msgAnimClock.getTimeInSeconds();
		float deltaTime = msgAnimClock.getTimeInSeconds() - startTime; // secs
		float lastDelta = deltaTime;            
		float checkInterval = 1.0f/FRAME_RATE;
		while(deltaTime < (duration * 1.01f)){	
	        deltaTime = msgAnimClock.getTimeInSeconds() - startTime;
	        if(deltaTime - lastDelta < checkInterval){
	        	continue;
	        }
	        lastDelta = deltaTime;
	        // t is the elapsed fraction and can slightly exceed 1 on the last frame; with sigmoid
	        // set it is eased through MsgSceneUtils.simpleSigmoid, and every interpolation below
	        // uses the same value.
	        float t = deltaTime/duration;
	        if(sigmoid){
	        	t = MsgSceneUtils.simpleSigmoid(t);
	        }
	    	animUpdateCamLocation(t);
	    	animUpdateCamAzimuth(t);
	    	animUpdateCamInclination(t);
	    	animUpdateViewSphereRadius(t);
	    	animUpdateViewCenter(t);
	        // cameraAzimInc then recomputes the location from the interpolated angles, radius and
	        // view center, so that spherical pose is what each frame renders.
	        cameraAzimInc();
	        if(updateFOV){
	        	animUpdateFOV(t);
	        	cam.setFrustumPerspective(this.fieldOfView, aspect, nearClipPlane, farClipPlane);
	        	WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "Part_1:  fieldOfView: " + this.fieldOfView);	
	        }
	        cam.update();		         
	        // The canvas is redrawn inside the loop so each step is visible while this method
	        // blocks.
	        canvasPanel.updateCanvasImmediately();
		}   
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.setMinimumSeverity(userSelectHOLD);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^ 
    }
    
	//-----------------------------------------------------------------------------
    public void animateProjectionChange(float duration, boolean sigmoid) {
        
		// To console log debugging, set level to INFO |||||||||||||||
    	 WmiMessageSeverity userSelectHOLD = WmiConsoleLog.getMinimumSeverity();
		 WmiConsoleLog.setMinimumSeverity(WmiConsoleLog.WmiMessageSeverity.WARNING);	       
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^ 
    	
        VisualModelerFrameWindow vmfw = VisualModelerFrameWindow.getInstance();
        MsgCanvasPanel canvasPanel = vmfw.getCanvasPanel();
        Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();  
        if(renderer == null){
        	return;
        }
		float aspect = (float) renderer.getWidth()/ (float) renderer.getHeight();
		Timer msgAnimClock = Timer.getTimer();
		float startTime = msgAnimClock.getTimeInSeconds();
		float deltaTime = msgAnimClock.getTimeInSeconds() - startTime; // secs
		float lastDelta = deltaTime;            
		float checkInterval = 1.0f/FRAME_RATE;
		
		while(deltaTime < (duration *1.01f)){	
	        deltaTime = msgAnimClock.getTimeInSeconds() - startTime;
	        if(deltaTime - lastDelta < checkInterval){
	        	continue;
	        }
	        lastDelta = deltaTime;
	        float t = deltaTime/duration;
	        if(sigmoid){
	        	t = MsgSceneUtils.simpleSigmoid(t);
	        }	    	
	    	// Only the location is interpolated; the field of view follows from the distance to
	    	// the view center, so the half-height yConst stays fixed at the view center as the
	    	// camera moves, a dolly zoom.
	    	animUpdateCamLocation(t);
	        
	    	// To console log debugging, set level to INFO |||||||||||||||	        
	        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "loc:  " + this.getLocation());	        
	        // To console log debugging, set level to INFO ^^^^^^^^^^^^^^^ 
	        Vector3f loc = cam.getLocation();
	        Vector3f vC = this.getViewCenter().subtract(loc);
	        float dVc = vC.length();
	        
	        animUpdateProjectionTransition(dVc);
	        	        	        
	    	// To console log debugging, set level to INFO |||||||||||||||	        
	        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "vC: " + vC);
	        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "dVc: " + dVc);
	        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, null, "fieldOfView: " + this.fieldOfView);	 
	        // To console log debugging, set level to INFO ^^^^^^^^^^^^^^^ 
	      	        
	    	cam.setFrustumPerspective(this.fieldOfView, aspect, nearClipPlane, farClipPlane);
	    	cam.update();		         
	        canvasPanel.updateCanvasImmediately();
		}   
	
		// To console log debugging, set level to INFO |||||||||||||||
		WmiConsoleLog.setMinimumSeverity(userSelectHOLD);
		// To console log debugging, set level to INFO ^^^^^^^^^^^^^^^  
    }
        
	//-----------------------------------------------------------------------------
	// Location animation data in MsgPerspectiveCamera
	private Vector3f locationStart;
	/**
	 * Start values and deltas captured by the setup methods and read by the animUpdate methods;
	 * each update computes start + t·delta, so t 0 gives the start and t 1 the end.
	 */
	private Vector3f locationDelta;
	private Vector3f viewCenterStart;
	private Vector3f viewCenterDelta;
	private float viewSphereRadiusStart;
	private float viewSphereRadiusDelta;
	private float endFOV = 0.50f; // field of view at the near-orthographic end of a projection transition
	/**
	 * Half-height held constant during a projection change; set by
	 * setupProjectionTransitionAnimation.
	 */
	private float yConst;
	//-----------------------------------------------------------------------------
	private void setupCamLocationAnimation(Vector3f startLocation, Vector3f endLocation){

		locationStart  = new Vector3f(startLocation);
		// locationStart is a new vector, so later changes to the passed start vector do not move
		// the start point.
		locationDelta = endLocation.subtract(locationStart);			
	}
    //-----------------------------------------------------------------------------
    private void animUpdateCamLocation(float t){
		Vector3f tempVec = locationDelta.mult(t);
		Vector3f newLocation = locationStart.add(tempVec);
		cam.setLocation(newLocation);
	}
    //-----------------------------------------------------------------------------
	// View center animation data in MsgPerspectiveCamera
	private void setupViewCenterAnimation(MsgPerspectiveCamera endCam){

		viewCenterStart  = new Vector3f(viewCenter);
		// The start is a new vector because animUpdateViewCenter writes into viewCenter in place,
		// which would otherwise shift the start during the animation.
		viewCenterDelta = new Vector3f(endCam.getViewCenter().subtract(viewCenterStart));
		

	}
    //-----------------------------------------------------------------------------
    private void animUpdateViewCenter(float t){
		Vector3f tempVec = viewCenterDelta.mult(t);
		Vector3f newVec = viewCenterStart.add(tempVec);	
		viewCenter.set(newVec);
	}
    //-----------------------------------------------------------------------------
    
	private void setupViewSphereRadiusAnimation(MsgPerspectiveCamera endCam){
		viewSphereRadiusStart  = viewSphereRadius;
		viewSphereRadiusDelta = endCam.getViewSphereRadius() - viewSphereRadiusStart;
	}
	//-----------------------------------------------------------------------------
    private void animUpdateViewSphereRadius(float t){
    	viewSphereRadius = viewSphereRadiusStart +(viewSphereRadiusDelta *t);
	}
    //-----------------------------------------------------------------------------
    private float fieldOfViewStart;
    private float fieldOfViewDelta;
    
	private void setupFOVAnimation(MsgPerspectiveCamera endCam){
		fieldOfViewStart  = fieldOfView;
		fieldOfViewDelta = endCam.getFieldOfView() - fieldOfViewStart ;
	}
	//-----------------------------------------------------------------------------
    private void animUpdateFOV(float t){
    	fieldOfView = fieldOfViewStart + (fieldOfViewDelta * t );
	}
    //-----------------------------------------------------------------------------
	private void setupProjectionTransitionAnimation( float dy){
		
		yConst =  dy;
	}
	
	//-----------------------------------------------------------------------------
    private void animUpdateProjectionTransition(float d){
		if (d == 0){
			fieldOfView = FOV_Y;
		}
		// Field of view in degrees that shows half-height yConst at distance d: 2·atan(yConst/d).
		// yConst 10 at distance 24.14 gives 45°, and at about 2292 gives 0.5°.
		fieldOfView = 2.0f * FastMath.RAD_TO_DEG * FastMath.atan(yConst /d);		
	}
    
	
	//-----------------------------------------------------------------------------
	// Will use 0-2PI to allow clean orbits and such
	// inter-convert if end angle is > PI
	//-----------------------------------------------------------------------------
	private float azimuthStart;
	/**
	 * Angles are kept within [0, 2π]; deltas are chosen to take the shorter way round the circle.
	 */
	private float azimuthDelta = 0.0f;
	private float inclinationStart;
	private float inclinationDelta = 0.0f;

	private void setupCamAzimuthAnimation(MsgPerspectiveCamera endCam){
		
		azimuthStart = camAzimuth;
		// A start outside [0, 2π] is logged and shifted once by 2π toward that range.
		if(!(azimuthStart <= FastMath.TWO_PI && azimuthStart >= 0)){
			
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, "invalid azimuthStart: "+ azimuthStart);
			if(azimuthStart < 0){
				azimuthStart = azimuthStart + FastMath.TWO_PI;
			}
			else{
				azimuthStart = azimuthStart - FastMath.TWO_PI;		
			}
		}	
		
		azimuthDelta = endCam.getCamAzimuth() - azimuthStart;
		// A delta over π is replaced by the equivalent turn the other way: start 0.2 and end 6.0
		// give 5.8, which becomes about -0.48, so the camera swings backward through zero.
		if(FastMath.abs(azimuthDelta) > FastMath.PI){
			if(azimuthDelta > 0){
				azimuthDelta = azimuthDelta - FastMath.TWO_PI;
			}
			else{
				azimuthDelta = azimuthDelta + FastMath.TWO_PI;		
			}	
		}	
	}
	//-----------------------------------------------------------------------------
	private void animUpdateCamAzimuth(float t){
		// Interpolated values that cross 0 or 2π are wrapped back once, which lets the
		// shorter-path delta pass through zero.
		camAzimuth = azimuthStart + (t * azimuthDelta);
	    if(camAzimuth > FastMath.TWO_PI){
	        camAzimuth -= FastMath.TWO_PI;
	    }
	    else if(camAzimuth < 0.0f){
	        camAzimuth += FastMath.TWO_PI;
	    }
	}
	//-----------------------------------------------------------------------------
	private void setupCamInclinationAnimation(MsgPerspectiveCamera endCam){
		
		inclinationStart = camInclination;
		// Same normalization and shorter-path rule as the azimuth, applied to the inclination.
		if(!(inclinationStart <= FastMath.TWO_PI && inclinationStart >= 0)){
			
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, "invalid inclinationStart: "+ inclinationStart);
			if(inclinationStart < 0){
				inclinationStart = inclinationStart + FastMath.TWO_PI;
			}
			else{
				inclinationStart = inclinationStart - FastMath.TWO_PI;		
			}
		}	
		
		inclinationDelta = endCam.getCamInclination() - inclinationStart;
		if(FastMath.abs(inclinationDelta) > FastMath.PI){
			if(inclinationDelta > 0){
				inclinationDelta = inclinationDelta - FastMath.TWO_PI;
			}
			else{
				inclinationDelta = inclinationDelta + FastMath.TWO_PI;		
			}	
		}	
	}
	//-----------------------------------------------------------------------------
	private void animUpdateCamInclination(float t){
		camInclination = inclinationStart + (t * inclinationDelta);
	    if(camInclination > FastMath.TWO_PI){
	        camInclination -= FastMath.TWO_PI;
	    }	    
	    else if(camInclination < 0.0f){
	        camInclination += FastMath.TWO_PI;
	    }
	}
}
