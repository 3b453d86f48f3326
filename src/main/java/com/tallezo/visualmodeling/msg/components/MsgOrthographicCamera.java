/*
 * Wraps a jME camera in parallel projection and drives it from a window-space center
 * (orthoCenterX/Y) and a vertical half-extent (orthoDimension). The two view-direction fields
 * decide which world axis, and with which sign, each window axis follows; every conversion between
 * window and world coordinates goes through that mapping. Pan, zoom, fit and track change the
 * center or size, then `locateCameraAtOrthoCenter` moves the camera within the window plane. In
 * construct mode the depth and push-back steps then slide the camera along its view direction, and
 * `setFrustum` rebuilds the box. Animated transitions interpolate stored start/delta pairs in a
 * blocking timer loop, and `writeToFile` emits the attributes that the `Attributes` constructor
 * reads back.
 */
package com.tallezo.visualmodeling.msg.components;

import com.jme.bounding.BoundingBox;
import com.jme.bounding.BoundingSphere;
import com.jme.bounding.BoundingVolume;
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
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.controller.player.MsgAnimationController;
import com.tallezo.visualmodeling.msg.io.MsgFormatter;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;

public abstract class MsgOrthographicCamera extends MsgCamera
{
    /**
     * Reference size for pan and zoom steps: both scale by orthoDimension/20, so the step grows
     * and shrinks in proportion to the visible area.
     */
    private final static float DEFAULT_ORTHO_DIMENSION = 20.0f;
    
    /**
     * Half of the visible height in world units; `setFrustum` spans ±orthoDimension vertically and
     * ±orthoDimension*orthoAspect horizontally.
     */
    protected float orthoDimension;
    /**
     * Center of the view in window axes, not world axes; `convertWorld2Window`,
     * `setViewCenterFromOrthoCenter` and `locateCameraAtOrthoCenter` translate it, flipping the
     * sign for MINUS directions.
     */
    protected float orthoCenterX;
    protected float orthoCenterY;
    protected float orthoAspect;
    /**
     * `setFrustum` overwrites both clip values, setting near to 0 and far to frustumDepth, so
     * these initial values only last until the first frustum build.
     */
    protected float nearClipPlane = 0.0f;
    protected float farClipPlane = 20.0f;
    /**
     * frustumDepth becomes the far clip distance; pushBack is how far `pushCameraBack` moves the
     * camera behind the scene center's projection onto the view line.
     */
    protected float frustumDepth;
    protected float pushBack;
    
    /**
     * World axis and sign followed by the window's horizontal and vertical axes; every branch
     * chain here treats any value other than the five named ones as PLUS_Z.
     */
    protected ViewDirection winXviewDirection;
    protected ViewDirection winYviewDirection;
    
    private static float ANIMATE_TIME = 1.5f;
    /**
     * `animate` redraws at most once per 1/30 s of timer time.
     */
    private final static int FRAME_RATE = 30;
    /**
     * Start/delta pairs filled by the setup methods before `animate` runs; each frame computes
     * start + delta*t, so t = 0 gives the current view and t = 1 the target.
     */
    private Vector3f locationStart;
    private Vector3f locationDelta;
    private Vector3f directionStart;
    private Vector3f directionDelta;
    private Vector3f upStart;
    private Vector3f upDelta;
    private Vector3f leftStart;
    private Vector3f leftDelta;
    private float frustumHeightStart;
    private float frustumHeightDelta;
    private float nearClipStart;
    private float nearClipDelta;
    private float farClipStart;
    private float farClipDelta;
    

    /**
     * Creates a jME camera sized to the renderer and makes it the renderer's camera. It calls
     * `reset`, registers itself with canvasInfo under its own type, then fits the model if one is
     * loaded. `cam.update` comes last so the projection reflects the final location and frustum.
     */
    protected MsgOrthographicCamera (String name, MsgCanvasInfo canvasInfo)
    {
        super(name,canvasInfo);
        
        Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
        cam = renderer.createCamera(renderer.getWidth(), renderer.getHeight());
        renderer.setCamera(cam);
        cam.setParallelProjection(true);
        reset();
        canvasInfo.addCamera(getType(), this);
        positionAndOrientCamera();
        cam.update();
    }
    
    /**
     * With activate false the jME camera is only created, not set on the renderer, registered,
     * reset or positioned. `initialize` or `activate` must run before it is shown.
     */
    protected MsgOrthographicCamera (String name, MsgCanvasInfo canvasInfo, boolean activate)
    {
        super(name, canvasInfo);
        
        Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
        cam = renderer.createCamera(renderer.getWidth(), renderer.getHeight());
        if( activate )
        {
            renderer.setCamera(cam);
            cam.setParallelProjection(true);
            reset();
            canvasInfo.addCamera(getType(), this);
            positionAndOrientCamera();
            cam.update();            
        }
    }
    
    /**
     * Restores state from the attributes written by `writeToFile`; no jME camera is created here,
     * so `activate` or `initialize` must build one. A missing viewCenter or orthoDimension makes
     * the parse calls throw.
     */
    protected MsgOrthographicCamera(String name, Attributes attrs, MsgCanvasInfo canvasInfo)
    {
        super(name,canvasInfo);

        viewCenter = MsgCanvasInfo.stringToVector3f(attrs.getValue("viewCenter"));
        orthoDimension = Float.parseFloat(attrs.getValue("orthoDimension"));
        
        this.trackedName = attrs.getValue("trackedNode");
        // `writeToFile` writes an empty string when nothing is tracked, so an empty value maps
        // back to null.
        if (this.trackedName != null && this.trackedName.length() == 0)
        {
            this.trackedName = null;
        }
        // Boolean.parseBoolean yields false for a missing or unrecognised value, so tracking is
        // off unless the attribute reads "true".
        this.tracking = Boolean.parseBoolean( attrs.getValue("tracking") );       
    }
    
