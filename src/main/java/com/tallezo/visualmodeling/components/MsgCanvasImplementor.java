package com.tallezo.visualmodeling.components;

import com.jme.image.Texture;
import com.jme.image.Texture2D;
import com.jme.input.MouseInput;
import com.jme.light.DirectionalLight;
import com.jme.math.Plane;
import com.jme.math.Ray;
import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.renderer.Camera;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.shape.Quad;
import com.jme.scene.state.BlendState;
import com.jme.scene.state.LightState;
import com.jme.scene.state.TextureState;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.jme.system.canvas.JMECanvasImplementor;
import com.jme.util.GameTaskQueueManager;
import com.jme.util.Timer;
import com.jme.util.geom.Debugger;
import com.jmex.awt.input.AWTMouseInput;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgGrid;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.components.MsgOrthoFrontCam;
import com.tallezo.visualmodeling.msg.components.MsgOrthoRightCam;
import com.tallezo.visualmodeling.msg.components.MsgOrthoTopCam;
import com.tallezo.visualmodeling.msg.components.MsgPainted2DTextElement;
import com.tallezo.visualmodeling.msg.components.MsgPerspectiveCamera;
import com.tallezo.visualmodeling.msg.controller.MsgDebugInputHandler;
import com.tallezo.visualmodeling.msg.graphics.Msg3Dmanipulator;
import com.tallezo.visualmodeling.msg.graphics.MsgAxis;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.msg.util.SceneMonitorProxy;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The MsgCanvasImplementor class provides an object implementing
 * the JMECanvasImplementor interface that enables rendering of
 * the MSGraph 3D renderings on a swing canvas.
 * 
 */
public class MsgCanvasImplementor extends JMECanvasImplementor implements ComponentListener {
	/**
	 * The panel holding the canvas
	 */
	private MsgCanvasPanel panel;
	
	/**
	 * This MsgDebugInputHandler, if non-null, will be updated
	 * each cycle of {@link #doUpdate()}.
	 */
	private MsgDebugInputHandler debugHandler = null;
		
	/**
	 * This node is the global container for all scene elements.
	 */
	private Node sceneElements;
	
	/**
	 * The root node of the canvas
	 */
	private Node sceneRoot;
	
	/**
	 * The 'label' geometry region of the screen where mode
	 * and view name are displayed.
	 */
	private Spatial label;
	
	/**
	 * The 2D text element containing the label text.
	 */
	private MsgPainted2DTextElement labelImage;

	/**
	 * The name of the scene elements node
	 */
	public static final String SCENE_ELEMENTS = "sceneElements";
	
	/**
	 * The name of the node holding the model elements of the scene.
	 */
	public static final String MSIM_NODE = "msimNode";
	
	/**
	 * The name of the World Axis Node
	 */
	public static final String WORLD_AXES = "World Axes";
	
	
	/**
	 * The default value for the grid spacing.
	 */
	public static final float DEFAULT_GRID_SPACING = 1.0f;
	
	/**
	 * The default value for the grid boundary.
	 */
	public static final float DEFAULT_GRID_BOUND = 15.0f;
	
	/**
	 * The value for the current grid spacing.
	 */
	private float gridSpacing = DEFAULT_GRID_SPACING;
	
	/**
	 * The value for the current grid extent.
	 */
	private float gridBound = DEFAULT_GRID_BOUND;
	
	/**
	 * The maximum number of grid lines that will be requested
	 * in any direction when making a grid for a perspective view.
	 */
	private static final float MAX_GRID_NUMBER = 500.0f;
	
	
	/**
	 * The label text element width
	 */
	private static final int LABEL_TEXT_ELEMENT_WIDTH = 256;
	
	/**
	 * The label text element height
	 */
	private static final int LABEL_TEXT_ELEMENT_HEIGHT = 32;
	
	/** The canvas size, kept as resizeCanvas sets it (the served JMECanvasImplementor holds none). */
	protected int width, height;
	
	
	/**
	 * The texture state for the label.
	 */
	private TextureState labelTextureState;
	
	/**
	 * The minimum view bounds of the grid XYZ calculated by
	 * {@link #setGridExtents(MsgCamera camera)}
	 */
	private Vector3f gridExtentMin = new Vector3f();
	
	/**
	 * The maximum view bounds of the grid XYZ calculated by
	 * {@link #setGridExtents(MsgCamera camera)}
	 */
	private Vector3f gridExtentMax = new Vector3f();
	
	/**
	 * Used by {@link #setGridMinMax(Vector3f point)} to accumulate
	 * the visible grid extents.
	 */
	private boolean extentsSet = false;
	
	
	/**
	 * Timer used while a grid rebuild is deferred because the active
	 * camera does not yet match the current jme camera.  When the
	 * deferred rebuild does not succeed within 0.2 seconds it is
	 * given up.
	 */
	private Timer makeGridTimer = null;
	
