package com.tallezo.visualmodeling.view;

import com.jme.util.GameTaskQueueManager;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.event.MapleSimSelectionEvent;
import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiController;
import com.tallezo.mathdoc.controller.WmiControllerBuilder;
import com.tallezo.mathdoc.controller.WmiDefaultViewFactory;
import com.tallezo.mathdoc.controller.WmiDocumentType;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.controller.WmiReflectingControllerBuilder;
import com.tallezo.mathdoc.controller.WmiSelectionManager;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingController;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingListener;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelAdapter;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.model.graphics2d.G2DBoundedModel;
import com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInteractiveDocumentView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiReflectingViewBuilder;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewBuilder;
import com.tallezo.mathdoc.view.graphics2d.G2DDefaultDrawingListener;
import com.tallezo.mathdoc.view.graphics2d.G2DLineView;
import com.tallezo.mathdoc.view.graphics2d.G2DPrimitiveView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory.PrimitiveType;
import com.tallezo.pen.controller.PenStrokeListener;
import com.tallezo.pen.view.PenDocumentStrokeListener;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmHelpPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.components.VmResourceUpdatedDialog;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorTag;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.controller.VmClipboardManager;
import com.tallezo.visualmodeling.controller.VmContextManager;
import com.tallezo.visualmodeling.controller.VmDrawingContext;
import com.tallezo.visualmodeling.controller.VmSelectionBuilder;
import com.tallezo.visualmodeling.controller.edit.VmDrawingContainerController;
import com.tallezo.visualmodeling.controller.help.VmHelpOnContext;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.Msg3Dmanipulator;
import com.tallezo.visualmodeling.msg.view.MsgConstructDocView;
import com.tallezo.worksheet.model.WmiWorksheetTag;
import com.tallezo.worksheet.view.WmiWorksheetView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * The document view for visual modeling documents.
 */
public class VmDocumentView extends WmiInteractiveDocumentView
{
    private static final long serialVersionUID = 270454762262386775L;

    // Package names for various view types
    private static final String VISUAL_MODELING_VIEW_PATH = "com.tallezo.visualmodeling.view."; //$NON-NLS-1$
    private static final String MATH_DOC_VIEW_PATH = "com.tallezo.mathdoc.view."; //$NON-NLS-1$

    /**
     * The document type for the Visual Modeling Document 
     */
    public static final WmiDocumentType DOCUMENT_TYPE = new VmDocumentType();
    
    /**
     * The default perspective for the document
     */
    public static final int DEFAULT_PERSPECTIVE = 0;

    /**
     * The default active model index
     */
    public static final int DEFAULT_MODEL_INDEX = 0;

    // _activeLayer indicates the layer shown: 0 is the diagram layer, 1 is the icon layer.
    // If _activeModelIndex is -1, the library submodel is active; otherwise it is the
    // index of the active child submodel of the document model.
    protected int _activeLayer = 0;
    private int _activeModelIndex = 0;

    private PenStrokeListener strokeListener = null;
    private G2DDrawingListener drawingListener = null;
    private VmDrawingContext drawingContext;
    
    /**
     * Flag set to true if model labels should be displayed
     */
    private boolean _displayLabels = VmProperties.getBooleanProperty("system", "showLabels", true); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Flag set to true if model parameters should be displayed
     */
    private boolean _displayParams = VmProperties.getBooleanProperty("system", "showParams", false); //$NON-NLS-1$ //$NON-NLS-2$

    private boolean _displayTextMacrosOnCanvas = false;

    private int _diagramZoom = 100;
    private int _iconZoom = 100;
    private String _diagramContext = null;
    private VmNavigationToolbar _navigationToolbar = null;
    
    
    /**
     * The view mode in 3D
     */
    public static enum ViewMode3D {
        // Construction mode
        CONSTRUCT,
        // Playback mode
        PLAYBACK
    }

    /**
     * A listener that should be notified when the mode changes
     */
    public static interface ViewModeListener {

        /**
         * Notify that a mode change has occurred
         * @param documentView the associated document view
         * @param newMode the 3D view mode
         */
        public void viewModeChanged(VmDocumentView documentView, ViewMode3D newMode);
    }

    /**
     * The collection of view mode change listeners
     */
    private final List<ViewModeListener> modeChangeListeners = new ArrayList<ViewModeListener>();

    /**
     * The current 3D view mode
     */
    private ViewMode3D _viewMode = ViewMode3D.CONSTRUCT;

    /**
     * A listener that synchronizes modifications to the Inspector following 
     * model changes
     */
    public static class InspectorSynchronizationListener extends WmiModelAdapter
    {
        boolean _resyncInspector = false;
        VmSubmodel _activeSubmodel = null;
        
        public void redoNotify(WmiUndoableEdit edit)
        {
            _resyncInspector = true;
        }

        public void undoNotify(WmiUndoableEdit edit)
        {
            _resyncInspector = true;
        }
        
        public void updateNotify(WmiModel model) throws WmiNoReadAccessException
        {
            // Once a resync is pending during an update, later notifications in the same update
            // are not examined.
            if (!_resyncInspector){
                // check submodel working with
                VmSubmodel submodel = null;
                WmiModelTag tag = model.getTag();
                if (tag == VmModelTag.VM_LAYERED_TAG){
                    if (model instanceof VmSubmodel){
                        submodel = (VmSubmodel)model;
                    }
                } else if (tag == VmModelTag.VM_DIAGRAM_TAG){
                    // The parent may be the library submodel rather than a child of the document,
                    // and it is compared to the active submodel the same way.
                    WmiCompositeModel parent = model.getParent();  // Could be the library
                    if (parent instanceof VmSubmodel){
                        submodel = (VmSubmodel)parent;
                    }
                }
                
                if (submodel != null){
                    // The active submodel is looked up once per update and cached until the next
                    // updateBeginNotify.
                    if (_activeSubmodel == null){
                        VmNavigationToolbar navToolbar = VisualModelerFrameWindow.getNavigationToolbar();
                        if (navToolbar != null){
                            _activeSubmodel = navToolbar.getActiveSubmodel();
                        }
                    }
                
                    // Changes to submodels other than the active one do not trigger an Inspector
                    // resync.
                    if (submodel == _activeSubmodel){
                        _resyncInspector = true;
                    }
                }
            }
        }
        
        /**
         * Each update starts with a clean state, so a resync from an earlier update does not carry
         * over.
         */
        public void updateBeginNotify(WmiModel model)
        {
            _resyncInspector = false;
            _activeSubmodel = null;
        }
        