    @Override
    public void activate()
    {
        // Skipped while isAnimating is set, so the camera being interpolated is not resized or
        // moved mid-transition.
        if( isAnimating )
        {
            // do nothing if currently animating
            return;
        }

        Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
        if( cam == null )
        {
            cam = renderer.createCamera(renderer.getWidth(), renderer.getHeight());
        }
        renderer.setCamera(cam);
        // Resized every time so the jME camera matches the current canvas size before the location
        // and frustum are recomputed.
        cam.resize(renderer.getWidth(), renderer.getHeight());
        cam.setParallelProjection(true);

        // This sets only the two world components mapped to window axes; the depth component keeps
        // its old value until the construct-mode push-back below.
        locateCameraAtOrthoCenter();
        
        // Outside construct mode the depth, push-back and frustum set by `initialize` are kept.
        if( canvasInfo.isConstruct() )
        {
            calculateFrustumDepthAndPushBack();
            pushCameraBack(canvasInfo.getSceneCenter());
            setFrustum();
        }
        
        cam.update();
        updateGrid();
    }
    
    @Override
    public void pan(float panX, float panY)
    {
        // MIN zoom bound established in method zoom
        // therefore it is safe to operate on orthoDimension
        // and not perform extra checks here
        float scaler = 5.0f * orthoDimension/DEFAULT_ORTHO_DIMENSION;
        orthoCenterX -= panX * scaler;
        orthoCenterY -= panY * scaler;
        
        // viewCenter is kept in step with the ortho center because it is what `writeToFile` saves
        // and what `fitSphere` and `initialize` convert back from.
        setViewCenterFromOrthoCenter();
        locateCameraAtOrthoCenter();
        
        cam.update();
        
        updateGrid();        
    }
    
    protected void positionAndOrientCamera()
    {
        Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
        // The aspect ratio is taken from the renderer here, before any fit, because `setFrustum`
        // uses orthoAspect for the horizontal extent.
        orthoAspect = (float) renderer.getWidth() / (float) renderer.getHeight();
        
        Node sceneRoot = canvasInfo.getSimRoot();
        // With no sim root, or a root whose child list is null, the camera keeps the state from
        // `reset`.
        if( sceneRoot != null )
        {
            if( sceneRoot.getChildren() != null )
            {
                fitModel();
            }
        }        
    }
    
    @Override
    public void fitModel ()
    {
        // The radius becomes the half-height in `fitSphere`, so the fitted sphere just fills the
        // window vertically.
        float r = getFitRadius();
        Vector3f c = getFitCenter();
        
        fitSphere( r, c );
    }
    
    @Override
    public void fitBoundingSphere( BoundingSphere bSphere )
    {
        if( bSphere != null )
        {
            fitSphere( bSphere.getRadius(), bSphere.getCenter() );
        }
    }
    
    /**
     * Centers the view on the sphere center, or on the origin when it is null, and sets
     * orthoDimension to the radius; radius 5 gives a visible height of 10. The construct-mode
     * depth steps need the new location, so they follow `locateCameraAtOrthoCenter`.
     * `updateFrustum` then widens the horizontal extent using the display's current aspect ratio.
     */
    public void fitSphere( float radius, Vector3f center )
    {
        orthoDimension = radius;
        if( this.viewCenter == null )
        {
            // Copied so that later set calls on viewCenter never modify the shared Vector3f.ZERO
            // constant.
            this.viewCenter = new Vector3f( Vector3f.ZERO );
        }
        if( center != null )
        {
            this.viewCenter.set(center);
        }
        else
        {
            this.viewCenter.set(0.0f, 0.0f, 0.0f);
        }
        setOrthoCenterFromViewCeneter();
        locateCameraAtOrthoCenter();
        if( canvasInfo.isConstruct() )
        {
            calculateFrustumDepthAndPushBack();
            pushCameraBack(canvasInfo.getSceneCenter());
        }
        setFrustum();
        updateFrustum((float)DisplaySystem.getDisplaySystem().getWidth()/DisplaySystem.getDisplaySystem().getHeight());
        updateGrid();
        cam.update();
    }
    
    /**
     * Projects the world-space viewCenter onto the window axes and stores the result as the ortho
     * center.
     */
    private void setOrthoCenterFromViewCeneter()
    {
        if( this.viewCenter == null )
        {
            this.viewCenter = new Vector3f( Vector3f.ZERO );
        }
        Vector2f screenCoord = convertWorld2Window(this.viewCenter);
        
        if( screenCoord != null )
        {
            orthoCenterX = screenCoord.x;
            orthoCenterY = screenCoord.y;
        }
    }
    
    /**
     * Picks one world component per window axis, negated for MINUS directions; e.g. horizontal
     * MINUS_Z and vertical PLUS_Y map world (1, 2, 3) to (-3, 2). A null position maps to (0, 0).
     */
    private Vector2f convertWorld2Window(Vector3f worldPos)
    {
        if( worldPos == null )
        {
            return new Vector2f(0.0f, 0.0f);
        }
        Vector2f screenCoord = new Vector2f();
        if( winXviewDirection == ViewDirection.MINUS_X )
        {
            screenCoord.x = -worldPos.x;
        }
        else if( winXviewDirection == ViewDirection.PLUS_X )
        {
            screenCoord.x = worldPos.x;
        }
        else if( winXviewDirection == ViewDirection.MINUS_Y )
        {
            screenCoord.x = -worldPos.y;
        }
        else if( winXviewDirection == ViewDirection.PLUS_Y )
        {
            screenCoord.x = worldPos.y;
        }
        else if( winXviewDirection == ViewDirection.MINUS_Z )
        {
            screenCoord.x = -worldPos.z;
        }
        else // PLUS_Z
        {
            screenCoord.x = worldPos.z;
        }
        
        if( winYviewDirection == ViewDirection.MINUS_X )
        {
            screenCoord.y = -worldPos.x;
        }
        else if( winYviewDirection == ViewDirection.PLUS_X )
        {
            screenCoord.y = worldPos.x;
        }
        else if( winYviewDirection == ViewDirection.MINUS_Y )
        {
            screenCoord.y = -worldPos.y;
        }
        else if( winYviewDirection == ViewDirection.PLUS_Y )
        {
            screenCoord.y = worldPos.y;
        }
        else if( winYviewDirection == ViewDirection.MINUS_Z )
        {
            screenCoord.y = -worldPos.z;
        }
        else // PLUS_Z
        {
            screenCoord.y = worldPos.z;
        }
        return screenCoord;
    }
    