	/**
	 * Time when the first deferred grid rebuild was requested.
	 */
	private float mgTime;
	
	
	/**
	 * Constructs the MsgCanvasImplementor on the given panel and scene root.
	 * 
	 * @param panel The MsgCanvasPanel 
	 * @param sceneRoot The Root of the scene
	 */
	public MsgCanvasImplementor ( MsgCanvasPanel panel, Node sceneRoot ) {
		super ();
		this.panel = panel;
		this.sceneRoot = sceneRoot;
	}
	
	
	/**
	 * @see com.jme.system.canvas.JMECanvasImplementor#doRender()
	 */
	@Override
	public void doRender() {
		// The draw order is clear, draw the scene, draw the debug bounds, then swap buffers. Debug
		// bounds drawn after the swap would not appear until the next frame.
		renderer.clearBuffers();

		// draw the root node of the scene which recursively draws all
		// children.
		renderer.draw(sceneRoot);

		// handle some debugging stuff
		if (MsgDebugInputHandler.isDebug()) {
			Spatial walkerSpatial = MsgDebugInputHandler.getWalkerSpatial();
			if (null == walkerSpatial) {
				// no walker spatial set: draw the bounds of the MSIM_NODE
				// subtree instead
				walkerSpatial = sceneRoot.getChild(MSIM_NODE);
				if (null != walkerSpatial) { 
					Debugger.drawBounds(walkerSpatial, renderer);
				} 
			} else {		
				// draw bounds without recursing into children
				Debugger.drawBounds(walkerSpatial, renderer, false);
			}
		}

		renderer.displayBackBuffer(); // swap buffers
		
		// The scene monitor draws after the swap with the same renderer.
		SceneMonitorProxy.renderViewer(this.renderer);
	}

	/**
	 * JME Intercept method invoked each jme cycle
	 * 
	 * @see com.jme.system.canvas.JMECanvasImplementor#doUpdate()
	 */
	@Override
	public void doUpdate() {
		
		Timer timer = Timer.getTimer();
		timer.update();
		float tpf = timer.getTimePerFrame();
		
		SceneMonitorProxy.updateViewer( tpf );
		
		// World transforms and bounds are refreshed before camera tracking reads them in this
		// frame.
		sceneRoot.updateGeometricState(tpf, true);
		
		// Update any currently tracking camera
		MsgCanvasInfo canvasInfo 
			= VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo();
		
		// Cameras track only while the animation is playing.
		if( null != canvasInfo && canvasInfo.getAnimationController().isPlaying() ) {
			MsgCamera domCam = canvasInfo.getActiveCamera();	
			if( null != domCam && domCam.isTracking() ) {
				domCam.track();
			}
		}
		
		if (debugHandler!= null)
			debugHandler.update(tpf);
	}
	

	
	/**
	 * Updates the label image with the given text on the render
	 * task queue, if the text has changed.
	 * 
	 * @param text The string to show in the label
	 */
	public void updateModeLabelString(final String text) {
		
		// A null text is ignored and no task is queued.
		if (text != null)
		{
			Callable<?> updateLabel = new Callable<Void>() {
				
				public Void call() throws Exception
				{
					if(labelImage != null && !text.equals(labelImage.getValue()))
					{
						labelImage.setValue(text);
						labelTextureState.deleteAll();
					}				
					return null;
				}
	        };
	        GameTaskQueueManager.getManager().render(updateLabel);
		}
	}

