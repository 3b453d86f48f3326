package com.tallezo.visualmodeling.components;

import com.jme.input.KeyInput;
import com.jme.input.MouseInput;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.system.DisplaySystem;
import com.jme.system.jogl.JOGLSystemProvider;
import com.jme.system.lwjgl.LWJGLSystemProvider;
import com.jme.system.canvas.CanvasConstructor;
import com.jme.system.canvas.JMECanvas;
import com.jme.util.GameTaskQueueManager;
import com.jmex.awt.jogl.JOGLAWTCanvasConstructor;
import com.jmex.awt.lwjgl.LWJGLAWTCanvasConstructor;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiDefaultKeyListener;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgCanvasToolbar;
import com.tallezo.visualmodeling.msg.components.MsgGrid;
import com.tallezo.visualmodeling.msg.components.MsgHUD;
import com.tallezo.visualmodeling.msg.controller.MsgNoopCommand;
import com.tallezo.visualmodeling.msg.controller.edit.MsgDelete;
import com.tallezo.visualmodeling.msg.controller.player.AnimationUpdateListener;
import com.tallezo.visualmodeling.msg.controller.player.MsgAnimationController;
import com.tallezo.visualmodeling.msg.graphics.Msg3Dmanipulator;
import com.tallezo.visualmodeling.msg.graphics.MsgGraphicsUtil;
import com.tallezo.visualmodeling.msg.graphics.MsgRigidFrame;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.msg.view.MsgConstructDocView;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmDocumentView.ViewMode3D;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

public class MsgCanvasPanel extends JPanel implements WmiModelListener, ActionListener, AnimationUpdateListener, VmDocumentView.ViewModeListener {
	
	private static final long serialVersionUID = -1745523601475983856L;
	
	// The string used to set the renderer to use for the 3D view canvas.
	private static final String RENDERER_PROPERTY = "msim.Renderer3D"; //$NON-NLS-1$
	
	/**
	 * All of the different possible Renderers for 3D display
	 *
	 */
	public static enum Display {
		/**
		 * Each renderer pairs the name passed to DisplaySystem.getDisplaySystem with the canvas
		 * constructor class registered under "AWT" in createDefaultCanvas, so both must belong to
		 * the same renderer.
		 */
		Jogl("JOGL", JOGLAWTCanvasConstructor.class), Lwjgl("LWJGL", LWJGLAWTCanvasConstructor.class); //$NON-NLS-1$ //$NON-NLS-2$

		private final String val;
		private final Class<? extends CanvasConstructor> ctor;

		private Display(String val, Class<? extends CanvasConstructor> ctor) {
			this.val = val;
			this.ctor = ctor;
		}

		/**
		 * Get the class's constructor instance for the particular Renderer
		 *
		 * @return The class's constructor instance
		 */
		Class<? extends CanvasConstructor> constructor() {
			return ctor;
		}

		/**
		 * Get the name of the Renderer
		 *
		 * @return The name
		 */
		String value() {
			return val;
		}
	};
	
	static {
		/*
		 * Prevent heavyweight menus from being displayed. This prevents a number
		 * of hanging issues.
		 */
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		
		/*
		 * Provide the awt key input so that some characters are not registered
		 * as being shifted unshifted
		 */
		KeyInput.setProvider("com.jmex.awt.input.AWTKeyInput"); //$NON-NLS-1$
		MouseInput.setProvider("com.jmex.awt.input.AWTMouseInput"); //$NON-NLS-1$
		Logger.getLogger("").setLevel(Level.SEVERE); //$NON-NLS-1$
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		// The no-op command registers itself when constructed, so it is created only if no command
		// is already registered under that name, once per class load.
		if( WmiCommand.getCommandInstance("MsgNoopCommand") == null ) { //$NON-NLS-1$
			new MsgNoopCommand();
		}
		
		// The renderer is fixed once per class load. Only a case-insensitive match of "LWJGL"
		// selects LWJGL, and any other value or an absent property falls back to JOGL.
		String renderer = System.getProperty(RENDERER_PROPERTY);
		if (renderer != null && Display.Lwjgl.value().equalsIgnoreCase(renderer)) {
			// DISPLAY is declared further down, so Java allows a plain assignment here but not a
			// plain read. That is why line 136 reads it as MsgCanvasPanel.DISPLAY.
			DISPLAY = Display.Lwjgl;
		} else {
			DISPLAY = Display.Jogl;
		}
		// This sets the display system up before any panel exists. The served jME finds providers by
		// name through sun.misc.Service, which Java 9 removed, so the provider is set directly.
		if (MsgCanvasPanel.DISPLAY == Display.Lwjgl) {
			DisplaySystem.setSystemProvider(new LWJGLSystemProvider());
		} else {
			DisplaySystem.setSystemProvider(new JOGLSystemProvider());
		}
	}
	