    /**
     * Inverse of `convertWorld2Window`: writes only the two world components the window axes map
     * to and leaves the depth component of viewCenter as it was.
     */
    private void setViewCenterFromOrthoCenter()
    {
        if( this.viewCenter == null )
        {
            this.viewCenter = new Vector3f( Vector3f.ZERO );
        }
        if( winXviewDirection == ViewDirection.MINUS_X )
        {
            this.viewCenter.x = -orthoCenterX;
        }
        else if( winXviewDirection == ViewDirection.PLUS_X )
        {
            this.viewCenter.x = orthoCenterX;
        }
        else if( winXviewDirection == ViewDirection.MINUS_Y )
        {
            this.viewCenter.y = -orthoCenterX;
        }
        else if( winXviewDirection == ViewDirection.PLUS_Y )
        {
            this.viewCenter.y = orthoCenterX;
        }
        else if( winXviewDirection == ViewDirection.MINUS_Z )
        {
            this.viewCenter.z = -orthoCenterX;
        }
        else // PLUS_Z
        {
            this.viewCenter.z = orthoCenterX;
        }
        
        if( winYviewDirection == ViewDirection.MINUS_X )
        {
            this.viewCenter.x = -orthoCenterY;
        }
        else if( winYviewDirection == ViewDirection.PLUS_X )
        {
            this.viewCenter.x = orthoCenterY;
        }
        else if( winYviewDirection == ViewDirection.MINUS_Y )
        {
            this.viewCenter.y = -orthoCenterY;
        }
        else if( winYviewDirection == ViewDirection.PLUS_Y )
        {
            this.viewCenter.y = orthoCenterY;
        }
        else if( winYviewDirection == ViewDirection.MINUS_Z )
        {
            this.viewCenter.z = -orthoCenterY;
        }
        else // PLUS_Z
        {
            this.viewCenter.z = orthoCenterY;
        }
    }
    
    @Override
    public Plane getGridPlane()
    {
        Vector3f planeNrm = new Vector3f( 0.0f, 0.0f, 0.0f );
        float planeConstA = 0.0f;        
        
        // horizontal axis is x-axis
        if( (winXviewDirection == ViewDirection.MINUS_X) ||
            (winXviewDirection == ViewDirection.PLUS_X)    )
        {
            // vertical axis is y-axis
            if( (winYviewDirection == ViewDirection.MINUS_Y) ||
                (winYviewDirection == ViewDirection.PLUS_Y)    )
            {
                planeNrm.setZ(1.0f);
            }
            // vertical axis is z-axis
            else
            {
                planeNrm.setY(1.0f);
            }
        }
        
        // horizontal axis is y-axis
        else if( (winXviewDirection == ViewDirection.MINUS_Y) ||
                 (winXviewDirection == ViewDirection.PLUS_Y)    )
        {
            // vertical axis is x-axis
            if( (winYviewDirection == ViewDirection.MINUS_X) ||
                (winYviewDirection == ViewDirection.PLUS_X)    )
            {
                planeNrm.setZ(1.0f);
            }
            // vertical axis is z-axis
            else
            {
                planeNrm.setX(1.0f);
            }
        }
        
        // horizontal axis is z-axis
        else
        {
            // vertical axis is x-axis
            if( (winYviewDirection == ViewDirection.MINUS_X) ||
                (winYviewDirection == ViewDirection.PLUS_X)    )
            {
                planeNrm.setY(1.0f);
            }
            // vertical axis is y-axis
            else
            {
                planeNrm.setX(1.0f);
            }
        }        
        
        // Constant 0 puts the plane through the world origin; the depth calculation casts rays
        // against it.
        return new Plane( planeNrm, planeConstA );
    }

    /**
     * Full setup: builds the jME camera if absent, takes the renderer's aspect ratio, calls
     * `reset`, and places the camera at the view center. Construct mode sizes the depth from the
     * scene sphere and the grid plane. Playback mode sizes it from the animation bounds. The
     * frustum is built only after push-back so far equals the computed depth.
     */
    @Override
    public void initialize ()
    {
        Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
        if( cam == null )
        {
            cam = renderer.createCamera(renderer.getWidth(), renderer.getHeight());
        }
        orthoAspect = (float) renderer.getWidth() / (float) renderer.getHeight();
        cam.setParallelProjection(true);
        reset();
        setOrthoCenterFromViewCeneter();
        
        locateCameraAtOrthoCenter();
        if( canvasInfo.isConstruct() )
        {
            calculateFrustumDepthAndPushBack();
            pushCameraBack(canvasInfo.getSceneCenter());
        }
        else
        {
            BoundingBox animationBounds = null;
            Node sceneRoot = canvasInfo.getSimRoot();
            MsgAnimationController animationController = canvasInfo.getAnimationController();
            if( sceneRoot != null && animationController!=null )
            {
                // Without a sim root or an animation controller a default box is used instead of
                // the animation's bounds.
                animationBounds = MsgSceneUtils.calculateAnimationFitBoundVolume(sceneRoot, animationController);
            }
            else
            {
                // Default box: 20 units along each axis, centered at the origin, i.e. -10..10.
                animationBounds = new BoundingBox();
                animationBounds.setCenter(new Vector3f(0.0f,0.0f,0.0f));
                animationBounds.xExtent = 10.0f;
                animationBounds.yExtent = 10.0f;
                animationBounds.zExtent = 10.0f;
            }
            calculateFrustumDepthAndPushBackForPlayback(animationBounds);
            pushCameraBack(animationBounds.getCenter());
        }
        setFrustum();
        cam.update();
        updateGrid();
    }
    