    /**
     * JME Intercept method invoked only once on rendering startup.
     *
     * @see JMECanvasImplementor#doSetup()
     */
    public void doSetup() {
    	VmDocumentView docView = panel.getActiveDocument();
    	
    	DisplaySystem display = DisplaySystem.getDisplaySystem();
        // The renderer must be set before the texture, blend and z-buffer states are created from
        // it.
        renderer = display.getRenderer();  // set our renderer to the current systems renderer	
        renderer.setBackgroundColor( ColorRGBA.white );
        
        // create the group node.
        sceneElements = new Node(SCENE_ELEMENTS);

		// add the label image plane
		labelImage = new MsgPainted2DTextElement( LABEL_TEXT_ELEMENT_WIDTH, 
				                                  LABEL_TEXT_ELEMENT_HEIGHT, 
				                                  false );

        Texture labelTexture = new Texture2D();
        labelTexture.setApply( Texture.ApplyMode.Modulate );
        labelTexture.setBlendColor( new ColorRGBA( 1f, 1f, 1f, 1f ) );
        labelTexture.setMagnificationFilter( Texture.MagnificationFilter.Bilinear );
        labelTexture.setImage( labelImage );
        labelTexture.setMinificationFilter( Texture.MinificationFilter.BilinearNoMipMaps );

        labelTextureState = display.getRenderer().createTextureState();
        labelTextureState.setTexture( labelTexture );
        labelTextureState.setEnabled( true );
        
        label = new Quad( "labelImage", LABEL_TEXT_ELEMENT_WIDTH, 
        		          LABEL_TEXT_ELEMENT_HEIGHT );
        // The label is drawn in the orthographic queue in screen pixels, with lighting off, so its
        // colour comes only from the texture.
        label.setRenderQueueMode( Renderer.QUEUE_ORTHO );
        label.setLightCombineMode(Spatial.LightCombineMode.Off);
        label.setLocalTranslation( new Vector3f( LABEL_TEXT_ELEMENT_WIDTH/2 + 10, 
        		                                 height-LABEL_TEXT_ELEMENT_HEIGHT/2 - 4, 0 ) );
        // The negative y scale flips the quad so the painted text image is not drawn upside down.
        label.setLocalScale( new Vector3f( 1.0f, -1.0f, 1.0f ) );  // flip vertically        
        label.setRenderState(labelTextureState);
        label.updateRenderState();

        
        // Alpha blending lets the transparent parts of the text image show the scene behind the
        // label.
        BlendState blendState = display.getRenderer().createBlendState();
        blendState.setBlendEnabled( true );
        blendState.setSourceFunction( BlendState.SourceFunction.SourceAlpha );
        blendState.setDestinationFunction( BlendState.DestinationFunction.OneMinusSourceAlpha );
        blendState.setTestEnabled( false );
        blendState.setEnabled( true );
        label.setRenderState( blendState );
        
        sceneElements.attachChild( label );
        
        
        // set the depth buffer state
        ZBufferState zstate = renderer.createZBufferState();
        zstate.setEnabled( true );
        // LessThanOrEqualTo lets coplanar lines such as the grid and axes draw over surfaces at
        // equal depth.
        zstate.setFunction( ZBufferState.TestFunction.LessThanOrEqualTo );
        sceneRoot.setRenderState( zstate );
        
		//
        // Make sure materials are initialized
        //        
        MsgMaterials.initializeMaterials(display);

        MsgAxis axis = new MsgAxis(WORLD_AXES, true, 1.0f);
        
        // set Spatial subtree to be not collidable
        MsgSceneUtils.setSpatialSubtreeCollidable(axis, false);
        MsgMaterials.setMaterial(axis, MsgMaterials.Material.LineGeometry);
        sceneElements.attachChild(axis);
        
   
		MsgCanvasInfo canvasInfo = docView.getCanvasInfo();
		
		
		// sceneElements is attached before setupLights and super.doSetup, so the lights state set
		// on sceneRoot covers it.
		sceneRoot.attachChild(sceneElements);
		
        setupLights();    
        super.doSetup();          

		// Fit the model and initialize the active camera
		syncCameras();
		
		// report mouse events even when not dragging
		MouseInput mouseInput = MouseInput.get();
		if( mouseInput instanceof AWTMouseInput) {
			((AWTMouseInput)mouseInput).setDragOnly(false);
		}

		// The manipulator is a separate child of sceneRoot, outside sceneElements, so grid and
		// axis deletion loops never touch it.
		make3DManipulator();

		// This is called with defer false, so if the cameras are not yet in sync the retry window
		// starts now.
		makeCurrentViewGrid(canvasInfo, false, false);
		MsgSceneUtils.msgUpdateRenderStates();
	}
        
	
	/**
	 * Constructs the grid corresponding to the current view.  
	 * <code>MsgCanvasInfo</code> provides the current grid settings.
	 * This method deletes any existing grid of the active camera
	 * and constructs a new grid based on grid info and the current camera
	 * view.  Essentially, a call to this method rebuilds a grid for the current 
	 * view.  
	 * 
	 * If the active camera does not match the current jme camera, the
	 * rebuild is deferred to the update task queue and retried until it
	 * succeeds or 0.2 seconds have passed.
	 * 
	 * @param  canvasInfo 
	 *             describes the grid settings; nothing happens if null
	 * 
	 * @param modelBasedSize 
	 *             passed on to deferred calls
	 * 
	 * @param   defer
	 *            True if the task is being deferred to test if camera settings have
	 *            changed, false otherwise
	 * 
	 */
	public void makeCurrentViewGrid(final MsgCanvasInfo canvasInfo, 
			                                 final boolean modelBasedSize,
			                                 final boolean defer ) 
		{
		final MsgCamera activeCam;									 
		Camera curJMECam;
		
		if( null == sceneElements ) {
			return; 
		}
		
		if( null == canvasInfo ) {
			return;
		}
		
		// get the current jme camera
		curJMECam = 
			DisplaySystem.getDisplaySystem().getRenderer().getCamera();
		
		activeCam = canvasInfo.getActiveCamera();
		
		// consistency check: if the active cam doesnt match the current
		// jme canvas camera defer, try again next frame
		if( curJMECam != ( (null != activeCam) 
				          ? activeCam.getCamera() 
				          : null ) ) {
			
			// A first, non-deferred failure starts the retry window. mgTime records when it began,
			// so later deferred calls measure their elapsed time from that first request.
			if( !defer ) {
				makeGridTimer = Timer.getTimer();
				mgTime = makeGridTimer.getTimeInSeconds();
			} else {
				// A deferred call with no timer means the window was already given up or a rebuild
				// succeeded in the meantime, so the retry chain stops here.
				if( null == makeGridTimer ) {
					return;
				} else {
					// give up after 0.2 seconds
					if( (makeGridTimer.getTimeInSeconds() 
							          - mgTime)
							          > 0.2f ) {
						
						makeGridTimer = null;
						return;
					}
				}
			}
						
			// Each retry re-queues itself with defer set to true. The chain ends only when the
			// cameras match or the 0.2 second window runs out.
			Callable<?> deferMakeGrid = new Callable<Void>() {
				public Void call() throws Exception {					
					makeCurrentViewGrid( canvasInfo, modelBasedSize, true );					
					return null;
				}
			};
			GameTaskQueueManager.getManager().update(deferMakeGrid);

			return;
		}
		
		// The cameras match, so any pending retry window is cleared. A later mismatch then starts
		// a fresh window.
		makeGridTimer = null;

		gridSpacing = DEFAULT_GRID_SPACING;
		gridBound = DEFAULT_GRID_BOUND;
		Vector3f gravityVector = null;
		
		// canvasInfo is already known to be non-null here, so the defaults above are always
		// overwritten.
		if( canvasInfo != null ) {
			
			gridSpacing = canvasInfo.getGridSpacing();
			gridBound = canvasInfo.getGridExtents();
			gravityVector = canvasInfo.getGravityVector();
		}
		
		if( null != activeCam && null != gravityVector ) {
			// A spacing of zero builds no grid and leaves any existing grid in place. Zero would
			// also make the line count in lineCountCheck unbounded.
			if( gridSpacing != 0 ) {
				// Set grid extents by hit testing corner rays
				// against the grid plane of the current view.
				if( !setGridExtents(activeCam) ) {
					// If no view corners hit the grid plane, the old grid is kept, because it is
					// only deleted after the extents are found.
					return;
				}
				
				// force a new grid to be created
				deleteCurrentViewGrid( activeCam );
				
				// here we check to see if the number of grid lines is ridiculously 
				// large.  If it is then increase the spacing until it is reasonable
				// again.  The value of gridSpacing itself is preserved.
				float spacing = lineCountCheck(activeCam, gridSpacing);
				MsgGrid grid = new MsgGrid(activeCam,
						                        gridExtentMin, 
						                        gridExtentMax, 
						                        spacing, gravityVector);
				
				if( grid != null ) {
					grid.setLightCombineMode( Spatial.LightCombineMode.Off);
					
					// set Spatial subtree to be not collidable
					MsgSceneUtils.setSpatialSubtreeCollidable(grid, false);
					
					MsgMaterials.setMaterial(grid, MsgMaterials.Material.LineGeometry);
					sceneElements.attachChild(grid);
					// Visibility is reapplied to every grid so that the new grid follows the
					// current setting.
					setGridVisibility( canvasInfo.getGridVisibilty() );
				}
			}
		}
	}
	
	
	/**
	 * Doubles the grid spacing until the number of grid lines over the
	 * current grid extents is within limits: the panel size for parallel
	 * projection, MAX_GRID_NUMBER per axis otherwise.
	 * 
	 * @param camera
	 *            the camera the grid is made for
	 *            
	 * @return The modified grid spacing if it was changed, otherwise
	 *         the same grid spacing is used.
	 * @param gridSpacing
	 *            grid spacing to adjust for line count limit
	 */
	private float lineCountCheck(final MsgCamera camera, float gridSpacing) {
		boolean changed = false;
		float modSpacing = gridSpacing;
		Camera jmeCam = camera.getCamera();
		
		if( null == jmeCam ) {
			return gridSpacing;
		}
		
		// The larger panel dimension is used as the pixel budget for line count, for example 1200
		// for a 1200x800 panel.
		int width = (panel.getWidth() > panel.getHeight()) ? panel.getWidth() : panel.getHeight();

		float xLen = gridExtentMax.x - gridExtentMin.x;
		// The extents can come in either order, so the absolute span is taken.
		xLen = xLen < 0.0 ? xLen * -1 : xLen;

		float yLen = gridExtentMax.y - gridExtentMin.y;
		yLen = yLen < 0.0 ? yLen * -1 : yLen;

		float zLen = gridExtentMax.z - gridExtentMin.z;
		zLen = zLen < 0.0 ? zLen * -1 : zLen;

		// get the axis aligned longest axis length
		float max = xLen > yLen ? xLen : yLen;
		max = max > zLen ? max : zLen;
		
		// Each pass doubles the spacing until the count fits. For example, a span of 30
		// at spacing 0.01 gives 3000 lines against a width of 1200; doubling twice to 0.04 gives
		// 750 lines.
		boolean tooManyLines = true;
		while( tooManyLines ) {
			changed = true;
			// check steps against max screen resolution
			if( jmeCam.isParallelProjection() ) {
				// For parallel projection, only the longest axis span is compared against the
				// pixel budget, so there is at most about one line per pixel.
				if((int) (max/modSpacing)  > width ) {
					modSpacing = modSpacing * 2;
				} else {
					tooManyLines = false;
				}
			} else {
				// These spans are signed, but setGridMinMax keeps max at least min, so they are
				// never negative. Each axis is limited to 500 lines separately; for example, with
				// a bound of 15 (span 30) and spacing 0.01, the spacing grows 0.02, 0.04, up to
				// 0.08.
				xLen = gridExtentMax.x - gridExtentMin.x;
				yLen = gridExtentMax.y - gridExtentMin.y;
				zLen = gridExtentMax.z - gridExtentMin.z;
				
				// if the grid will have more than 500 lines in any direction then
				// proceed to double the spacing until it is not more than 500 lines.
				if( ((xLen/modSpacing) > MAX_GRID_NUMBER) ||
					((yLen/modSpacing) > MAX_GRID_NUMBER) ||
					((zLen/modSpacing) > MAX_GRID_NUMBER) ) {
					
					modSpacing = modSpacing * 2;
				} else {
					tooManyLines = false;
				}
			}
		}
		
		return modSpacing;
	}   	
	
    
	/**
	 * Sets this canvas implementor's gridExtentMin and gridExtentMax data 
	 * members based on the incoming camera.
	 * 
	 * For parallel projection, solves a hit test of rays from the corner points
	 * of the current view of camera onto the camera's grid plane.  The min and
	 * max hit points are stored in gridExtentMin and gridExtentMax.  For
	 * perspective projection the extents come from the grid bound.
	 * 
	 * @return true if min and max found, false if no pair of rays across
	 *    the view hits the camera's grid plane.  
	 * 
	 */
	public boolean setGridExtents(MsgCamera camera) {
		
		Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
		
		float height = renderer.getHeight();
		float width = renderer.getWidth();
		
		final Camera tmpCam = camera.getCamera();
		Plane gridPlane = camera.getGridPlane();
		
		// This resets the accumulator, so the first hit point seeds both min and max rather than
		// merging with extents from a previous view.
		extentsSet = false;
		
		if( !tmpCam.isParallelProjection() ) {
			// Perspective views have no finite view corners on the plane, so a square of half-size
			// gridBound centred at the origin is used instead. This always succeeds.
			setGridExtentsPerspective( gridPlane );
			return true;
		}
		
		// Ray tracing for the (0, 0) corner
		Vector3f leftLower = new Vector3f();
		Vector2f pointLocal = new Vector2f( 0, 0 );
				
		boolean leftLowerSuccess = getGridAtViewCorner(
				pointLocal, gridPlane, camera, leftLower );
		
		if( leftLowerSuccess ) {
			setGridMinMax( leftLower );
		}
		
		// Ray tracing for the (0, height) corner
		Vector3f leftUpper = new Vector3f();
		 pointLocal.set( 0, height );
	
		boolean leftUpperSuccess = 
			getGridAtViewCorner( pointLocal, gridPlane, camera, leftUpper );
		
		if( leftUpperSuccess ) {
			setGridMinMax( leftUpper );
		}
		
		// Ray tracing for the (width, 0) corner
		Vector3f rightLower = new Vector3f();
		 pointLocal.set( width, 0 );
	
		boolean rightLowerSuccess =
			getGridAtViewCorner( pointLocal, gridPlane, camera, rightLower );
		
		if( rightLowerSuccess ) {
			setGridMinMax( rightLower );
		}
		
		// Ray Tracing for the (width, height) corner
		Vector3f rightUpper = new Vector3f();
		pointLocal.set( width, height );
		
		boolean rightUpperSuccess = 
			getGridAtViewCorner( pointLocal, gridPlane, camera, rightUpper );
		
		if( rightUpperSuccess ) {
			setGridMinMax( rightUpper );
		}
		
		// If the corners of one view edge missed the grid plane, scan rows
		// of the view from the other edge for the first row whose left and
		// right rays both hit the plane, and add those points to the extents.
		boolean found = true;
		// The lower-left and lower-right corners both hit the plane, so only the far edge may have
		// missed, for example on a view tilted toward the horizon. Rows are then stepped downward
		// from the upper edge in 1% steps until a left and right pair both hit the plane.
		if( leftLowerSuccess && rightLowerSuccess ) {
			if( !leftUpperSuccess || !rightUpperSuccess ) {
				found = false;
				for( int i = 1; i < 100; i++ ) {
					float offset = height * i / 100.0f;
					pointLocal.set( 0, height - offset );
					if( getGridAtViewCorner( pointLocal, gridPlane, camera, leftUpper ) ) {
						pointLocal.set( width, height - offset );
						if( getGridAtViewCorner( pointLocal, gridPlane, camera, rightUpper ) ) {
							found = true;
							setGridMinMax( leftUpper );
							setGridMinMax( rightUpper );
							return found;
						}
					}
				}
			}
		} else {
			found = false;
			for( int i = 1; i < 100; i++ ) {
				float offset = height * i / 100.0f;
				pointLocal.set( 0, offset );
				if( getGridAtViewCorner( pointLocal, gridPlane, camera, leftLower ) ) {
					pointLocal.set( width, offset );
					if( getGridAtViewCorner( pointLocal, gridPlane, camera, rightLower ) ) {
						found = true;
						setGridMinMax( leftLower );
						setGridMinMax( rightLower );
						return found;
					}
				}
			}
		}
		
		return found;
	}
	
	
	/**
	 * Sets the grid extents for perspective projection based on the plane of view
	 * for the camera.
	 */
	private void setGridExtentsPerspective( final Plane plane ) {
		
		Vector3f normal = plane.getNormal();
		
		// the axes lying in the plane, contrary to the current plane normal
		Vector3f nonNormal = new Vector3f( 0, 0, 0 );

		// Any non-zero component counts. The first non-zero axis among x, y and z is treated as
		// the normal, and the other two axes span the grid square.
		if( normal.getX() > 0 || normal.getX() < 0 ) {
			nonNormal.set( 0, 1, 1 );
			
		} else if( normal.getY() > 0 || normal.getY() < 0 ) {
			nonNormal.set( 1, 0, 1 );
		} else {
			nonNormal.set( 1, 1, 0 );
		}
		
		// With gridBound 15 and a normal along y, lower is (15,0,15) and upper is (-15,0,-15).
		// Together they set min to (-15,0,-15) and max to (15,0,15).
		Vector3f lower = nonNormal.mult( gridBound );  
		setGridMinMax( lower );
		
		Vector3f upper = lower.mult( -1.0f );
		setGridMinMax( upper );
	}
	
		
	/**
	 * Computes the intersection point <code>value</code> of a view space 
	 * <code>point</code> onto <code>plane</code> using the mouse ray
	 * of the camera at point.
	 * 
	 * The plane, point and camera must be in the same coordinate 
	 * system (here world-view).
	 * 
	 * @return true if point found, false otherwise
	 * 
	 */
	private boolean getGridAtViewCorner( final Vector2f point, final Plane plane,
			                             final MsgCamera camera, 
			                             final Vector3f value ) {
		
		Ray mouseRay = MsgViewUtil.getMouseRay( point, camera );

		// The ray fills value only on a hit. On a miss, value must not be used.
		return mouseRay.intersectsWherePlane( plane, value );
	}
	
	
	/**
	 * Sets <code>gridExtentMin</code> and <code>gridExtentMax</code> (grid 
	 * bounds) based on three dimensional comparisons of <code>point</code>
	 * passed in.
	 * 
	 * @param point 
	 *      The point to test for min/max bin gridExtentMin and gridExtentMax
	 */
	private void setGridMinMax( final Vector3f point ) {
		
		// compare and set Min and Max of bounds if they need to
		// be updated
		
		if( !extentsSet ) {
			// The first point after a reset seeds both bounds, so the extents never include the
			// origin by default.
			gridExtentMin.set( point );
			gridExtentMax.set( point );
			extentsSet = true ;
			
		} else {
			
			// update the min/max for each part
			if( point.x < gridExtentMin.x ) {
				gridExtentMin.setX( point.x );
			}
			
			if( point.y < gridExtentMin.y ) {
				gridExtentMin.setY( point.y );
			}
		
			if( point.z < gridExtentMin.z ) {
				gridExtentMin.setZ( point.z );
			}
		
			if( point.x > gridExtentMax.x) {
				gridExtentMax.setX( point.x );
			}
			
			if( point.y > gridExtentMax.y) {
				gridExtentMax.setY( point.y );
			}

			if( point.z > gridExtentMax.z ) {
				gridExtentMax.setZ( point.z );
			}
		}
	}   	
	

   
    /**
     * This method removes all the grids for the current view from
     * sceneElements, but keeping the ones from other views.
     * 
     * @param cam
     *  the camera whose linked grid will be cleared
     */
    private void deleteCurrentViewGrid(final MsgCamera cam) {
    	// The camera's link is cleared even when sceneElements does not exist yet.
    	cam.setGrid(null);

    	if( null == sceneElements ) {
    		return;
    	}
    	
    	final List<Spatial> children = sceneElements.getChildren();
    	
		if( children == null || children.size() < 1) {
			return ;
		}
		
		// remove the grids linked to this camera from sceneElements
		for( final Iterator<Spatial> it = children.iterator(); it.hasNext(); ) {
			final Spatial tmpSpat = it.next();
			
			if( tmpSpat instanceof MsgGrid ) {
				final MsgGrid grid = (MsgGrid) tmpSpat; 
				
				if( grid.getMsgCamera() == cam ) {
					it.remove();    				
				}
			}
		}
    }
	
    
    