	/**
	 * The repaint timer delay is derived from these rates as round(1000 / fps). At 40 fps that is
	 * 25 ms, and at 10 fps it is 100 ms.
	 */
	private static final int PLAYBACK_FRAME_RATE = 40; // Frames per second
	private static final int DEFAULT_FRAME_RATE = 10;
	
	private static WmiResourcePackage _resources;
	
	private static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components"; //$NON-NLS-1$
	
	private static final String CONSTRUCT_LABEL = "CONSTRUCT_MODE_LABEL"; //$NON-NLS-1$
	private static final String PLAYBACK_LABEL = "PLAYBACK_MODE_LABEL"; //$NON-NLS-1$
	
	private VmDocumentView docView;						// Current view
	private Canvas canvas;								// The JME canvas that allows the display of 3D info.
	
	private Node sceneRoot;								// Root node for the entire scene
	private Node msimRoot;								// Root node for the simulation
	private MsgCanvasImplementor builder;				// Does the work of intializing the canvas.
	private MsgHUD hud = null;
	private MsgCanvasToolbar common;					// Toolbar with buttons common to construct and playback
	private MsgCanvasToolbar commonFull;				// Toolbar with buttons common to construct and playback (full width version)
	private MsgCanvasToolbar commonTruncated;			// Toolbar with buttons common to construct and playback (truncated width version)
	private MsgCanvasToolbar playback;					// Toolbar for playback buttons
	private MsgCanvasToolbar playbackFull;
	private MsgCanvasToolbar playbackTruncated;
	private MsgCanvasToolbar construct;					// Toolbar for construct buttons
	private MsgCanvasToolbar constructFull;
	
	
	// The mouse listener for getting mouse events from the canvas.
	private MsgCanvasMouseListener mouseListener;
	
	private Timer repaintTimer;
	private WmiCommand delete;							// Invokes on deleting an item from canvas.
	private Msg3Dmanipulator manipulator;
	private final JPanel toolbarPanel = new JPanel();	// Contains the various possible toolbars

	/**
	 * This is assigned only in the static block above. It is never null after class
	 * initialization.
	 */
	private static Display DISPLAY;						// The Renderer for 3D display
	
	private boolean toolbarsInited = false;
	
	/**
	 * This accumulates stick lengths over one tree walk. The infinite starting values let the
	 * first MsgRigidFrame seen become both the longest and the shortest. stickInModel tells
	 * whether any were found, so the infinities are never used as real lengths.
	 */
	private static class StickData {
		public float longStick;
		public float shortStick;
		public boolean stickInModel;
		
		public StickData() {
			longStick = Float.NEGATIVE_INFINITY;
			shortStick = Float.POSITIVE_INFINITY;
			stickInModel = false;
		}
	}
	
	/**
	 * Returns a string for the key in the Components resource package thats
	 * language pack has been set
	 */
	public static String getResourceForString(String key) {
		// The resource package is loaded lazily on the first lookup and then reused for every key.
		if (_resources == null) {
			_resources = WmiResourcePackage.getResourcePackage(RESOURCES);
		}
		return _resources.getStringForKey(key);
	}
	
	public static DisplaySystem getDisplaySystem() {
		return DisplaySystem.getDisplaySystem();
	}
	
	/**
	 * Creates our default canvas which can be used on the rendering thread
	 */
	public static Canvas createDefaultCanvas() {
		Canvas ret = null;
		
		// The "AWT" constructor is registered on every call. Each canvas therefore uses the
		// constructor of the renderer chosen at class load.
		final DisplaySystem display = DisplaySystem.getDisplaySystem();
		display.registerCanvasConstructor("AWT", DISPLAY.constructor()); 			 //$NON-NLS-1$
		// 640x480 is only the initial canvas size. The BorderLayout center resizes it afterwards.
		final Canvas c = (Canvas) display.createCanvas(640, 480, "AWT", new HashMap()); //$NON-NLS-1$
		
		// A 1x1 minimum lets the surrounding layout shrink the canvas almost to nothing instead of
		// holding it at its creation size.
		c.setMinimumSize(new Dimension(1, 1));
		
		return c;
	}
	