    /**
     * jME takes the frustum as near, far, left, right, top, bottom, so bottom receives
     * +orthoDimension. Other methods read `getFrustumBottom()` back as the positive half-height.
     * Example: orthoDimension 5 and aspect 1.6 give left/right ∓8, top -5, bottom 5.
     */
    public void setFrustum()
    {
        nearClipPlane = 0.0f;
        farClipPlane = frustumDepth;
        cam.setFrustum( nearClipPlane,
                        farClipPlane,
                        -orthoDimension * orthoAspect,
                        orthoDimension * orthoAspect,
                        -orthoDimension,
                        orthoDimension    );
        cam.update();
    }
    
    @Override
    public void updateFrustum(float aspectRatio)
    {
        // Keeps the current half-height from the frustum's bottom value and near/far; only the
        // horizontal extents change with the new aspect ratio.
        orthoAspect = aspectRatio;
        
        float topBottom = cam.getFrustumBottom();
        nearClipPlane = cam.getFrustumNear();
        farClipPlane = cam.getFrustumFar();
        cam.setFrustum( nearClipPlane,
                        farClipPlane,
                        -topBottom * orthoAspect,
                        topBottom * orthoAspect,
                        -topBottom,
                        topBottom    );
        cam.update();
    }
    
    @Override
    public void zoom(float delta, int mouseX, int mouseY, boolean followMouse)
    {
        // set log verbosity level for this method
        WmiConsoleLog.WmiMessageSeverity oldSeverity = WmiConsoleLog.getMinimumSeverity();
        // The minimum log severity is raised to WARNING for this method and put back at its end,
        // so the informational messages below are filtered.
        WmiConsoleLog.setMinimumSeverity( WmiConsoleLog.WmiMessageSeverity.WARNING );
        
        WmiConsoleLog.logMessage(this, "ortho__zoom__");
        if( followMouse )
        {
            WmiConsoleLog.logMessage(this, "MouseX,MouseY: " + mouseX + ", " + mouseY);
        }
        float oldOrthoDim = orthoDimension;
        // Equivalent to orthoDimension *= (1 + delta); e.g. 10 with delta 0.1 becomes 11, and
        // delta -0.2 makes it 8. The 0.01 floor keeps it positive for `pan` and the mouse-follow
        // ratio.
        orthoDimension += 20.0f * delta * orthoDimension/DEFAULT_ORTHO_DIMENSION;
        if( orthoDimension < 0.01f )
        {
            orthoDimension = 0.01f;
        }

        if( followMouse )
        {
            // Keeps the world point under the cursor fixed: newCenter = m - s*(m - c). With m = 4,
            // c = 0 and s = 1.1 the center moves to -0.4.
            float zoomScale = orthoDimension/oldOrthoDim;
            
            DisplaySystem disSys = DisplaySystem.getDisplaySystem();
            int windowHeight = disSys.getHeight();
            // Mouse y is measured from the top of the window, while jME screen coordinates start
            // at the bottom, hence the flip.
            Vector2f mouseScreenPos = new Vector2f(mouseX, windowHeight - mouseY);
            Vector3f mouseWorldPos = new Vector3f();
            disSys.getWorldCoordinates(mouseScreenPos, -1.0f, mouseWorldPos);
            Vector2f mouseScreenCoord = convertWorld2Window(mouseWorldPos);
            // Without followMouse the center stays put and the view scales about it.
            orthoCenterX = mouseScreenCoord.x - zoomScale*(mouseScreenCoord.x - orthoCenterX);
            orthoCenterY = mouseScreenCoord.y - zoomScale*(mouseScreenCoord.y - orthoCenterY);
            setViewCenterFromOrthoCenter();
            locateCameraAtOrthoCenter();
        }
        
        // Depth and push-back are recomputed because the camera may have moved within the window
        // plane.
        if( canvasInfo.isConstruct() )
        {
            calculateFrustumDepthAndPushBack();
            pushCameraBack(canvasInfo.getSceneCenter());
        }
        // `setFrustum` also calls `cam.update`, so no separate update is needed after the zoom.
        setFrustum();
        updateGrid();
        
        // restore log verbosity level
        WmiConsoleLog.setMinimumSeverity( oldSeverity );
    }