	/**
	 * This method controls the visibility of all grids in the scene.
	 * 
	 * @param showGrid
	 * 		true if showing, false if not.
	 */
	public void setGridVisibility(final boolean showGrid) {
		
		final Callable<?> setGridVisibility = new Callable<Void>() {
            
			public Void call() throws Exception {
				
				if( null == sceneElements ) {
					return null;
				}

				Spatial.CullHint gridLineFlag = showGrid 
					? Spatial.CullHint.Never
					: Spatial.CullHint.Always;
				
				final List<Spatial> children = sceneElements.getChildren();
				
				if( children ==null || children.size() < 1 ) {
					return null;
				}
					
				for( Spatial s : children ) {
					if( s instanceof MsgGrid ) {
						( (MsgGrid) s).setCullHint(gridLineFlag);
					}
				}
				return null;
			}
		};
		
		// Before setup, the change is queued for a later update cycle. After setup, it is applied
		// at once on the calling thread.
		if( this.sceneElements == null ) {
    		GameTaskQueueManager.getManager().update(setGridVisibility);
		} else {
			try {
					setGridVisibility.call();
			} catch (Exception e) {
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, 
						e.getLocalizedMessage());
			}
		}
	}   	
    
	/**
	 * Sets the visibility of the world axes
	 * @param showAxes whether or not to show the axes
	 */
	public void setAxesVisibility(final boolean showAxes) {
		final Callable<?> setAxesVisibility = new Callable<Void>() 
		{
			public Void call() throws Exception 
			{
				// Only the world axes node is affected, and nothing happens if it is absent.
				Node axesNode = (Node)sceneElements.getChild(WORLD_AXES);
				Spatial.CullHint axesCullHint = showAxes ? Spatial.CullHint.Never : Spatial.CullHint.Always; 
				if( null != axesNode ) {
					axesNode.setCullHint(axesCullHint);
				}
				return null;
			}
		};
		
		if( this.sceneElements == null ) {
    		GameTaskQueueManager.getManager().update(setAxesVisibility);
		} else {
			try {
				setAxesVisibility.call();
			} catch (Exception e) {
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, 
						e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Synchronizes the jme camera with the active MsgCamera of the
	 * current document.  If there is no active camera, a new MsgCamera
	 * of the active camera type is created and fitted to the model.
	 * 
	 * The camera is then initialized and activated, after running any
	 * pending camera animation.
	 * 
	 * If the renderer is not available yet, the call is retried on the
	 * update task queue.
	 */
	public void syncCameras() {
		// Before the renderer exists, the call re-queues itself on every update cycle until the
		// renderer appears.
		if( getRenderer() == null ) {
			
			// try again using the task queue, hopefully the renderer will
			// be there next cycle.
			Callable<?> syncCameras = new Callable<Void>() {	

				public Void call() throws Exception {
					syncCameras();
					return null;
				}
			};

			GameTaskQueueManager.getManager().update(syncCameras);
			return;
		}		
		
		MsgCanvasInfo canvasInfo = panel.getActiveDocument().getCanvasInfo();;
		MsgCamera cam2 = canvasInfo.getActiveCamera();
		if(cam2 == null)
		{
			MsgCamera.CameraType type = canvasInfo.getActiveCameraType();
			// The switch has no default case, so an unlisted camera type would leave cam2 null and
			// fail on fitModel.
			switch(type)
			{
				case PERSPECTIVE_VIEW: cam2 = new MsgPerspectiveCamera(canvasInfo); break;
				case FRONT_VIEW: cam2 = new MsgOrthoFrontCam(canvasInfo); break;
				case TOP_VIEW: cam2 = new MsgOrthoTopCam(canvasInfo); break;
				case RIGHT_VIEW: cam2 = new MsgOrthoRightCam(canvasInfo); break;
			}
			// Only a newly created camera is fitted to the model. An existing active camera keeps
			// its view.
			cam2.fitModel();
		}
		cam2.initialize();
		// Pending animation runs after initialize and before activate.
		MsgCamera.executePendingAnimation();		
		cam2.activate();
		
		return;
	}   
	

	/**
	 * Set up lights for the canvas.  This method creates two directional
	 * lights whose directions are derived from the gravity vector and,
	 * if the renderer exists, attaches them to the scene root.
	 * 
	 */
	public void setupLights() {
		
		VmDocumentView active = panel.getActiveDocument();
	    MsgCanvasInfo cInfo = active.getCanvasInfo();
		Vector3f g = cInfo.getGravityVector();
		
		// Create the directional lights
		DirectionalLight dr = new DirectionalLight();
		dr.setDiffuse( new ColorRGBA( 0.8f, 0.8f, 0.8f, 1.0f ) );
		dr.setAmbient( new ColorRGBA( 0.2f, 0.2f, 0.2f, 1.0f ) );
		dr.setDirection( MsgSceneUtils.getSceneLightDirection( g ) );
		dr.setEnabled( true );
		
		DirectionalLight pl = new DirectionalLight();
		pl.setDiffuse( new ColorRGBA( 0.45f, 0.40f, 0.40f, 1.0f ) );
		pl.setAmbient( new ColorRGBA( 0.20f, 0.20f, 0.20f, 1.0f ) );
		pl.setDirection( MsgSceneUtils.getAlternateLightDirection( g ) );
		pl.setEnabled( true );
		
		// When this is called before the renderer exists, the lights are created but not attached.
		if( renderer != null ) {
	        // Attach the directional lights to the root's render state
	 		LightState ls = renderer.createLightState();
			ls.attach(dr);
			ls.attach(pl);
	 		ls.setEnabled(true);
	 		if( sceneRoot != null )  {
	 			sceneRoot.setRenderState( ls );
	 		}
		}
	}      


    
    
	/****************************************************************************
	 * 
	 *   ComponentListener Implementation - resizing the component resizes
	 *   the canvas. 
	 * 
	 ****************************************************************************/
	
	public void componentHidden(ComponentEvent e) 
	{
	}

	public void componentMoved(ComponentEvent e) 
	{
	}

	public void componentResized(ComponentEvent e) 
	{
		resizeCanvas(e.getComponent().getWidth(), e.getComponent().getHeight());
	}
	
	public void componentShown(ComponentEvent e) 
	{
	}

	
	
    /**
     * This method is used when canvas is resized in order that all associated resources
     * are synchronized with the canvas settings.  This method updates the camera
     * frustums to the new aspect ratio and reinitializes the renderer.
     * 
     * @param w
     *        the new width
     * 
     * @param h
     *        the new height
     * 
     */
	public void resizeCanvas(int w, int h) {
		
		// Sizes are clamped to at least 1, which keeps the aspect ratio below finite and the
		// renderer size valid when the component is collapsed to zero.
		int clampedWidth = w <= 0 ? 1 : w;
		int clampedHeight = h <= 0 ? 1 : h;
		
		// Give DisplaySystem the correct width and height.
		DisplaySystem display = DisplaySystem.getDisplaySystem();
		display.setWidth(clampedWidth);
		display.setHeight(clampedHeight);
		
        final Callable<?> reinit = new Callable<Object>() {

            public Object call() {
            	// For example, 800x600 gives an aspect of 1.333. Every camera's frustum is updated
            	// so that switching views later does not show a stretched image.
            	float aspect = ((float)clampedWidth) / clampedHeight;
            	if( panel != null ) {
            		VmDocumentView view = panel.getActiveDocument();
            		if( view != null ) {
            			MsgCanvasInfo canvasInfo = view.getCanvasInfo();
            			if( canvasInfo != null ) {
            				Collection<MsgCamera> cams = canvasInfo.getCameras();
            				if( cams  != null ) {
            					for( MsgCamera c : cams ) {
            						c.updateFrustum(aspect);
            						
            						// only update the grid of the active camera
            						if( c == canvasInfo.getActiveCamera() ) {
										c.updateGrid();
									}
            					}
            				}
            			}
            		}
            	}
            	
            	
             	if( renderer != null ) 
             	{ 
             		// width and height are updated together with reinit, so that doSetup-style
             		// label placement and later users see the new size.
             		height = clampedHeight;
             		width = clampedWidth;
             		
                     renderer.reinit( clampedWidth,  clampedHeight);
            	}
                 
                if (label != null) {
                    // The label stays pinned 10 pixels from the left and 4 pixels from the top.
                    // The centre is offset by half its 256x32 size, for example y = 600 - 16 - 4 =
                    // 580 at height 600.
                    label.setLocalTranslation( new Vector3f( LABEL_TEXT_ELEMENT_WIDTH/2 + 10, 
                			clampedHeight - LABEL_TEXT_ELEMENT_HEIGHT/2 - 4, 0 ) );
                }
                
                return null;
            }

        };

        // Resizing runs on the render queue, because reinit and frustum changes must happen on the
        // rendering thread.
        GameTaskQueueManager.getManager().render(reinit);
       		 
	}   
	
	private void make3DManipulator() {
		Msg3Dmanipulator translationManip = new Msg3Dmanipulator(0, true);
		Node manipNode = new Node("Manip_Tree");
        manipNode.attachChild(translationManip);
        sceneRoot.attachChild(manipNode);
        MsgSceneUtils.setVisibility(translationManip, false);
        translationManip.updateRenderState();
        panel.setManipulator(translationManip);
	}
	
	/**
	 * @return The scene elements node
	 */
	public Node getSceneElements() {
		return sceneElements;
	}
	
}