	public MsgCanvasPanel() {
		super();
		this.setLayout(new BorderLayout());
		
		// init adds Swing children, so it must run on the event dispatch thread. When constructed
		// elsewhere, it is deferred there, and the fields it sets stay null until it runs.
		if (EventQueue.isDispatchThread()) {
			init();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					init();
				}
			});
			
		}
		
		// The timer starts at the default rate, 100 ms between repaints, and is retuned by
		// setRefreshRate when playback starts or stops.
		repaintTimer = new Timer((int) Math.round(1000.0 / DEFAULT_FRAME_RATE), this);
		repaintTimer.setRepeats(true);
		repaintTimer.start();
	}
	
	public void animationStarted() {
		if (this.docView != null) {
			ViewMode3D viewMode = this.docView.getViewMode();
			this.setRefreshRate(viewMode == ViewMode3D.PLAYBACK ? PLAYBACK_FRAME_RATE : DEFAULT_FRAME_RATE);
		}
	}
	
	public void viewModeChanged(VmDocumentView view, ViewMode3D viewMode) {
		if (view == this.docView) {
			// The model has just been loaded, so initialize
			// the panel with model info.
			syncToCanvas(getCanvasInfo());
		}
	}
	
	public void animationUpdate(float time) {
		// interface implementation
	}
	
	public void animationStopped() {
		if (this.docView != null) {
			this.setRefreshRate(DEFAULT_FRAME_RATE);
		}
	}
	
	/**
	 * Sets the number of frames per second with which the scene is rendered.
	 * 
	 * @param fps frames per second.
	 */
	private void setRefreshRate(int fps) {
		// fps must be positive. At 0 the division gives infinity and the rounded delay is not a
		// usable interval.
		this.repaintTimer.setDelay((int) Math.round(1000.0 / fps));
	}
	
	public void setManipulator(Msg3Dmanipulator manipulator) {
		this.manipulator = manipulator;
		if (this.docView != null && this.manipulator != null) {
			this.docView.addSelectionChangeListener(this.manipulator);
		}
	}
	
	public Msg3Dmanipulator getManipulator() {
		return this.manipulator;
	}
	
	public void actionPerformed(ActionEvent e) {
		// Repaints are skipped while the panel is hidden or before init has created the canvas.
		if (this.isVisible() && this.canvas != null) {
			this.canvas.repaint();
		}
	}
	
	public void computeBallRadius() throws WmiNoReadAccessException {
		// Nothing is computed until a simulation root and a document model exist. The radius in
		// canvasInfo is then left unchanged.
		if (msimRoot == null || msimRoot.getChildren() == null || docView == null || docView.getModel() == null) {
			return;
		}
		
		WmiModel rootModel = docView.getModel();
		if (rootModel.getDocument() == null || !(rootModel.getDocument() instanceof VmDocumentModel)) {
			return;
		}
		
		MsgCanvasInfo canvasInfo = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo();
		
		float baseRadius = canvasInfo.getBallRadius();
		// The world state is refreshed first so that the frame heights read in compareFrameLengths
		// reflect the current tree.
		msimRoot.updateGeometricState(0, true);
		StickData sdata = new StickData();
		compareFrameLengths(msimRoot, sdata);
			
		// New base radius should be 10th of the longest stick length
		if (sdata.stickInModel) {
			// The new base radius is one tenth of the longest stick; for example, a longest frame
			// of 5.0 gives 0.5. With no frames at all, the radius already stored in canvasInfo is
			// kept and pushed back out unchanged.
			baseRadius = sdata.longStick / 10;
		}
		MsgGraphicsUtil.setBallRadii(msimRoot, baseRadius);
		canvasInfo.setBallRadius(baseRadius);
		
		VmDockPanel dock = VisualModelerFrameWindow.getDockPanel();
		if (dock != null && dock.getVizSettingsInspector() != null){
			// The visualization settings inspector is updated only when the dock and its inspector
			// exist, so the panel also works without them.
			dock.getVizSettingsInspector().setBaseRadius(baseRadius);	
		}
		

	}
	
	/**
	 * Recursive function for finding the shortest and longest frame lengths in the model.
	 */
	protected void compareFrameLengths(Node s, StickData sData) {
		// This visits the node itself and then recurses only into child Nodes. Leaf spatials are
		// not visited, so frames must be Nodes to be counted.
		compareFrameLengthsSpatial(s, sData);
		
		if (s.getChildren() != null) {
			for (int i = 0; i < s.getChildren().size(); i++) {
				if (s.getChild(i) instanceof Node) {
					compareFrameLengths((Node) s.getChild(i), sData);
				}
			}
		}
		
	}
	
	/**
	 * Helper function for compareFrameLengths
	 */
	protected void compareFrameLengthsSpatial(Spatial s, StickData sData) {
		float currentLength;
		
		if (s instanceof MsgRigidFrame) {
			sData.stickInModel = true;
			currentLength = ((MsgRigidFrame) s).getHeight();
			if (currentLength > sData.longStick) {
				sData.longStick = currentLength;
			}
			if (currentLength < sData.shortStick) {
				sData.shortStick = currentLength;
			}
		}
	}
	
	/**
	 * This function initializes the view mode and sets the toolbars.
	 * 
	 * @param mode Current view mode of the document.
	 */
	private void setViewMode(ViewMode3D mode) {
		
		MsgCanvasInfo docInfo = (this.docView == null ? null : this.docView.getCanvasInfo());
		if (docInfo != null) {
			// Any connection in progress is cancelled before the mode changes, so it does not
			// carry over into the other mode.
			docInfo.cancelConnection();
		}
		
		removeHUD();
		
		if(builder != null) {
			String key = (mode == ViewMode3D.CONSTRUCT ? CONSTRUCT_LABEL : PLAYBACK_LABEL);
			builder.updateModeLabelString(MsgCanvasPanel.getResourceForString(key));
		}
		
		if (this.docView != null) {
			this.docView.setViewMode(mode);
			
			MsgCanvasInfo canvasInfo = this.docView.getCanvasInfo(mode);
			if (mode == ViewMode3D.PLAYBACK) {
				// In PLAYBACK mode, the simulation must be set
				// to the current playback time.
				MsgAnimationController animationController = (canvasInfo == null ? null : canvasInfo.getAnimationController());
				if (animationController != null) {
					// Setting the time index to its current value reapplies the simulation state
					// for that time after the switch to playback.
					animationController.setTimeIndex(animationController.getTimeIndex());
				}
			}
			
			MsgCanvasImplementor builder = this.getBuilder();
			// The axes and grid flags come from the canvas info of the target mode, since each
			// mode keeps its own settings.
			builder.setAxesVisibility(canvasInfo.getAxesVisibility());
			builder.setGridVisibility(canvasInfo.getGridVisibilty());
			// Set the transformation information for this scene.
			WmiSelection selection = this.docView.getSelection();
			if (this.manipulator != null) {
				this.manipulator.notifySelectionChange(selection);
			}
			
			this.docView.repaint();
		}
		
		boolean isPlayback = mode == ViewMode3D.PLAYBACK;
		if (this.construct != null) {
			this.construct.setVisible(!isPlayback);
			this.construct.updateButtonTools(this.docView);
		}
		if (this.playback != null) {
			this.playback.setVisible(isPlayback);
			this.playback.updateButtonTools(this.docView);
		}
		if (this.common != null) {
			// The toolbar container is re-laid out only once the toolbars exist. They are built
			// later on the dispatch thread by initToolbar.
			this.layoutToolbarPanel(this.common.getParent(), mode);
		}
	}
	
	public void setMouseMode(MsgCanvasMouseListener.MouseAction mouseAction) {
		if (mouseListener != null) {
			mouseListener.setMouseAction(mouseAction);
		}
	}
	
	/**
	 * Loads the particular button panels into the toolbarPanel
	 * @param container
	 * @param mode
	 */
	
	public void layoutToolbarPanel(Container container, ViewMode3D mode) {
		// The container always ends up with exactly two children: common first, then the mode
		// toolbar. ToolbarLayout relies on that order and count.
		container.removeAll();
		container.add(this.common);
		container.add(mode == ViewMode3D.PLAYBACK ? this.playback : this.construct);
		container.invalidate();
		container.validate();
	}
	
	/**
	 * This method returns the simulation model that is displayed in the 3D
	 * scene.
	 * 
	 * @return The simulation root or null if the simulation is not displayed in
	 *         the scene.
	 */
	public Node getSimulationRoot() {
		Node simRoot = null;
		if (this.docView != null) {
			simRoot = this.docView.getCanvasInfo().getSimRoot();
		}
		
		return simRoot;
	}
	
	public void syncToCanvas(MsgCanvasInfo canvasInfo) {
		
		Node simRoot = canvasInfo.getSimRoot();
		
		// If we are in construct mode, the sim root may be null - if the
		// model isn't built yet. Let's take care of that if it is.
		if (simRoot == null && this.docView.getViewMode() == ViewMode3D.CONSTRUCT) {
			VmDocumentModel model = (VmDocumentModel) this.docView.getModel();
			WmiModelLock.writeLock(model, true);
			try {
				Node root = new MsgConstructDocView(model, null).getRootPAView().getNode();
				canvasInfo.setSimRoot(root);
				simRoot = root;
				// Building the scene updates the model, which would mark it dirty. The saved state
				// is restored when the document had no unsaved changes before.
				boolean changed = model.documentHasChangedSinceSave();
				model.update(null);
				if (!changed) {
					model.documentSaved();
				}
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoUpdateAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.writeUnlock(model);
			}
		}
		
		// The animation controller may try to query the model, so it is
		// important that we don't bang your head in with a write lock here,
		// or else we might cause a deadlock situation.
		if (this.docView.getViewMode() == ViewMode3D.CONSTRUCT) {
			// In construct mode, the simulation is showing the state at the
			// current position in the animation controller
			MsgAnimationController animationController = this.docView.getCanvasInfo().getAnimationController();
			// Setting the time index to its current value redraws the construct scene at the
			// animation's present position. This happens outside the write lock above.
			animationController.setTimeIndex(animationController.getTimeIndex());
		}
		
		int framesPerSecond = DEFAULT_FRAME_RATE;
		// The playback rate is used only when the info is not a construct one and its animation is
		// playing. Otherwise the default rate applies.
		if (this.docView != null && !canvasInfo.isConstruct() && canvasInfo.getAnimationController().isPlaying()) {
			framesPerSecond = PLAYBACK_FRAME_RATE;
		}
		this.setRefreshRate(framesPerSecond);
		
		if (msimRoot != null) {
			// The previous simulation root is detached first, so the scene never holds two
			// simulation roots.
			msimRoot.removeFromParent();
		}
		msimRoot = simRoot;
		
		if (simRoot != null) {
			// The simulation is inserted at child index 0 of the scene root, ahead of the other
			// scene children. Its bounds, render state and geometric state are then refreshed so
			// it draws correctly on the first frame.
			sceneRoot.attachChildAt(simRoot, 0);
			simRoot.updateWorldBound();
			simRoot.updateModelBound();
			simRoot.updateRenderState();
			simRoot.updateGeometricState(0f, true);

		}
		this.updateGravity(canvasInfo);
		this.setupCamera(canvasInfo);
		this.setViewMode(this.docView.getViewMode());
		
		MsgSceneUtils.updateVisibility(msimRoot, canvasInfo);
		
		this.canvas.repaint();
		this.updateToolbars();
	}
	
	/**
	 * Pass the gravity vector of the assembly to the MsgGrid objects among
	 * the scene elements.
	 */
	private void updateGravity(MsgCanvasInfo canvasInfo) {
		// Only MsgGrid children of the "sceneElements" node receive gravity. If that node is
		// absent or empty, nothing happens.
		Node es = (Node) sceneRoot.getChild("sceneElements"); 	//$NON-NLS-1$
		if (es != null) {
			List<?> elements = es.getChildren();
			if (elements == null || elements.size() < 1) {
				return;
			}
			for (Spatial child : (List<Spatial>) elements) {
				if (child instanceof MsgGrid) {
					((MsgGrid) child).setGravity(canvasInfo.getGravityVector());
				}

			}
		}
	}
	
	private void setupCamera(MsgCanvasInfo canvasInfo) {
		// Camera work runs on the render queue rather than the calling thread. It reads the
		// current document's canvas info when it executes, not the argument passed in.
		Callable<?> reinitCameras = new Callable<Object>() {
			
			public Object call() {
				
				MsgCanvasInfo canvasInfo = docView != null ? docView.getCanvasInfo() : null;
				if (canvasInfo != null) {
					for (MsgCamera c : canvasInfo.getCameras()) {
						c.initialize();
						// Every camera is re-initialized, but only the active one is activated.
						if (c == canvasInfo.getActiveCamera()) {
							c.activate();
						}
					}
				}
				builder.syncCameras();
				return null;
			}
		};
		
		GameTaskQueueManager.getManager().render(reinitCameras);
	}
	
	public MsgCanvasImplementor getBuilder() {
		return builder;
	}
	
	public void setCamera(MsgCamera.CameraType camera) {
		this.docView.getCanvasInfo().setActiveCamera(camera);
		
		Callable<?> activateCamera = new Callable<Object>() {
			public Object call() {
				builder.syncCameras();
				return null;
			}
		};
		
		// The camera switch takes effect on the render thread, and the repaint request after it
		// lets the next frame show it.
		GameTaskQueueManager.getManager().render(activateCamera);
		this.updateCanvas();
	}
	
	/**
	 * Requests a repaint of the canvas, if there is one.
	 */
	public void updateCanvas() {
		if (this.canvas != null) {
			this.canvas.repaint();
		}
	}
	
	/**
	 * This method returns the current document being rendered by the canvas.
	 * @return The current document being rendered by the canvas.
	 */
	public VmDocumentView getActiveDocument() {
		return docView;
	}
	
	
	public void setActiveDocument(VmDocumentView view) {
		// All listeners on the old document are removed before the switch, so that document no
		// longer drives this panel.
		if (this.docView != null) {
			((VmDocumentModel) this.docView.getModel()).removeModelListener(this);
			this.docView.removeViewModeListener(this);

			this.docView.getCanvasInfo().cancelConnection();
			
			this.docView.getCanvasInfo(ViewMode3D.PLAYBACK).getAnimationController().removeAnimationUpateListener(this);
			if (this.manipulator != null) {
				this.docView.removeSelectionChangeListener(this.manipulator);
			}
		}
		
		// The old simulation root is detached here. syncToCanvas attaches the new one later.
		if (msimRoot != null) {
			msimRoot.removeFromParent();
		}
		
		this.docView = view;
		
		if (this.docView != null) {
			((VmDocumentModel) this.docView.getModel()).addModelListener(this);
			if (this.manipulator != null) {
				this.docView.addSelectionChangeListener(this.manipulator);
			}
			this.docView.addViewModeListener(this);
		
			this.docView.getCanvasInfo(ViewMode3D.PLAYBACK).getAnimationController().addAnimationUpdateListener(this);
		}
		// Synchronizing is deferred to the dispatch thread and reads docView when it runs. If the
		// document changes again before then, only the latest one is synchronized.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				if (docView != null) {
					MsgCanvasInfo canvasInfo = docView.getCanvasInfo();
					syncToCanvas(canvasInfo);
				}
			}
			
		});
		
	}
	
	private void updateToolbars() {
		MsgCanvasToolbar[] toolbars = new MsgCanvasToolbar[] {
				this.common,
				this.commonFull,
				this.playback,
				this.playbackFull,
				this.construct,
				this.constructFull
		};
		for (MsgCanvasToolbar toolbar : toolbars) {
			toolbar.setActiveDocument(this.docView);
		}
	}
	
	
	/**
	 * This is the initalization routine for this component. It runs on the
	 * event dispatch thread.
	 */
	private void init() {
		this.sceneRoot = new Node("rootNode"); //$NON-NLS-1$

		// The toolbar panel is added before the canvas. initToolbar fills it asynchronously.
		this.add(this.toolbarPanel, BorderLayout.SOUTH);
		this.initToolbar();
		this.initCanvas();
	}
	
	/*
	 * Makes sure that the toolbars are only initialized once.
	 */
	public void initToolbar() {
		
		// The flag is tested and set under the lock, so concurrent callers build the toolbars at
		// most once.
		synchronized (this) {
			if (this.toolbarsInited) {
				return;
			}
			this.toolbarsInited = true;
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				commonFull = new MsgCanvasToolbar.CommonToolbar(false);
				commonTruncated = new MsgCanvasToolbar.CommonToolbar(true);

				playbackFull = new MsgCanvasToolbar.PlaybackToolbar(false);
				playbackTruncated = new MsgCanvasToolbar.PlaybackToolbar(true);

				constructFull = new MsgCanvasToolbar.ConstructToolbar(false);

				// Full-width toolbars are used until ToolbarLayout finds too little width and
				// switches to the truncated ones.
				MsgCanvasPanel.this.common = MsgCanvasPanel.this.commonFull;
				MsgCanvasPanel.this.playback = MsgCanvasPanel.this.playbackFull;
				MsgCanvasPanel.this.construct = MsgCanvasPanel.this.constructFull;

				toolbarPanel.setLayout(new ToolbarLayout());				
				
				ViewMode3D viewMode = ViewMode3D.CONSTRUCT;
				// The construct label is set first, because the view mode is CONSTRUCT unless a
				// document is already active.
				MsgCanvasPanel.this.builder.updateModeLabelString(MsgCanvasPanel.getResourceForString(MsgCanvasPanel.CONSTRUCT_LABEL));
				if (MsgCanvasPanel.this.docView != null) {
					viewMode = MsgCanvasPanel.this.docView.getViewMode();
				}

				MsgCanvasPanel.this.playback.setVisible(viewMode == ViewMode3D.PLAYBACK);
				MsgCanvasPanel.this.construct.setVisible(viewMode == ViewMode3D.CONSTRUCT);

				MsgCanvasPanel.this.layoutToolbarPanel(toolbarPanel, viewMode);
			}
		});
		
	}

	private void initCanvas() {

		if (canvas == null) {
			canvas = createDefaultCanvas();
			mouseListener = new MsgCanvasMouseListener();
			canvas.addMouseListener(mouseListener);
			canvas.addMouseMotionListener(mouseListener);
			canvas.addMouseWheelListener(mouseListener);
			try {
				// An existing drop target is reused. One is created only when the canvas has none.
				if (canvas.getDropTarget() == null) {
					DropTarget dt = new DropTarget();
					canvas.setDropTarget(dt);
				}
				canvas.getDropTarget().addDropTargetListener(mouseListener);
			} catch (TooManyListenersException e) {
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, "Expected that no DropTargetListener attached, but found one."); //$NON-NLS-1$
			}

			canvas.addKeyListener(new MsgKeyListener());
			JMECanvas c = (JMECanvas) canvas;

			// The implementor draws sceneRoot, so init must create sceneRoot before initCanvas.
			builder = new MsgCanvasImplementor(this, sceneRoot);
			c.setImplementor(builder);
			canvas.addComponentListener(builder);
			c.setUpdateInput(true);
			add(canvas, BorderLayout.CENTER);

			// The render queue runs every pending task on each pass, so camera tasks queued by
			// setupCamera and setCamera do not wait for later frames.
			GameTaskQueueManager.getManager().getQueue("render").setExecuteAll(true); //$NON-NLS-1$
		}
	}
	
	public Node getSceneRoot() {
		return this.sceneRoot;
	}
	
	public MsgCanvasInfo getCanvasInfo() {
		return this.docView != null ? this.docView.getCanvasInfo() : null;
	}
	
	public MsgHUD getHUD() {
		// The HUD is created lazily. removeHUD deletes it and clears the field, so the next call
		// builds a fresh one.
		if (this.hud == null) {
			this.hud = new MsgHUD();
		}
		return this.hud;
	}

	
	public void removeHUD() {
		if (this.hud != null) {
			this.hud.deleteHUD();
			this.hud = null;
		}
	}
	
	
	public void createEditNotify(WmiUndoableEdit anEdit) {
	}
	
	
	public void createNotify(WmiModel aModel) throws WmiNoReadAccessException {
	}
	
	
	public void destroyNotify(WmiModel aModel) {
	}
	
	
	public void endEditNotify(WmiUndoableEdit anEdit) {
	}
	
	
	public void positionUpdateNotify(WmiModel aModel, int aPosition, boolean isDeep) throws WmiNoReadAccessException {
	}
	
	
	public void redoNotify(WmiUndoableEdit anEdit) {
	}
	
	
	public void releaseEditNotify(WmiUndoableEdit anEdit) {
	}
	
	
	public void removeNotify(WmiModel aModel) {
	}
	
	
	public void undoNotify(WmiUndoableEdit anEdit) {
	}
	
	
	public void updateBeginNotify(WmiModel aModel) {
	}
	
	
	public void updateCompleteNotify(WmiModel aModel) {
	}
	
	
	/* (non-Javadoc)
	 * This method responds to an update event. When the main model is updated, the gravity
	 * and the cameras are refreshed.
	 * @see com.tallezo.mathdoc.model.WmiModelListener#updateNotify(com.tallezo.mathdoc.model.WmiModel)
	 */
	public void updateNotify(WmiModel aModel) throws WmiNoReadAccessException {

		// Only updates to the document's "Main" submodel refresh gravity and cameras. All other
		// models are ignored.
		if (this.docView == null || aModel != ((VmDocumentModel) this.docView.getModel()).getSubmodel("Main")) { //$NON-NLS-1$
			// The update did not occur for the main model.
			return;
		}

		MsgCanvasInfo canvasInfo = this.docView.getCanvasInfo();

		this.updateGravity(canvasInfo);
		this.setupCamera(canvasInfo);
	}
	
	public void cancelConnection() {
		MsgCanvasInfo canvasInfo = this.getCanvasInfo();
		// The toolbars are refreshed only when a connection was actually in progress and got
		// cancelled.
		if (canvasInfo != null && canvasInfo.isConnecting()) {
			canvasInfo.cancelConnection();
			this.updateToolbars();
		}
	}
	
	public void ensureFocus() {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				if (canvas != null) {
					canvas.requestFocusInWindow();
				}
			}
			
		});
	}
	
	/**
	 * Paints the canvas right away instead of scheduling a repaint.
	 */
	public void updateCanvasImmediately() {
		if (this.canvas != null) {
			// This paints synchronously on the caller's thread with the canvas's current graphics,
			// instead of queuing a repaint.
			this.canvas.paint(this.canvas.getGraphics());
		}
	}
	
	
	private class ToolbarLayout implements LayoutManager {
		
		public ToolbarLayout() {
		}
		
		public void addLayoutComponent(String s, Component c) {
		}
		
		public void layoutContainer(Container parent) {
			if (MsgCanvasPanel.this.docView == null) {
				return;
			}
			
			Dimension size = parent.getSize();
			ViewMode3D viewMode = MsgCanvasPanel.this.docView.getViewMode();
			// Laying out also resets the refresh rate to match the current view mode.
			MsgCanvasPanel.this.setRefreshRate(viewMode == ViewMode3D.PLAYBACK ? PLAYBACK_FRAME_RATE : DEFAULT_FRAME_RATE);
			
			Dimension commonSizePreferred = MsgCanvasPanel.this.commonFull.getPreferredSize();
			Dimension playbackSizePreferred = MsgCanvasPanel.this.playbackFull.getPreferredSize();
			Dimension constructSizePreferred = MsgCanvasPanel.this.constructFull.getPreferredSize();

			int commonWidth = commonSizePreferred.width;
			int modeWidth = (viewMode == ViewMode3D.PLAYBACK ? playbackSizePreferred.width : constructSizePreferred.width);
			
			// Full toolbars are used only when the panel is at least as wide as both full
			// preferred widths combined; for example, common 300 plus playback 250 needs 550
			// pixels. The construct toolbar has no truncated form, so it stays full.
			if (size.width >= commonWidth + modeWidth) {
				MsgCanvasPanel.this.common = MsgCanvasPanel.this.commonFull;
				MsgCanvasPanel.this.playback = MsgCanvasPanel.this.playbackFull;
				MsgCanvasPanel.this.construct = MsgCanvasPanel.this.constructFull;
			} else {
				MsgCanvasPanel.this.common = MsgCanvasPanel.this.commonTruncated;
				MsgCanvasPanel.this.playback = MsgCanvasPanel.this.playbackTruncated;
				// Nothing has a truncated truncated
			}
			// This expects the two children placed by layoutToolbarPanel. Index 0 is replaced by
			// the current common toolbar and index 1 by the mode toolbar.
			parent.remove(0);					// remove the first element, regardless if it is the common or placeholder
			parent.add(MsgCanvasPanel.this.common, 0);  // put the common elements at first spot with no label
			parent.remove(1);					// get rid of second element, regardless of whether it is a playback, contruct, or placeholder
			if (viewMode == ViewMode3D.PLAYBACK) {
				parent.add(MsgCanvasPanel.this.playback, 1);  // we now have a playback element at the 2nd spot
				MsgCanvasPanel.this.playback.setVisible(true);
			} else {
				parent.add(MsgCanvasPanel.this.construct, 1); // we now have a construct element at the 2nd spot
				MsgCanvasPanel.this.construct.setVisible(true);
			}

			Component leftComp = parent.getComponent(0);
			Component rightComp = parent.getComponent(1);
			
			Insets parentInsets = parent.getInsets();
			
			Dimension leftSize = leftComp.getPreferredSize();
			int xLeft = parentInsets.left;
			int leftWidth = leftSize.width;
			int leftHeight = leftSize.height;
			// Center the left vertically
			int yLeft = (size.height - (parentInsets.top + parentInsets.bottom + leftHeight)) / 2;
			
			// The left toolbar is clipped to the panel width, so the right one never gets a
			// negative start.
			if (xLeft + leftWidth > size.width) {
				leftWidth = size.width;
			}
			leftComp.setBounds(xLeft, yLeft, leftWidth, leftHeight);
			
			Dimension rightSize = rightComp.getPreferredSize();
			int xRight = leftWidth + xLeft;
			// The right toolbar takes whatever width remains. This can be zero or negative when
			// the left one fills the panel.
			int rightWidth = size.width - xRight;
			int rightHeight = rightSize.height;
			// vertical align the right to the left and stretched horizontally to the edge of the parent
			int yRight = (size.height - (parentInsets.top + parentInsets.bottom + rightHeight)) / 2;
			
			rightComp.setBounds(xRight, yRight, rightWidth, rightHeight);
			
			// The repaint is requested only on the dispatch thread.
			if (EventQueue.isDispatchThread()) {
				MsgCanvasPanel.this.repaint();		
			}
		}
		
		public Dimension minimumLayoutSize(Container containerToLayout) {
			return MsgCanvasToolbar.calculateSizeRequirement(containerToLayout, MsgCanvasToolbar.MIN, 0);
		}
		
		public Dimension preferredLayoutSize(Container containerToLayout) {
			return MsgCanvasToolbar.calculateSizeRequirement(containerToLayout, MsgCanvasToolbar.PREF, 0);
		}
		
		public void removeLayoutComponent(Component c) {
		}
	}
	
	
	/**
	 * A KeyListener that merely funnels the key event through to the
	 * currently active document view.
	 */
	private final class MsgKeyListener implements KeyListener {
		
		private void dispatch(KeyEvent e) {
			VmDocumentView docView = getActiveDocument();
			if (docView != null) {
				if (docView.getFocusedView() == null) {
					// the document view should always have the focus
					// otherwise the entire VM UI will be in a bad way.
					docView.setFocusedView(docView);
				}

				Object source = e.getSource();
				// The event is retargeted to the focused view for dispatch, and its original
				// source is restored afterwards so other listeners see it unchanged.
				e.setSource(docView.getFocusedView());
				docView.dispatchEvent(e);
				e.setSource(source);

				// Focus is returned to the canvas so that later keys keep arriving here.
				canvas.requestFocusInWindow();
			}
		}
		
		public void keyTyped(KeyEvent e) {
			char c = e.getKeyChar();
			// Backspace and delete are not forwarded. They run the 3D delete command instead.
			if (c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_DELETE) {
				if (MsgCanvasPanel.this.delete == null) {
					// MsgDelete is created once so that a command exists before "Edit.3DDelete" is
					// invoked by name.
					MsgCanvasPanel.this.delete = new MsgDelete();
				}
				
				WmiCommand.invokeCommand("Edit.3DDelete"); //$NON-NLS-1$
			} else {
				this.dispatch(e);
			}
		}
		
		public void keyReleased(KeyEvent e) {
			this.dispatch(e);
		}
		
		public void keyPressed(KeyEvent e) {
			this.dispatch(e);
			// The default key handling runs only if the document view did not consume the press.
			if( !e.isConsumed() ) {
				WmiDefaultKeyListener.executeCommand(e);
			}
		}
	}

}