    /**
     * Centers the view on the tracked node's world bound each call. The node must be non-null, and
     * a node without a bound leaves the view unchanged. Depth and push-back are not recomputed, so
     * the camera keeps its distance along the view axis.
     */
    @Override
    public void track()
    {
        BoundingVolume vol = trackedNode.getWorldBound();
        if ( vol == null )
        {
            return;
        }
        if( this.viewCenter == null )
        {
            this.viewCenter = new Vector3f( Vector3f.ZERO );
        }
        this.viewCenter.set(vol.getCenter());
        setOrthoCenterFromViewCeneter();
        locateCameraAtOrthoCenter();
        setFrustum();
        updateGrid();
        cam.update();
    }
    
    
    /**
     * Writes into the vector returned by `cam.getLocation()`, which jME returns by reference, so
     * the camera moves without a setter. Callers must call `cam.update`.
     */
    private void locateCameraAtOrthoCenter()
    {
        Vector3f camLocation = cam.getLocation();
        
        // horizontal window axis
        if( winXviewDirection == ViewDirection.MINUS_X )
        {
            camLocation.x = -orthoCenterX;
        }
        else if( winXviewDirection == ViewDirection.PLUS_X )
        {
            camLocation.x = orthoCenterX;
        }
        else if( winXviewDirection == ViewDirection.MINUS_Y )
        {
            camLocation.y = -orthoCenterX;
        }
        else if( winXviewDirection == ViewDirection.PLUS_Y )
        {
            camLocation.y = orthoCenterX;
        }
        else if( winXviewDirection == ViewDirection.MINUS_Z )
        {
            camLocation.z = -orthoCenterX;
        }
        else // PLUS_Z
        {
            camLocation.z = orthoCenterX;
        }
        
        // vertical window axis
        if( winYviewDirection == ViewDirection.MINUS_X )
        {
            camLocation.x = -orthoCenterY;
        }
        else if( winYviewDirection == ViewDirection.PLUS_X )
        {
            camLocation.x = orthoCenterY;
        }
        else if( winYviewDirection == ViewDirection.MINUS_Y )
        {
            camLocation.y = -orthoCenterY;
        }
        else if( winYviewDirection == ViewDirection.PLUS_Y )
        {
            camLocation.y = orthoCenterY;
        }
        else if( winYviewDirection == ViewDirection.MINUS_Z )
        {
            camLocation.z = -orthoCenterY;
        }
        else // PLUS_Z
        {
            camLocation.z = orthoCenterY;
        }
    }
    
    /**
     * Finds where the camera's view line meets the grid plane, casting backwards if the forward
     * ray misses. It then measures, along the view direction from that point, the nearest and
     * farthest points of the scene sphere. Those two distances choose the depth and push-back
     * below.
     */
    private void calculateFrustumDepthAndPushBack()
    {
        Plane constructPlane = getGridPlane();
        
        Vector3f pointOnGrid = new Vector3f();
        Vector3f camLocation = new Vector3f( cam.getLocation() );
        final Vector3f camDirection = new Vector3f( cam.getDirection() );
        Ray rayForward = new Ray( camLocation, camDirection );
        
        // test if a ray cast in camera's direction will intersect construction plane
        boolean intersects = rayForward.intersectsWherePlane(constructPlane, pointOnGrid);
        if( !intersects )
        {
            // if no intersection then cast in opposite direction
            Vector3f dirBack = cam.getDirection();
            // mult returns a new vector, so the camera's own direction is not reversed.
            dirBack = dirBack.mult(-1.0f);
            Ray rayBack = new Ray( cam.getLocation(), dirBack );
            rayBack.intersectsWherePlane(constructPlane, pointOnGrid);                
        }
        
        Vector3f sceneCenter = new Vector3f( canvasInfo.getSceneCenter() );
        float sceneRadius = canvasInfo.getSceneRadius();
        // delta is the scene radius along the view direction; center ∓ delta are the sphere's
        // nearest and farthest points along that line.
        Vector3f delta = (camDirection.mult(sceneRadius));

        float nearDist = camDirection.dot( (sceneCenter.subtract(delta)).subtract(pointOnGrid) );
        float farDist = camDirection.dot( (sceneCenter.add(delta)).subtract(pointOnGrid) );
        
        // distance calculations always expected to be positive      
        if( ( nearDist > 0.0f ) && (farDist > 0.0f) )
        {
           frustumDepth = (nearDist > farDist ? nearDist : farDist);
           pushBack = (nearDist + farDist)/2.0f;
        }
        
        // distance calculations are unexpectedly negative
        else if( (nearDist < 0.0f) && (farDist < 0.0f) )
        {
            nearDist *= -1.0f;
            farDist *= -1.0f;
            frustumDepth = (nearDist > farDist ? nearDist : farDist);
            pushBack = sceneRadius;
        }
        
        // distance calculation outlier... use sceneRadius to fit intersection point in viewing 
        // frustum
        else
        {
            frustumDepth = 2.0f*sceneRadius;
            pushBack = sceneRadius;
        }
    }
    
    /**
     * Playback sizing: takes the box's range along the first non-zero component of the view
     * direction (x, then y, then z) and widens it to at least -10..10. It then adds 10%. Example:
     * z range -3..15 becomes -10..15, depth 25*1.1 = 27.5, pushBack 13.75. A null box leaves the
     * previous values.
     */
    public void calculateFrustumDepthAndPushBackForPlayback(BoundingBox sceneBounds)
    {
        if( sceneBounds == null )
        {
            return;
        }
        
        final Vector3f camDirection = new Vector3f( cam.getDirection() );
        Vector3f sceneCenter = sceneBounds.getCenter( new Vector3f() );
        
        final float DEFAULT_BOUNDS_MIN = -10.0f;
        final float DEFAULT_BOUNDS_MAX = 10.0f;
        final float DEFAULT_FRUSTUM_SCALAR = 1.1f;
        
        float lowerBound = 0.0f;
        float upperBound = 0.0f;
        if( camDirection.x != 0.0f )
        {
            lowerBound = sceneCenter.x - sceneBounds.xExtent;
            upperBound = sceneCenter.x + sceneBounds.xExtent;
        }
        else if( camDirection.y != 0.0f )
        {
            lowerBound = sceneCenter.y - sceneBounds.yExtent;
            upperBound = sceneCenter.y + sceneBounds.yExtent;
        }
        else
        {
            lowerBound = sceneCenter.z - sceneBounds.zExtent;
            upperBound = sceneCenter.z + sceneBounds.zExtent;            
        }
        
        if( lowerBound > DEFAULT_BOUNDS_MIN )
        {
            lowerBound = DEFAULT_BOUNDS_MIN;
        }
        if( upperBound < DEFAULT_BOUNDS_MAX )
        {
            upperBound = DEFAULT_BOUNDS_MAX;
        }

        frustumDepth = upperBound - lowerBound;
        frustumDepth *= DEFAULT_FRUSTUM_SCALAR;
        pushBack = frustumDepth/2.0f;
    }
    