        /**
         * Undo and redo always force a resync; other updates do so only when they touched the
         * active submodel.
         */
        public void updateCompleteNotify(WmiModel model)
        {
            if (_resyncInspector){
                VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
                if (dockPanel != null){
                    dockPanel.revalidateInspector();
                }
            }
        }
    }
    

    /**
     * Creates a default model.
     */
    public VmDocumentView()
    {
        this(new VmDocumentModel());
    }

    /**
     * Creates a default model.
     */
    public VmDocumentView(boolean showInspector)
    {
        this(new VmDocumentModel(), showInspector);
    }

    /**
     * Creates a view from a model
     */
    public VmDocumentView(VmDocumentModel model)
    {
        this(model, new VmVisualModelingFactory(), true);
    }
    
    /**
     * Creates a view from a model
     */
    public VmDocumentView(VmDocumentModel model, boolean showInspector)
    {
        this(model, new VmVisualModelingFactory(), showInspector);
    }
    
    public VmDocumentView(VmDocumentModel model, WmiViewFactory newFactory, boolean showInspector)
    {
        // The order below matters: the drawing context must exist before addControllers, because
        // the drawing controller is built from it.
        super(model, newFactory, null, showInspector);
        
        // Add a model listener to synchronize the Inspector following changes to the model
        model.addModelListener(new InspectorSynchronizationListener());
        
        // Create the drawing context and listeners
        this.drawingContext = this.createDrawingContext();
        this.strokeListener = new PenDocumentStrokeListener(this);
        this.drawingContext.addStrokeListener(this.strokeListener);
        this.drawingListener = new G2DDefaultDrawingListener(this);
        drawingContext.addDrawingListener(this.drawingListener);
        
        // Hook up controllers to mapping
        ((VmVisualModelingFactory)this.getViewFactory()).addControllers(this);

        WmiSelectionManager selectionManager = this.getSelectionManager();
        if (selectionManager != null) {
            // Replace selection builder
            selectionManager.setSelectionBuilder(new VmSelectionBuilder(this));
        }
        
        // Hook up context manager
        VmContextManager contextManager = this.createContextManager();
        this.setContextManager(contextManager);

        // by default, the active container will be the document view
        this.setActiveContainer(this);
    }
    
    /**
     * Add a view mode listener to the current view
     * 
     * @param listener the listener will be notified when mode changes
     */
    public void addViewModeListener(ViewModeListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified at most once per
        // mode change.
        if (listener != null && !this.modeChangeListeners.contains(listener)) {
            this.modeChangeListeners.add(listener);
        }
    }

    /**
     * Remove the view mode listener from the document view
     * @param listener the listener to remove
     */
    public void removeViewModeListener(ViewModeListener listener) {
        if (listener != null) {
            this.modeChangeListeners.remove(listener);
        }
    }

    public MsgCanvasInfo getCanvasInfo() {
        return this.getCanvasInfo(this._viewMode);
    }

    /**
     * Get the canvas information required for drawing the canvas
     * @return the canvas information required for 3D visualization
     */
    public MsgCanvasInfo getCanvasInfo(ViewMode3D viewMode)
    {
        // Any mode other than CONSTRUCT gives the playback information.
        if (viewMode == ViewMode3D.CONSTRUCT) {
            return ((VmDocumentModel)this.getModel()).getConstructInfo();
        }
        return ((VmDocumentModel)this.getModel()).getPlaybackInfo();
    }

    /**
     * 
     * @return the current mode of the document view
     */
    public ViewMode3D getViewMode(){
        return this._viewMode;
    }

    /**
     * Set the view mode of the current document view
     * @param newMode the mode of the 3D view
     */
    public void setViewMode(ViewMode3D newMode) {
        // A null mode or the same mode is ignored and no listener is notified.
        if (newMode != null && newMode != this._viewMode){
            this._viewMode = newMode;

            // Notify the listeners
            for(ViewModeListener listener : this.modeChangeListeners) {
                listener.viewModeChanged(this, newMode);
            }
        }
    }

    /**
     * Creates the context manager for this view
     * 
     * @return the newly created context manager
     */
    protected VmContextManager createContextManager()
    {
        return new VmContextManager();
    }