    /**
     * Projects the scene center onto the camera's view line, then places the camera pushBack units
     * behind that point against the view direction. Example: camera (2,3,0), direction (0,0,-1),
     * scene (0,0,-4), pushBack 5 moves the camera to (2,3,1). Position in the window plane is
     * unchanged.
     */
    public void pushCameraBack(Vector3f sceneCenter)
    {
        if( sceneCenter == null )
        {
            return;
        }
        
        Vector3f camLocation = cam.getLocation();
        Vector3f camOrigin = new Vector3f( camLocation );
        Vector3f sceneLocation = new Vector3f( sceneCenter );
        Vector3f camToScene = new Vector3f( sceneLocation );
        camToScene.subtractLocal(camOrigin);
        
        Vector3f camDirection = new Vector3f( cam.getDirection() );
        Vector3f pullPointOffset = camDirection.mult(camDirection.dot(camToScene));
        Vector3f pullPoint = camOrigin.add(pullPointOffset);

        camDirection.multLocal(-pushBack);
        camLocation.set( pullPoint.addLocal( camDirection ) );        
    }
    
    @Override
    public void copyParameters( MsgCamera sourceCam )
    {
        if( sourceCam == null )
        {
            return;
        }

        // Only a camera of the same class family and projection type is accepted; otherwise this
        // camera is left untouched.
        if( !( sourceCam instanceof MsgOrthographicCamera ) )
        {
            // disallow different camera class types... e.g. MsgOrthographicCamera vs MsgPerspectiveCamera
            return;
        }
        
        if( sourceCam.getType() != getType() )
        {
            // disallow different camera projection types
            return;
        }
        
        // viewCenter, frustumDepth and pushBack are not copied; only the ortho scalars and the jME
        // camera state follow.
        this.orthoDimension = ((MsgOrthographicCamera) sourceCam).getOrthoDimension();
        this.orthoCenterX = ((MsgOrthographicCamera) sourceCam).getOrthoCenterX();
        this.orthoCenterY = ((MsgOrthographicCamera) sourceCam).getOrthoCenterY();
        this.orthoAspect = ((MsgOrthographicCamera) sourceCam).getOrthoAspect();
        this.nearClipPlane = ((MsgOrthographicCamera) sourceCam).getNearClipPlane();
        this.farClipPlane = ((MsgOrthographicCamera) sourceCam).getFarClipPlane();
        
        Camera theCam = this.getCamera();
        // If either jME camera is missing, only the scalar fields above have been copied.
        if( theCam == null )
        {
            return;
        }
        Camera srcCam = sourceCam.getCamera();
        if( srcCam == null )
        {
            return;
        }
        
        // Clones give this camera its own vectors, so later in-place moves do not move the source
        // camera.
        theCam.setLocation( srcCam.getLocation().clone() );
        theCam.setDirection( srcCam.getDirection().clone() );
        theCam.setUp( srcCam.getUp().clone() );
        theCam.setLeft( srcCam.getLeft().clone() );
        
        theCam.setFrustumFar( srcCam.getFrustumFar() );
        theCam.setFrustumNear( srcCam.getFrustumNear() );
        theCam.setFrustumBottom( srcCam.getFrustumBottom() );
        theCam.setFrustumTop( srcCam.getFrustumTop() );
        theCam.setFrustumLeft( srcCam.getFrustumLeft() );
        theCam.setFrustumRight( srcCam.getFrustumRight() );        
    }
    
    /**
     * The bottom slot holds +orthoDimension after `setFrustum`, so this returns the full visible
     * height, e.g. 10 for orthoDimension 5.
     */
    @Override
    public float viewHeight()
    {
        return cam.getFrustumBottom()*2.0f;
    }
    
    // getters
    public float getOrthoDimension()
    {
        return orthoDimension;
    }
    
    public float getOrthoCenterX()
    {
        return orthoCenterX;
    }
    
    public float getOrthoCenterY()
    {
        return orthoCenterY;
    }
    
    public float getOrthoAspect()
    {
        return orthoAspect;
    }
    
    public float getNearClipPlane()
    {
        return nearClipPlane;
    }
    
    public float getFarClipPlane()
    {
        return farClipPlane;
    }
    
    /**
     * Copies only the orientation axes, not the location, into new vectors for the target; returns
     * false when the target has no jME camera yet.
     */
    public boolean copyAxesToPerspective(MsgPerspectiveCamera targetCam)
    {
        Camera camera = targetCam.getCamera();
        if( camera == null )
        {
            return false;
        }

        camera.setDirection( new Vector3f(this.getDirection()) );
        camera.setLeft( new Vector3f(this.getLeft() ));
        camera.setUp( new Vector3f(this.getUp()) );
        
        return true;
    }
    
    /*---------------------------------------------------------------
     * 
     * Methods for animating camera transition from current view
     * to passed in view
     * 
     ---------------------------------------------------------------*/
    @Override
    public void animateViewTransition(MsgCamera targetCam)
    {
        if( targetCam == null )
        {
            return;
        }
        
        VmDocumentView document = VisualModelerFrameWindow.getActiveDocument();
        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel(); 
        
        /*---------------------------------------------------------------
         * 
         * Transitioning outwards from ORTHOGRAPHIC viwing mode
         * 
        ---------------------------------------------------------------*/
        if( targetCam instanceof MsgPerspectiveCamera )
        {
            /*---------------------------------------------------------------
             * create a new perspective camera holding the target view
             * details that are to be animated to
             * 
            ---------------------------------------------------------------*/
            MsgCamera newPerspCam = new MsgPerspectiveCamera( canvasInfo, false );
            ((MsgPerspectiveCamera) newPerspCam).copyParameters(targetCam);
            
            
            /*---------------------------------------------------------------
             * get reference to existing stored perspective camera and swap
             * which camera is active throughout the animation by swapping out
             * the references
             * 
            ---------------------------------------------------------------*/
            MsgCamera oldPerspCam = canvasInfo.getCamera(CameraType.PERSPECTIVE_VIEW);
            // Without a stored perspective camera in this canvas info no transition runs.
            if( oldPerspCam == null )
            {
                return;
            }
            
            // The canvas info used is this camera's own when the target is its stored perspective
            // camera or when the panel shows it. Otherwise it is the document's other mode,
            // playback for construct and construct for playback, whose stored perspective camera
            // is the one restored later.
            MsgCanvasInfo canvasInfoToUse = null;
            if( oldPerspCam == targetCam )
            {
                // when targetCam is also the main perspective view
                // associated with this camera's canvasInfo
                canvasInfoToUse = canvasInfo;
            }
            else if( canvasPanel.getCanvasInfo() == canvasInfo )
            {
                canvasInfoToUse = canvasInfo;
            }
            else
            {
                if( canvasInfo.isConstruct() )
                {
                    canvasInfoToUse = document.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
                }
                else
                {
                    canvasInfoToUse = document.getCanvasInfo(VmDocumentView.ViewMode3D.CONSTRUCT);                
                }
                oldPerspCam = canvasInfoToUse.getCamera(CameraType.PERSPECTIVE_VIEW);
            }
            
            // Remembered so the active camera type can be put back after the temporary swap.
            CameraType oldActiveCamType = canvasInfoToUse.getActiveCameraType();
            
            canvasInfoToUse.addCamera(CameraType.PERSPECTIVE_VIEW, newPerspCam);
            canvasInfoToUse.setActiveCamera(CameraType.PERSPECTIVE_VIEW);
            
            canvasPanel.setCamera(CameraType.PERSPECTIVE_VIEW);
            // Both grids are forced on during the transition and returned to automatic display
            // afterwards.
            MsgGrid.setGridDisplay(canvasPanel,this,true);
            MsgGrid.setGridDisplay(canvasPanel,targetCam,true);
            ((MsgPerspectiveCamera) newPerspCam).animateViewTransitionO2P(this);
            MsgGrid.resetAutoGridDisplay(canvasPanel);
            
            // re-instate the old perspective camera
            canvasInfoToUse.addCamera(CameraType.PERSPECTIVE_VIEW, oldPerspCam);
            canvasInfoToUse.setActiveCamera(oldActiveCamType);        
        }
        
        /*---------------------------------------------------------------
         * 
         * Transitioning between ORTHOGRAPHIC viwing modes
         * 
        ---------------------------------------------------------------*/
        else
        {
            // Ortho-to-ortho transitions are interpolated by this camera itself.
            animateViewTransitionO2O((MsgOrthographicCamera) targetCam);
        }
    }
    
    /**
     * Each setup method copies the start and stores target minus start; `animate` later adds
     * delta*t to that start.
     */
    private void setupCamLocationAnimation( Vector3f curLocation,
                                            Vector3f newLocation )
    {
        locationStart = new Vector3f( curLocation );
        locationDelta = newLocation.subtract( locationStart );
    }
    
    private void animUpdateCamLocation( float interpolParam )
    {
        // Linear, per component; axes are not renormalised, so from (0,0,-1) to (1,0,0) at t = 0.5
        // the direction is (0.5,0,-0.5) with length about 0.707.
        Vector3f workVec3 = locationDelta.mult( interpolParam );
        Vector3f newLoc = locationStart.add( workVec3 );
        cam.setLocation( newLoc );
    }
    
    private void setupCamDirectionAnimation( Vector3f curDirection,
                                             Vector3f newDirection )
    {
        directionStart = new Vector3f( curDirection );
        directionDelta = newDirection.subtract( directionStart );
    }
    
    private void animUpdateCamDirection( float interpolParam )
    {
        Vector3f workVec3 = directionDelta.mult( interpolParam );
        Vector3f newDir = directionStart.add( workVec3 );
        cam.setDirection( newDir );        
    }
    
    private void setupCamUpAnimation( Vector3f curUp,
                                      Vector3f newUp )
    {
        upStart = new Vector3f( curUp );
        upDelta = newUp.subtract( upStart );
    }
    
    private void animUpdateCamUp( float interpolParam )
    {
        Vector3f workVec3 = upDelta.mult( interpolParam );
        Vector3f newUp = upStart.add( workVec3 );
        cam.setUp( newUp );        
    }
    
    private void setupCamleftAnimation( Vector3f curLeft,
                                        Vector3f newLeft )
    {
        leftStart = new Vector3f( curLeft );
        leftDelta = newLeft.subtract( leftStart );
    }
    
    private void animUpdateCamLeft( float interpolParam )
    {
        Vector3f workVec3 = leftDelta.mult( interpolParam );
        Vector3f newLeft = leftStart.add( workVec3 );
        cam.setLeft( newLeft );        
    }
    
    
    /**
     * Near and far are taken from the wrapper fields rather than the jME camera; `animate` feeds
     * them to `setFrustum` each frame.
     */
    private void setupNearClipAnimation( MsgOrthographicCamera newCamera )
    {
        nearClipStart = nearClipPlane;
        nearClipDelta = newCamera.getNearClipPlane() - nearClipStart;
    }
    
    private void animUpdateNearClip( float interpolParam )
    {
        nearClipPlane = nearClipStart + nearClipDelta*interpolParam;        
    }
    
    
    private void setupFarClipAnimation( MsgOrthographicCamera newCamera )
    {
        farClipStart = farClipPlane;
        farClipDelta = newCamera.getFarClipPlane() - farClipStart;
    }
    
    private void animUpdateFarClip( float interpolParam )
    {
        farClipPlane = farClipStart + farClipDelta*interpolParam;        
    }  
    
    
    /**
     * The bottom value serves as the positive half-height, matching how `setFrustum` fills the
     * frustum.
     */
    private void setupFrustumHeightAnimation( MsgOrthographicCamera newCamera )
    {
        frustumHeightStart = cam.getFrustumBottom();
        frustumHeightDelta = newCamera.getCamera().getFrustumBottom() - frustumHeightStart;
    }
    