    protected VmDrawingContext createDrawingContext()
    {
        return new VmDrawingContext(this);
    }
    


    
    public void setActiveLayer(int layer) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Set the active layer and notify listeners of the layer change
        synchronized(getTreeLock()){
            // Switching layers acts like switching documents for the Inspector, so the Inspector
            // is reset only when the layer actually changes.
            if (_activeLayer != layer){
                // Effectively switching documents as far as the Inspector is concerned, force an update
                VmInspectorEditFieldView.resetActiveDocument();
            }
            // Listeners are notified and the view is rebuilt even when the layer is unchanged. All
            // of this happens under the tree lock.
            _activeLayer = layer;
            for (Iterator i = activeLayerChangeListeners.iterator(); i.hasNext();) {
                ActiveLayerChangeListener listener = (ActiveLayerChangeListener)i.next();
                listener.activeLayerChanged(this);
            }
            // The selection is cleared before invalidating, because views in the old layer will no
            // longer match a selection made in it.
            setSelection(null);
            rootView.invalidate(1);
            rootView.updateView();
            this.layoutView();

            // Ensure the skeleton has the correct marker, if this is the 
            // active document.
            updateMarkerPosition();
        }
    }

    private void updateMarkerPosition()
    {
        if (rootView instanceof VmRootView){
            WmiPositionedView activeView = ((VmRootView)rootView).getActiveView();
            
            if (activeView != null){
                // The marker is placed at offset 0 of the active view.
                int anchor = 0;
                activeView.setPositionMarker(anchor);
            }
        }
    }

    
    public void setActiveModel(int modelIndex) throws WmiNoReadAccessException
    {
        synchronized(getTreeLock()){
            // Only a real index change rebuilds the view. The model-change listeners and the
            // MapleSim notification below still fire on every call, even with the same index.
            if (modelIndex != _activeModelIndex){
                _activeModelIndex = modelIndex;

                for (Iterator i = activeLayerChangeListeners.iterator(); i.hasNext();) {
                    ActiveLayerChangeListener listener = (ActiveLayerChangeListener)i.next();
                    listener.activeLayerChanged(this);
                }
                setSelection(null);
                rootView.invalidate(1);
                rootView.updateView();
                this.layoutView();

                // Ensure the skeleton has the correct marker, if this is the 
                // active document.
                updateMarkerPosition();
            }
        }

        // This runs outside the tree lock, so listeners can take other locks without holding the
        // view's tree lock.
        for (Iterator i = activeModelChangeListeners.iterator(); i.hasNext();) {
            ActiveModelChangeListener listener = (ActiveModelChangeListener)i.next();
            listener.activeModelChanged(this);
        }

        // Notify MapleSim that the model has changed. Some custom notification classes may wish to respond to
        // changes in model state
        MapleSimPluginFactory.selectionNotification(new MapleSimSelectionEvent(MapleSimSelectionEvent.EventType.SubsystemChange));
    }

    
    public static interface ActiveLayerChangeListener
    {
        public void activeLayerChanged(VmDocumentView view);
    }
    
    public static interface ActiveModelChangeListener
    {
        public void activeModelChanged(VmDocumentView view);
    }

    
    private final HashSet<ActiveLayerChangeListener> activeLayerChangeListeners = new HashSet<ActiveLayerChangeListener>();
    private final HashSet<ActiveModelChangeListener> activeModelChangeListeners = new HashSet<ActiveModelChangeListener>();

    
    public void addActiveViewUpdateListener(ActiveLayerChangeListener listener){
        activeLayerChangeListeners.add(listener);
    }
    
    
    public void removeActiveViewUpdateListener(ActiveLayerChangeListener listener){
        activeLayerChangeListeners.remove(listener);
    }


    public void addActiveModelUpdateListener(ActiveModelChangeListener listener){
        activeModelChangeListeners.add(listener);
    }
    
    
    public void removeActiveModelUpdateListener(ActiveModelChangeListener listener){
        activeModelChangeListeners.remove(listener);
    }


    public int getActiveLayer(){
        return _activeLayer;
    }
    
    
    public VmSubmodel getModelFromLayer(int layerIndex) throws WmiNoReadAccessException
    {
        VmSubmodel submodel = null;

        // When layerIndex equals the active model index this returns getActiveModel(), which for
        // -1 is the library submodel; otherwise it reads child layerIndex.
        if (layerIndex == _activeModelIndex){
            submodel = this.getActiveModel();
        } else {
            WmiModel child = ((WmiCompositeModel)this.getModel()).getChild(layerIndex);
            if (child instanceof VmSubmodel){
                submodel = (VmSubmodel)child;
            }
        }

        return submodel;
    }    

    
    public VmSubmodel getActiveModel() throws WmiNoReadAccessException
    {
        VmSubmodel submodel = null;
        
        // An index of -1 selects the library submodel instead of a child of the document model.
        if (_activeModelIndex == -1){
            VmDocumentModel documentModel = (VmDocumentModel)getModel();
            submodel = documentModel.getLibrarySubmodel();
        } else {
            // For a child that is not a VmSubmodel the result is null, and callers must handle
            // that.
            WmiModel child = ((WmiCompositeModel)this.getModel()).getChild(_activeModelIndex);
            if (child instanceof VmSubmodel){
                submodel = (VmSubmodel)child;
            }
        }

        return submodel;
    }
    
    
    public int getActiveModelIndex()
    {
        return _activeModelIndex;
    }
    
    
    public boolean isImmutable()
    {
        boolean immutable = true;
        if (rootView instanceof VmRootView){
            VmRootView vmRootView = (VmRootView)rootView;
            immutable = vmRootView.isImmutable();
        }

        return immutable;
    }
    
    
    public boolean isLibraryView()
    {
        return _activeModelIndex == -1;
    }
    
    
    protected int getRootViewLeftIndent(){
        return 0;
    }

    /**
     * @return the drawing context for the constructive view
     */
    public G2DDrawingContext getDrawingContext()
    {
        return this.drawingContext;
    }

    public void resyncSize()
    {
        updateBreakWidth();
    }

    
    public void showLabels(boolean show)
    {
        _displayLabels = show;
        this.repaint();
    }
    

    public boolean showLabels(){
        return _displayLabels;
    }
    

    public void showParams(boolean show)
    {
        _displayParams = show;
        this.repaint();
    }
    

    public boolean showParams(){
        return _displayParams;
    }

    
    /**
     * The backing store is disabled for this document view.
     */
    protected boolean isBackingStoreEnabled()
    {
        return false;
    }

    
    /**
     * Create the root view appropriate for this document.
     *
     * @param model  The Maple model to view.
     * @param name   The name displayed in the parent of the returned view.
     *
     * @return  A root view for the model.
     */
    protected WmiArrayCompositeView createRootView(WmiModel model, String name){
        return new VmRootView(model, this);
    }

    
    /**
     * Notify this document of a request to display the popup of the context menu.
     *
     * @param view  The view the request was made on.
     * @param e     The mouse event that triggered the popup.
     */
    public void notifyPopupRequest(WmiView view, MouseEvent e){
        if (contextManager != null) {
            contextManager.popupRequestNotification(view, e);
        }
    }

    
    /**
     * Update the views of the model. This will update the
     * the diagram canvas, and all the rest of the views.
     *
     * @throws WmiNoReadAccessException If the model is locked for
     *                                  read access
     */
    public void updateView() throws WmiNoReadAccessException{
        super.updateView();
        
        // At this point, create any probe views that are needed
        for (Iterator i = ((VmDocumentModel)this.getModel()).getProbes(); i.hasNext(); ){
            VmProbeModel model = (VmProbeModel)i.next();
            VmProbeView probeView = VmProbeView.getProbeView(model, this);
            if (probeView == null){
                new VmProbeView(model, this);
            }
        }
    }
    
    
    /**
     * Synchronize the sizes of all items in this view.
     */
    public void layoutView(){
        // All the work here, including refreshing probe views and queuing the 3D task, runs only
        // while the layout is invalid. A second call with a valid layout does nothing.
        if (!isLayoutValid()){
            // Grab the context on the diagram view on which we might perform
            // an action
            updateDiagramContext();

            // Now, layout the document
            super.layoutView();

            // Now, deal with the lazy loading of the probes, this will get called a few times as the layout
            // gets called more than once.
            if (_diagramContext != null){
                VmDocumentView documentView = (VmDocumentView)this.getDocumentView();
                VmDocumentModel model = (VmDocumentModel)this.getModel();
                for(Iterator i = model.getProbes(_diagramContext); (i != null) && i.hasNext(); ){
                    VmProbeModel probeModel = (VmProbeModel)i.next();
                    
                    // A thread that already holds the write lock must not take or release a read
                    // lock here; the unlock in the finally block is skipped for the same reason.
                    boolean ownsWriteLock = WmiModelLock.ownsWriteLock(model);
                    // Navigation of the document before layout has occurred requires a read lock
                    if (ownsWriteLock || WmiModelLock.readLock(model, true)) {
                        try{
                            VmProbeView probeView = VmProbeView.getProbeView(probeModel, documentView);
                            if (probeView != null){
                                probeView.updateView();
                                probeView.layoutView();
                            }
                        } catch (WmiNoReadAccessException nex){
                            // Shouldn't happen, and not sure what to do with it it if did.
                        } finally {
                            if (!ownsWriteLock){
                                WmiModelLock.readUnlock(model);
                            }
                        }
                    }
                }

                // Refresh all the probe views in the current diagram.
                WmiPositionedView activeView = ((VmRootView)rootView).getActiveView();
                if (activeView instanceof VmDiagramView){
                    ((VmDiagramView)activeView).layoutProbes();
                }
            }
            
            // 3D - queue a task that sends the current selection to the manipulator
            Callable<Void> task = new Callable<Void>() {
              public Void call() throws Exception {
                Msg3Dmanipulator manipulator = VisualModelerFrameWindow.getCanvasPanel().getManipulator();
                if (manipulator != null){
                  manipulator.notifySelectionChange(VmDocumentView.this.getSelection());
                }
                return null;
              }
            };
            // The selection is handed to the 3D manipulator through the game task queue, so it is
            // read when the task runs, not at the time of this layout.
            GameTaskQueueManager.getManager().update(task);
        }
    }

    
    /**
     * Called by the Command system to notify that the canvas attributes, particularly the
     * background, have been changed.
     * 
     * @param attributes the new attributes set on the canvas
     */
    public void updateCanvasAttributes(G2DCanvasAttributeSet attributes) throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        VmDocumentModel model = (VmDocumentModel)getModel();

        if (model != null){
            model.setActiveCanvasAttributes(attributes);
        }

        // This dereferences the model and the active submodel without a null check, so both must
        // be present when canvas attributes change.
        VmSubmodel activeModel = getActiveModel();
        
        // The update of the view that really matters is the whole model and 
        // not any particular layer, but we'll do this for each canvas regardless.
        model.markDirty(activeModel.getDiagramCanvas());
        model.markDirty(activeModel.getIconCanvas());
    }
    
    
    
    
    

    /**
     * Override the default behaviour to provide drawing feedback
     * @param selection a new selection
     */
    public void setSelection(WmiSelection selection)
    {
        VmDocumentModel model = (VmDocumentModel)getModel();

        // Arm the canvas bounds update on the model. For most selection events, this will have no effect 
        // because there will be no Drawing Rectangle View selected, but if there is only a drawing rectangle
        // selected, this call will arm the model. This is needed to avoid this event:
        // - select drawing rectangle
        // - move drawing rectangle
        //   - this occurs without notifying any listeners, so the canvas bounds model update doesn't get armed
        // - resize/move drawing rectangle
        //   - this will trigger an update of the canvas bounds view, but it happens after the fact, so the
        //     move in the previous step has nothing to hook onto.  In order to remedy this, we arm the model
        //     that will be used in the canvas bounds update.
        model.armCanvasBoundsUpdate(null);

        // If we were showing a drop marker, this is probably the last time we'll see the selection,
        // so we should clean up the drop marker.
        if (VmClipboardManager.getDropMarkerPosition() != null){
            // The drop marker is released later on the Swing thread, not during this selection
            // change.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    VmClipboardManager.releaseDropMarker();
                }
            });
        }
        
        // Armed to update the canvas bounds when drawing something, if the user has already selected
        // the drawing rectangle in the iconic layout
        if (getActiveLayer() == 1 && selection instanceof WmiDrawingSelection) {
            WmiDrawingSelection drawingSelection = (WmiDrawingSelection) selection;
            if (drawingSelection.getViewCount() == 1) {
                WmiView selectedView = drawingSelection.getFirstSelectedView();
                if (selectedView instanceof VmRectangleView) {
                    Rectangle2D boundsViewDimensions = ((VmRectangleView) selectedView).getBounds2D();
                    WmiCompositeView canvasView = selectedView.getParentView();
                    int count = canvasView.getChildCount();
                    for (int i = 0; i < count; i++) {
                        WmiView childView = canvasView.getChild(i);
                        if (childView instanceof VmCanvasBoundsView) {
                            Rectangle2D canvasBounds = ((VmCanvasBoundsView) childView).getBounds2D();
                            if (canvasBounds != null) {
                                // The rectangle counts as the canvas boundary only when the four
                                // edges together differ by less than one unit. For example, bounds
                                // of (10,10,200,100) and (10.2,10.3,200.1,100) sum to 0.6 and
                                // match.
                                double differences = Math.abs(canvasBounds.getX() - boundsViewDimensions.getX()) + Math.abs(canvasBounds.getY() - boundsViewDimensions.getY()) +
                                        Math.abs(canvasBounds.getWidth() - boundsViewDimensions.getWidth()) + Math.abs(canvasBounds.getHeight() - boundsViewDimensions.getHeight());
                                if (differences < 1) {
                                    // The selected bounds view is the canvas boundary
                                    model.armCanvasBoundsUpdate((G2DBoundedModel) selectedView.getModel());
                                }
                                // Only the first canvas bounds view with non-null bounds is
                                // compared; the loop stops there whether or not it matched.
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        super.setSelection(selection);

        // The help panel and Inspector see the icon only when exactly one icon view is selected;
        // otherwise selectedIcon is null.
        VmIconModel selectedIcon = selection != null ? getSelectedIcon(selection) : null;

        if (selectedIcon != null){
            // The read lock is requested before the try block, so the finally block always unlocks
            // even if the read itself fails with an exception.
            WmiModelLock.readLock(selectedIcon, true);
            try {
                WmiAttributeSet attrs = selectedIcon.getAttributesForRead();
                if (attrs instanceof VmIconModel.VmIconAttributeSet){
                    VmHelpPanel helpPanel = VmHelpPanel.getInstance();

                    String modelName = ((VmIconModel.VmIconAttributeSet)attrs).getModelName();
                    String topic = VmHelpOnContext.getHelpTopicFromModelName(modelName);
                    if (topic != null){
                        helpPanel.setHelp(topic);
                    } else {
                        helpPanel.setHTMLHelp(modelName);
                    }
                }
                
            } catch (WmiNoReadAccessException nex) {
                WmiConsoleLog.logMessage(this, nex.getLocalizedMessage());
            } finally {
                
                WmiModelLock.readUnlock(selectedIcon);
            }
        }

        // Do not execute this code if we are in the middle of scrolling through documents
        WmiMathDocumentView activeView = getActiveDocumentView();
        // The Inspector and MapleSim are notified only when this view, or a construct view over
        // the same model, is the active document. Background documents that change selection
        // therefore do not overwrite the Inspector.
        if (activeView == this || 
            (activeView instanceof MsgConstructDocView) && 
             ((MsgConstructDocView)activeView).getModel() == this.getModel()){
            
            notifyInspector(selectedIcon);
            MapleSimPluginFactory.selectionNotification(new MapleSimSelectionEvent(MapleSimSelectionEvent.EventType.SelectionChange));
        }
    }



    public void grabFocus(){
        super.grabFocus();

        // Update the Inspector
        WmiSelection selection = getSelection();
        // With no selection the marker is reset to the start of the active view, and the Inspector
        // is cleared.
        if (selection != null){
            VmIconModel iconModel = this.getSelectedIcon(selection);
            notifyInspector(iconModel);
        } else {
            updateMarkerPosition();
            notifyInspector(null);
        }
        
        // Update the plot inspector controls
        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if (dockPanel != null){
            dockPanel.updatePlotInspector(this);
        }

        // Check to see if a file attachment has changed
        VmDocumentModel model = (VmDocumentModel)this.getModel();
        // The flag is cleared before the dialog is shown, so the prompt appears once for each
        // armed update.
        if (model.isAttachmentUpdateArmed()) {
            model.setAttachmentUpdateArmed(false);
            VmMessageDialog dialog = new VmResourceUpdatedDialog();
            int result = dialog.showDialog();
            // A dialog result of 2 saves the document.
            if (result == 2) {
                WmiCommand.invokeCommand("File.Save"); //$NON-NLS-1$
            }
        }    
    }

    
    /**
     * Method to get the VmIconModel from a given WmiSelection if possible.
     * 
     * @param selection The selection to find the icon model.
     * @return The VmIconModel if there is one or null if not possible.
     */
    protected VmIconModel getSelectedIcon(WmiSelection selection)
    {
        VmIconModel selectedIcon = null;
        
        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        // No icon is reported while the dock panel is absent, even if one is selected.
        if (dockPanel != null){
            if (selection instanceof WmiDrawingSelection){
                WmiDrawingSelection drawingSelection = (WmiDrawingSelection)selection;
                if (drawingSelection.getViewCount() == 1){
                    WmiView view = drawingSelection.getFirstSelectedView();
                    WmiModel model = view.getModel();
                    if (model instanceof VmIconModel){
                        selectedIcon = (VmIconModel)model;
                    }
                }
            }
        }
        
        return selectedIcon;
    }
    
    
    /**
     * Notify the inspector that a icon has been selected.
     * @param selectedIcon If non-null, information regarding an icon selected.
     */
    protected void notifyInspector(VmIconModel selectedIcon)
    {
        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if (dockPanel != null){
            dockPanel.notifyParameterInspector(this, selectedIcon);
        }
    }
    
    
    /**
     * A 'marker displace' notification.
     */
    public void notifyMarkerPositionChanged()
    {
        super.notifyMarkerPositionChanged();
        
        WmiPositionMarker marker = this.getPositionMarker();
        if (marker instanceof WmiCaret){
            marker.scrollVisible();
        }
    }
        
    
    /**
     * Find the boundary of a delete operation: the given model itself if its tag
     * must not be deleted, otherwise its first ancestor with such a tag.
     *
     * @param cell the model the delete starts from
     * @return the boundary model, or null if there is none
     */
    public WmiCompositeModel getDeleteBoundary(WmiCompositeModel cell) throws WmiNoReadAccessException{
        WmiCompositeModel boundary = null;
        WmiModelTag tag = cell.getTag();
        
        // The cell itself is the boundary when its own tag is one of the non-deletable tags;
        // otherwise its nearest ancestor with such a tag is used, or null when none exists.
        for (int i=0; i<NON_DELETE_TAGS.length; i++){
            if (tag == NON_DELETE_TAGS[i]){
                boundary = cell;
                break;
            } 
        }
        
        // If this cell is inside a non-deletable model, return that
        // ancestor as the boundary
        if (boundary == null) {
            WmiCompositeModel ancestor = WmiModelSearcher.findFirstAncestor(cell,
              WmiModelSearcher.matchAnyModelTag(NON_DELETE_TAGS));
            if (ancestor != null) {
                boundary = ancestor;
            }
        }
        return boundary;
    }
    private WmiModelTag[] NON_DELETE_TAGS = {
            VmInspectorTag.VM_EDIT_FIELD_TAG,
            VmInspectorTag.VM_GROUP_TAG,
            VmInspectorTag.VM_LABEL_TAG,
            VmInspectorTag.VM_LIST_FIELD_TAG,
            VmModelTag.VM_CANVAS_TAG,
            VmModelTag.VM_DIAGRAM_TAG,
            VmModelTag.VM_LAYERED_TAG };
    

    
    /**
     * Override the behaviour for updating marker position to avoid 
     * updating marker when not necessary.
     */
    protected boolean updatePositionAbortCondition(WmiModel model) {
        boolean posAbortCondition = super.updatePositionAbortCondition(model);
        // Besides the base conditions, marker updates are also skipped for diagram, icon and
        // layered models.
        if (posAbortCondition == false) {
            WmiModelTag tag = model.getTag();
            posAbortCondition = (tag == VmModelTag.VM_DIAGRAM_TAG) ||
                (tag == VmModelTag.VM_ICON_TAG) ||
                (tag == VmModelTag.VM_LAYERED_TAG);
        }
        
        return posAbortCondition;
    }
    

    
    /**
     * Return <code>true</code> if params and text should be displayed in the 
     * diagram canvas (icon layer).
     * 
     * @return  <code>true</code> if params should be displayed in the 
     * diagram canvas (icon layer), <code>false</code> otherwise
     */
    public boolean displayTextMacrosOnIconCanvas(){
        return _displayTextMacrosOnCanvas;
    }
    
    
    /**
     * Set whether or not params and text should be displayed in the 
     * diagram canvas (icon layer).
     * 
     * @param bool <code>true</code> if params should be displayed in the 
     * diagram canvas (icon layer), <code>false</code> otherwise
     */
    public void setDisplayTextMacrosOnIconCanvas(boolean bool){
        _displayTextMacrosOnCanvas = bool;
    }

    
    /**
     * @return the document type of visual modeling documents
     */
    public WmiDocumentType getDocumentType()
    {
        return DOCUMENT_TYPE;
    }


    /**
     * The zoom in the diagram canvas and the icon canvas will
     * be different.
     * 
     * @return The zoom factor of the active layer, in percent.
     */
    protected int getZoom()
    {
        int zoom;
        
        int activeLayer = getActiveLayer();
        // Each layer keeps its own zoom. Any layer other than 0 or 1 reads as 100 percent, and
        // setting the zoom there is ignored.
        if (activeLayer == 0){
            zoom = _diagramZoom;
        } else if (activeLayer == 1){
            zoom = _iconZoom;
        } else {
            zoom = 100;
        }
        
        return zoom;
    }


    /**
     * Returns the current zoom factor of the document, in percent.
     * @return zoom factor
     */
    public int getZoomFactor()
    {
        return getZoom();
    }


    /**
     * Sets the zoom factor of the document
     *
     * @param zoom  the new zoom factor of the document
     *
     * @throws WmiNoReadAccessException
     */
    public void setZoomFactor(int zoom) throws WmiNoReadAccessException
    {
        boolean modified = false;
        
        int activeLayer = getActiveLayer();
        if (activeLayer == 0){
            _diagramZoom = zoom;
            modified = true;
        } else if (activeLayer == 1){
            _iconZoom = zoom;
            modified = true;
        }
        
        // A zoom change rebuilds the root view, lays it out again and resyncs the selection, so
        // that selection handles follow the new scale.
        if (modified && rootView instanceof VmRootView){
            VmRootView vmRootView = (VmRootView)rootView;
            vmRootView.updateView();
            WmiView activeView = vmRootView.getActiveView();
            if (activeView instanceof VmCanvasView){
                activeView.invalidate(1);
            }
            this.layoutView();
            WmiSelection currentSelection = getSelection();
            if (currentSelection != null) {
                currentSelection.resync();
            }
            this.repaint();
        }
    }
    
      
    /**
     * Get the transform for the drawing panel view of the document
     */
    public AffineTransform getViewTransform()
    {
        AffineTransform result = null;
        
        int zoom = getZoomFactor();
        if (zoom != 100){
            // Zoom is stored in percent, so 150 gives a scale of 1.5 on both axes; at exactly 100
            // the method returns null rather than an identity transform, so callers must treat
            // null as "no scaling".
            float scale = (float)zoom * 0.01f;
            result = AffineTransform.getScaleInstance(scale, scale);
        }
        
        return result;
    }
    
    
    /**
     * @return the active component path of the diagram layer, or null if
     * the diagram layer is not active or no path is available
     */
    public String getDiagramContext()
    {
        return _diagramContext;
    }
    
    
    /**
     * In some cases, we are not actually active, so we have to retrieve the navigation toolbar directly,
     * rather than going through the main frame.
     */
    protected VmNavigationToolbar getNavigationToolbar()
    {
        // A toolbar set on this view takes precedence over the frame's toolbar.
        return _navigationToolbar != null ? _navigationToolbar : VisualModelerFrameWindow.getNavigationToolbar(); 
    }
    
    /**
     * Set the navigational toolbar for this document view
     * @param navToolbar a navigational toolbar that tracks this view
     */
    public void setNavigationToolbar(VmNavigationToolbar navToolbar) {
        this._navigationToolbar = navToolbar;
    }
    
    
    /**
     * Set the value of the diagram context from the navigation toolbar. This is called before layout.
     */
    private void updateDiagramContext()
    {
        String context = null;
                
        // The context is set only for the diagram layer; in any other layer it becomes null, which
        // turns off probe loading in layoutView.
        if (getActiveLayer() == 0){
            VmNavigationToolbar navToolbar = getNavigationToolbar();
            if (navToolbar != null){
                context = navToolbar.getActiveComponentPath();
            }
        } 
        
        _diagramContext = context;
    }
    
    
    /**
     * Collapsed state of the model settings sections, by diagram context
     */
    private HashMap<String, Boolean> _modelSettingsSectionCollapsed = new HashMap<String, Boolean>();
    
    public void setModelSettingsCollapsed(String diagramContext, boolean collapsed)
    {
        // Entries are kept per diagram context. A null context is allowed as a key, since HashMap
        // accepts null keys.
        _modelSettingsSectionCollapsed.put(diagramContext, Boolean.valueOf(collapsed));
    }


    public Boolean getModelSettingsCollapsed(String diagramContext)
    {
        // This returns null for a context that was never set, so callers must handle that as well
        // as true and false.
        return _modelSettingsSectionCollapsed.get(diagramContext);
    }

    
    public WmiClipboardManager getClipboardManager()
    {
        // The clipboard manager is created lazily on first use.
        if (clipboardManager == null){
            clipboardManager = new VmClipboardManager(this);
        }
        return clipboardManager;
    }

    
    public static class VmDocumentType extends WmiDocumentType {
        
        /**
         * The name of the simulation document type.
         */
        public static final String DOCUMENT_TYPE_LABEL = "MapleSim"; //$NON-NLS-1$


        public String getDocumentTagAfter(String tagName){

            WmiDocumentType mwType = WmiWorksheetView.DOCUMENT_TYPE;
            String tag = null;
            // The type chain here goes from this document's label to the worksheet type, then to
            // whatever the worksheet puts after it, and any other tag is handled by the parent.
            if (DOCUMENT_TYPE_LABEL.equals(tagName)){
                // The current type
                tag = mwType.getDocumentType();
            } else if (mwType.getDocumentType().equals(tagName)){
                // The model type after the current one in the list
                tag = mwType.getDocumentTagAfter(tagName);
            } else {
                // Defer to parent
                tag = super.getDocumentTagAfter(tagName);
            }

            return tag;
        }
        
        /**
         * Get the document type, this is analogous to the <code>name</code> attribute
         * on the <code>document</code> tag.
         *
         * @return  String The document type label.
         */
        public String getDocumentType() {
            return DOCUMENT_TYPE_LABEL;
        }

    }
    
    /**
     * A view factory for the MapleSim specific view classes
     */
    protected static class VmVisualModelingFactory extends WmiIndexedViewFactory
    {
        
        // Package paths for reflectively built controllers and views
        private static final String BASE_INSPECTOR_CONTROLLER_PACKAGE = "com.tallezo.visualmodeling.components.inspectors.controller.";
        private static final String INSPECTOR_VIEW_PATH = "com.tallezo.visualmodeling.components.inspectors.view.";
        private static final String BASE_CONTROLLER_PATH = "com.tallezo.visualmodeling.controller.";

        /**
         * Creates a default <code>VmViewFactory</code>. The factory is set up
         * to deal with simulation specific view, but will defer to a 
         * standard <code>WmiViewFactory</code> for others.
         */
        protected VmVisualModelingFactory() {
            super(new WmiDefaultViewFactory());

            // icon view
            addMapping(VmModelTag.VM_CANVAS_TAG, "VmIconCanvasView");
            // Layered models use the generic composite view from the mathdoc package instead of a
            // visual modeling view.
            addMapping(VmModelTag.VM_LAYERED_TAG, "WmiArrayCompositeView", MATH_DOC_VIEW_PATH);
            
            // model views
            addMapping(VmModelTag.VM_ICON_TAG, "VmIconView"); //$NON-NLS-1$
            addMapping(VmModelTag.VM_DIAGRAM_TAG, "VmDiagramView"); //$NON-NLS-1$
            
            // drawing views
            addMapping(VmModelTag.VM_LINE_TAG, "VmLineView"); //$NON-NLS-1$
            addMapping(VmModelTag.VM_CONNECTION_TAG, "VmConnectionView"); //$NON-NLS-1$
            // Polygons share the line view.
            addMapping(VmModelTag.VM_POLYGON_TAG, "VmLineView"); //$NON-NLS-1$
            addMapping(VmModelTag.VM_RECTANGLE_TAG, "VmRectangleView"); //$NON-NLS-1$
            addMapping(VmModelTag.VM_OVAL_TAG, "VmOvalView"); //$NON-NLS-1$
            addMapping(VmModelTag.VM_DIAMOND_TAG, "VmDiamondView"); //$NON-NLS-1$
			addMapping(VmModelTag.VM_TEXT_TAG, "VmTextView"); //$NON-NLS-1$

            // Probe view
            addMapping(VmModelTag.VM_PROBE_TAG, "VmProbeView"); //$NON-NLS-1$

            // connector view
            addMapping(VmModelTag.VM_CONNECTOR_TAG, "VmConnectionView"); //$NON-NLS-1$
            
            // code view
            addMapping(VmModelTag.VM_CODE_TAG, "WmiRowView", "com.tallezo.mathdoc.view."); //$NON-NLS-1$ //$NON-NLS-2$
            
            // custom text boxes view
            addMapping(WmiWorksheetTag.DRAWING_CONTAINER, "VmParagraphView"); //$NON-NLS-1$
                        
            // bounding view
            addMapping(VmModelTag.VM_BOUNDS_TAG, "VmCanvasBoundsView"); //$NON-NLS-1$
            
            // Inspector views
            addInspectorMapping(VmInspectorTag.VM_EDIT_FIELD_TAG, "VmInspectorEditFieldView"); //$NON-NLS-1$
            addInspectorMapping(VmInspectorTag.VM_LABEL_TAG, "VmInspectorLabelView"); //$NON-NLS-1$
            addInspectorMapping(VmInspectorTag.VM_GROUP_TAG, "VmInspectorGroupView"); //$NON-NLS-1$
            addInspectorMapping(VmInspectorTag.VM_LIST_FIELD_TAG, "VmInspectorListView"); //$NON-NLS-1$

            // custom drawing views
            addViewMapping(WmiWorksheetTag.DRAWING_LINE, new DrawingLineBuilder());
            addViewMapping(WmiWorksheetTag.DRAWING_DIAMOND, new DrawingDiamondBuilder());
            addViewMapping(WmiWorksheetTag.DRAWING_OVAL, new DrawingOvalBuilder());
            addViewMapping(WmiWorksheetTag.DRAWING_RECTANGLE, new DrawingRectangleBuilder());
        }

        
        private void addControllers(VmDocumentView view)
        {
            // Drawing controllers
            G2DDrawingContext drawingContext = view.getDrawingContext();
            // One drawing controller instance is shared by the canvas and diagram tags and by
            // every view built from them.
            final G2DDrawingController drawingCtr = new G2DDrawingController(drawingContext);
            WmiControllerBuilder drawingBuilder = new WmiControllerBuilder() {
                public WmiController createController() {
                    return drawingCtr;
                }
            };
            addControllerMapping(VmModelTag.VM_CANVAS_TAG, drawingBuilder);
            addControllerMapping(VmModelTag.VM_DIAGRAM_TAG, drawingBuilder);
            
            // Text controllers
            WmiReflectingControllerBuilder builder = new WmiReflectingControllerBuilder(BASE_CONTROLLER_PATH +
                "VmTextController"); //$NON-NLS-1$
            addControllerMapping(WmiModelTag.TEXT, builder);

            // Drawing textboxes
            final VmDrawingContainerController drawingTextboxController = new VmDrawingContainerController();
            WmiControllerBuilder containerBuilder = new WmiControllerBuilder() {
              public WmiController createController() {
                  return drawingTextboxController;
              }
            };
            addControllerMapping(WmiWorksheetTag.DRAWING_CONTAINER, containerBuilder);

            // INSPECTOR controllers
            addControllerMapping(VmInspectorTag.VM_EDIT_FIELD_TAG, new WmiReflectingControllerBuilder(BASE_INSPECTOR_CONTROLLER_PACKAGE +
                "VmInspectorEditFieldController")); //$NON-NLS-1$
            addControllerMapping(VmInspectorTag.VM_LIST_FIELD_TAG, new WmiReflectingControllerBuilder(BASE_INSPECTOR_CONTROLLER_PACKAGE +
                "VmInspectorListController")); //$NON-NLS-1$
            addControllerMapping(VmInspectorTag.VM_LABEL_TAG, new WmiReflectingControllerBuilder(BASE_INSPECTOR_CONTROLLER_PACKAGE +
                "VmEventSinkController")); //$NON-NLS-1$
            addControllerMapping(VmInspectorTag.VM_GROUP_TAG, new WmiReflectingControllerBuilder(BASE_INSPECTOR_CONTROLLER_PACKAGE +
                "VmEventSinkController")); //$NON-NLS-1$

            // The math also gets a controller
            builder = new WmiReflectingControllerBuilder(BASE_CONTROLLER_PATH + "VmMathController"); //$NON-NLS-1$
            
            // Now map this to the various math tags
            addControllerMapping(WmiModelTag.MATH_ROW, builder);
            addControllerMapping(WmiModelTag.MATH_FRAC, builder);
            addControllerMapping(WmiModelTag.MATH_NROOT, builder);
            addControllerMapping(WmiModelTag.MATH_SQUARE_ROOT, builder);
            addControllerMapping(WmiModelTag.MATH_SUPERSCRIPT, builder);
            addControllerMapping(WmiModelTag.MATH_SUBSCRIPT, builder);
            addControllerMapping(WmiModelTag.MATH_UNDER_OVER, builder);
            addControllerMapping(WmiModelTag.MATH_OVER, builder);
            addControllerMapping(WmiModelTag.MATH_UNDER, builder);
            addControllerMapping(WmiModelTag.MATH_SUB_SUP, builder);
            addControllerMapping(WmiModelTag.MATH_OPERATOR, builder);
            addControllerMapping(WmiModelTag.MATH_IDENTIFIER, builder);
            addControllerMapping(WmiModelTag.MATH_SPACE, builder);
            addControllerMapping(WmiModelTag.MATH_TEXT, builder);
            addControllerMapping(WmiModelTag.MATH_TABLE, builder);
            addControllerMapping(WmiModelTag.MATH_TABLE_ROW, builder);
            addControllerMapping(WmiModelTag.MATH_TABLE_CELL, builder);
            addControllerMapping(WmiModelTag.MATH_NUMERIC, builder);
            addControllerMapping(WmiModelTag.MATH_ACTION, builder);
            addControllerMapping(WmiModelTag.MATH_AMBIGUOUS, builder);
            addControllerMapping(WmiModelTag.MATH_FENCED, builder);
            addControllerMapping(WmiModelTag.MATH_STYLE, builder);
            addControllerMapping(WmiModelTag.MATH_PHANTOM, builder);
            addControllerMapping(WmiModelTag.MATH_PROXY_LABEL, builder);
            addControllerMapping(WmiModelTag.MATH_ERROR, builder);
            addControllerMapping(WmiModelTag.MATH_STRING, builder);
            addControllerMapping(WmiModelTag.MATH_MULTISCRIPTS, builder);
            addControllerMapping(WmiModelTag.MATH_PRESCRIPTS, builder);
            addControllerMapping(WmiModelTag.MATH_NONE, builder);
        }

        
        /**
         * Add a mapping for the view that will be created for drawing this 
         * model tag.
         *
         * @param tag  The model tag in question.
         * @param name The name of the WmiView that is constructed.
         */
        private void addMapping(WmiModelTag tag, String name)
        {
            addMapping(tag, name, VISUAL_MODELING_VIEW_PATH);
        }

        /**
         * Add a mapping for the view that will be created for drawing this 
         * model tag.
         *
         * @param tag  The model tag in question.
         * @param name The name of the WmiView that is constructed.
         */
        public void addInspectorMapping(WmiModelTag tag, String name)
        {
            addMapping(tag, name, INSPECTOR_VIEW_PATH);
        }

        
        /**
         * Add a mapping for the view that will be created for drawing this
         * model tag.
         * Example:
         *   addMapping(<tag>, <View>, "com.tallezo.mathdoc.view.")
         *
         * @param tag         The model tag in question.
         * @param name        The name of the WmiView that is constructed.
         * @param packagePath The complete package path for the view to construct.
         */
        private void addMapping(WmiModelTag tag, String name, String packagePath)
        {

            // The view class is loaded by reflection from packagePath plus name, so a renamed view
            // class breaks this mapping only when the view is created, not at compile time.
            addViewMapping(tag, new WmiReflectingViewBuilder(packagePath + name));
        }

    }

    /**
     * A view factory for the drawing canvas views.
     */
    protected static class DrawingLineBuilder implements WmiViewBuilder {
        /**
         * Create a view for a specified model and the <code>MathDocumentView</code>.
         *
         * @param model The model.
         * @param main The owning <code>MathDocumentView</code>.
         * @return The created view.
         */
        public WmiView createView(WmiModel model, WmiMathDocumentView main) {
            G2DDrawingPrimitive prim = null;
            try {
                // If the read fails, the error is logged and the view is built with a null
                // primitive.
                prim = G2DPrimitiveFactory.getInstance().createPrimitive(main, ((G2DDataModel)model).getDataArrayForRead(), PrimitiveType.POLYLINE);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            return new G2DLineView(model, main, prim);
        }
    }
    
    /**
     * A view factory for the drawing canvas views.
     */
    protected static class DrawingRectangleBuilder extends DrawingPrimitiveViewBuilder {

        protected PrimitiveType getPrimitiveType() {
            return PrimitiveType.RECTANGLE;
        }
    }
    
    /**
     * A view factory for the drawing canvas views.
     */
    protected static class DrawingDiamondBuilder extends DrawingPrimitiveViewBuilder {

        protected PrimitiveType getPrimitiveType() {
            return PrimitiveType.DIAMOND;
        }
    }
    
    /**
     * A view factory for the drawing canvas views.
     */
    protected static class DrawingOvalBuilder extends DrawingPrimitiveViewBuilder {

        protected PrimitiveType getPrimitiveType() {
            return PrimitiveType.OVAL;
        }
    }
    
    /**
     * A view factory for the drawing canvas views.
     */
    protected abstract static class DrawingPrimitiveViewBuilder implements WmiViewBuilder {
        /**
         * Create a view for a specified model and the <code>MathDocumentView</code>.
         *
         * @param model The model.
         * @param main The owning <code>MathDocumentView</code>.
         * @return The created view.
         */
        public WmiView createView(WmiModel model, WmiMathDocumentView main) {
            G2DDrawingPrimitive prim = null;
            try {
                // If the read fails, the error is logged and the view is built with a null
                // primitive.
                prim = G2DPrimitiveFactory.getInstance().createPrimitive(main, ((G2DDataModel)model).getDataArrayForRead(), getPrimitiveType());
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            return new G2DPrimitiveView(model, main, prim);
        }

        protected abstract PrimitiveType getPrimitiveType();
    }

}