    private void animUpdateFrustumHeight( float interpolParam )
    {
        cam.setFrustumBottom( frustumHeightStart + frustumHeightDelta*interpolParam );
    }    
 
    
    /**
     * Saves a copy of this camera, sets every interpolation toward newCamera's location, axes,
     * clip planes and half-height, and runs the blocking animation. It then copies the saved state
     * back, so this camera ends where it started. That restore only applies if the copy is a
     * `MsgOrthographicCamera` of the same type.
     */
    private void animateViewTransitionO2O( MsgOrthographicCamera newCamera )
    {
        MsgCamera saveThisCamera = this.copy();
        Camera updatableCamera = newCamera.getCamera();
        if( updatableCamera == null )
        {
            return;
        }
        
        // Location comes from the wrapper, while the axes below come from newCamera's jME camera.
        setupCamLocationAnimation( this.getLocation(),
                                   newCamera.getLocation() );

        setupCamDirectionAnimation( this.getDirection(),
                                    updatableCamera.getDirection() );
        
        setupCamUpAnimation( this.getUp(),
                             updatableCamera.getUp() );
        
        setupCamleftAnimation( this.getLeft(),
                               updatableCamera.getLeft() );
        
        setupNearClipAnimation(newCamera);        
        setupFarClipAnimation(newCamera);
        setupFrustumHeightAnimation(newCamera);
        
        VisualModelerFrameWindow.getInstance();
        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        MsgGrid.setGridDisplay(canvasPanel, newCamera, true);
        animate(ANIMATE_TIME, true);
        MsgGrid.resetAutoGridDisplay(canvasPanel);
        
        copyParameters(saveThisCamera);
    }
    
    /**
     * Runs on the calling thread until the timer passes endTime*1.01, polling without sleeping and
     * updating at most every 1/30 s. With endTime 1.5 the loop ends after about 1.515 s. normTime
     * is not clamped, so the last frame can use a value slightly above 1. The aspect ratio is read
     * once at the start.
     */
    @Override
    public void animate(float endTime, boolean sigmoid)
    {
        VisualModelerFrameWindow.getInstance();
        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        DisplaySystem disSys = DisplaySystem.getDisplaySystem();
        Renderer renderer = disSys.getRenderer();
        if( renderer == null )
        {
            return;
        }
        float aspectRatio = (float) renderer.getWidth() / (float) renderer.getHeight();
        Timer guiTimer = Timer.getTimer();
        final float speedUpFactor = 1.01f;
        final float timeQuantum = 1.0f/FRAME_RATE;
        float startTime = guiTimer.getTimeInSeconds();
        // Starts at about 0, so priorTime is 0 and the first update comes one frame interval after
        // the start.
        float timeDelta = guiTimer.getTimeInSeconds() - startTime;
        float priorTime = timeDelta;
        
        // keep going until slightly more than the requested time has passed
        while( timeDelta < endTime*speedUpFactor )
        {
            timeDelta = guiTimer.getTimeInSeconds() - startTime;
            
            // only update once enough time has passed for the next frame
            if( timeDelta - priorTime < timeQuantum )
            {
                continue;
            }
            
            priorTime = timeDelta;
            
            float normTime = timeDelta/endTime;
            
            float interpolParam = normTime;
            if( sigmoid )
            {
                // The sigmoid eases the start and end of the transition; without it the
                // interpolation is linear in time.
                interpolParam = MsgSceneUtils.simpleSigmoid( normTime );
            }
            
            animUpdateCamLocation( interpolParam );
            animUpdateCamDirection( interpolParam );
            animUpdateCamUp( interpolParam );
            animUpdateCamLeft( interpolParam );
            animUpdateNearClip( interpolParam );
            animUpdateFarClip( interpolParam );
            animUpdateFrustumHeight( interpolParam );
            // The interpolated half-height is read back and the frustum rebuilt symmetrically
            // around it, with the horizontal extent scaled by the aspect ratio.
            float frustTop = cam.getFrustumBottom();
            cam.setFrustum(     nearClipPlane,
                                farClipPlane,
                                -frustTop * aspectRatio,
                                frustTop * aspectRatio,
                                -frustTop,
                                frustTop);
            cam.update();
            
            // request that the display panel updates immediately
            canvasPanel.updateCanvasImmediately();
            
        }        
    }
    
    
    /**
     * Writes one self-closing element named by the camera type, with the attributes the
     * `Attributes` constructor reads. viewCenter must be non-null here. It is written with
     * Vector3f.toString and read back by `MsgCanvasInfo.stringToVector3f`.
     */
    @Override
    public void writeToFile(Writer writer)
    throws IOException
    {
        writer.write("<");
        
        writer.write(this.getType().toString());
        
        String attrName;
        String attrVal;
        
        attrName = "type";
        attrVal = getType().toString();
        MsgFormatter.writeAttribute(writer, attrName, attrVal);
        
        attrName = "viewCenter";
        attrVal = this.viewCenter.toString();
        MsgFormatter.writeAttribute(writer, attrName, attrVal);
        
        attrName = "orthoDimension";
        attrVal = String.valueOf(this.orthoDimension);
        MsgFormatter.writeAttribute(writer, attrName, attrVal);
        
        attrName = "trackedNode";
        // A null tracked name is written as an empty string, which the reading constructor maps
        // back to null.
        attrVal = (this.trackedName == null ? "" : this.trackedName);
        MsgFormatter.writeAttribute(writer, attrName, attrVal);
        
        attrName = "tracking";
        attrVal = String.valueOf(this.tracking);
        MsgFormatter.writeAttribute(writer, attrName, attrVal);
        
        writer.write("/>");
        
        writer.write("\n");
    }

    
}
