/*
 * Builds a docked inspector panel that shows the 3D canvas visualization settings (translation and
 * rotation snapping, grid extents and spacing, base radius, view transition animation) and writes
 * user edits back to the active document's canvas info. The outer panel hosts a
 * ModelSettingsDocumentView inside a scroll pane. The view builds its inspector model tree once
 * and registers itself as the listener of every edit field and checkbox. setActiveDocument then
 * attaches it as a model listener and copies the canvas values into the fields. Edits flow the
 * other way: field text is parsed, evaluated to a float and stored in both the CONSTRUCT and
 * PLAYBACK canvas infos. Every change to the inspector model is made under a write lock on the
 * inspector document and ends with update(null) so the view redraws.
 */
package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.components.dockingtools.WmiDockingPanel;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.MsgCanvasImplementor;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorDocumentModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorLabelModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Outer docking panel; it owns a single ModelSettingsDocumentView (inspectorDoc), created in
 * initialize(), and forwards the active document and base radius to it.
 */
public class MsgVisualizationSettingsInspector extends WmiDockingPanel
{
	private static final long serialVersionUID = 4629645510736891589L;
	
	// label key constants
	private static final String TRANS_SNAP_TOGGLE_LABEL_KEY = "Trans_Snap_Toggle_Label";
	private static final String TRANS_SNAP_DELTA_LABEL_KEY = "Trans_Snap_Delta_Label";
	private static final String ROT_SNAP_TOGGLE_LABEL_KEY = "Rot_Snap_Toggle_Label";
	private static final String ROT_SNAP_DELTA_LABEL_KEY = "Rot_Snap_Delta_Label";
	private static final String BASE_RADIUS_LABEL_KEY = "Base_Radius_Label";
	private static final String GRID_EXTENTS_LABEL_KEY = "Grid_Extents_Label";
	private static final String GRID_SPACING_LABEL_KEY = "Grid_Spacing_Label";
	private static final String VIEW_TRANSITION_ANIMATION_TOGGLE_LABEL_KEY = "View_Transition_Animation_Toggle_Label";

	/**
	 * Preferred width given only to the translation and rotation snap delta fields; the grid and
	 * radius fields keep their default width.
	 */
	private static final int EDIT_FIELD_WIDTH = 86;

    // Default canvas settings
    private static final MsgCanvasInfo DEFAULT_VALUES = new MsgCanvasInfo(true);
    
    // some stuff for snapping
    private static final float PI = (float)Math.PI;
    /**
     * Symbolic name Dag reused by getDagForRotation whenever a rotation is recognised as related
     * to Pi.
     */
    private static final Dag PI_DAG = DagUtil.createNameDag("Pi");
    /**
     * Relative tolerance: a normalized rotation counts as an integer if it is within 0.1% of the
     * rounded value, so 4.003 matches 4 (0.003 < 0.004) but 4.005 does not.
     */
    private static final float TOLERANCE = .001f;
    
	/**
	 * Created in initialize() and never replaced, so the delegating methods assume initialize()
	 * has already run, which the constructor guarantees.
	 */
	private ModelSettingsDocumentView inspectorDoc;
	private JPanel contentPanel;
	private JScrollPane scroller;
    
    /**
     * Resource bundle that supplies the localized label text for every *_LABEL_KEY constant and
     * the header label.
     */
    private static final WmiResourcePackage RES = 
        WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.components.resources.Components");
    
	public MsgVisualizationSettingsInspector()
	{
		super();
		initialize();
	}
	
    public void setActiveDocument(VmDocumentView activeDocument)
    {
        // Delegates to the inner view, which moves its model listener to the new document and
        // refreshes the fields.
        inspectorDoc.setActiveDocument(activeDocument);
    }

	private void initialize()
	{
		this.setLayout(new BorderLayout());
		
		contentPanel = new JPanel();
		this.add(contentPanel, BorderLayout.CENTER);
		
        //add a scroll pane for the inspector
        scroller = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The listener is registered before inspectorDoc is created below, hence the null check;
        // on each viewport resize it invalidates the inspector in both forms and repaints so the
        // layout follows the new size.
        scroller.getViewport().addComponentListener(new ComponentAdapter() {
        	@Override
        	public void componentResized(ComponentEvent e)
        	{
        		if( inspectorDoc != null ) {
        			inspectorDoc.invalidate();
        			inspectorDoc.invalidate(1);
        			inspectorDoc.repaint();
        		}
        	}
        });
        
        // The panel background is captured once and applied to both the inspector and the viewport
        // so the scroll area blends in with the panel.
        Color bkColor = getBackground();
        
        //create the inspector view and its model
        inspectorDoc = new ModelSettingsDocumentView();
        inspectorDoc.setBackground(bkColor);
        
        //show the inspector in the scroll pane
        scroller.setViewportView(this.inspectorDoc);
        scroller.getViewport().setBackground(bkColor);
        // Both scroll bars get the custom UI even though the vertical one is configured never to
        // appear.
        scroller.getVerticalScrollBar().setUI(new VmScrollBarUI());
        scroller.getHorizontalScrollBar().setUI(new VmScrollBarUI());
        
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(scroller, BorderLayout.CENTER);
   }
	
	public JPanel getContentPanel()
	{
		return contentPanel;
	}
	
    /**
     * Adds a single attribute to a model and forces an update.
     * @param model The model to manipulate.
     * @param attrName The name that will be used for the attribute.
     * @param attrValue The value for the new attribute.
     * @see WmiModel#addAttribute(Object, Object)
     */
	private static void addAttributeAndUpdate(WmiModel model, Object attrName, Object attrValue)
    {
        // Wraps the single name/value pair into one-element lists so the multi-attribute path
        // handles locking and the update.
        List attributeNames = new ArrayList();
        attributeNames.add(attrName);
        List attributeValues = new ArrayList();
        attributeValues.add(attrValue);
        
        addAttributesAndUpdate(model, attributeNames, attributeValues);
    }
    
    /**
     * Adds several attributes to a model and forces an update.
     * @param model The model to manipulate.
     * @param attrNames A list of the names for the attributes
     * @param attrValues A corrisponding list of the values for each of the attributes.
     * @see WmiModel#addAttribute(Object, Object)
     */
    private static void addAttributesAndUpdate(WmiModel model, List attrNames, List attrValues)
    {
        // If hasLock reports that the document is already locked, the attributes are written under
        // that lock; otherwise this method takes the write lock itself. If neither succeeds,
        // nothing is written and no error is reported.
        WmiMathDocumentModel doc = model.getDocument();
        boolean alreadyLocked = WmiModelLock.hasLock(doc, 1);
        boolean wasLocked = false;
        if (!alreadyLocked && WmiModelLock.writeLock(doc, true)) {
            wasLocked = true;
        }
        if (alreadyLocked || wasLocked) {
            try {
                // Pairs names and values by index and stops at the shorter list, so surplus
                // entries in either list are ignored.
                for (int i = 0; i < attrNames.size() && i < attrValues.size(); ++i) {
                    model.addAttribute(attrNames.get(i), attrValues.get(i));
                }
                // run the update to tell the view to refresh the visuals
                doc.update(null);
            } catch (WmiNoWriteAccessException e) {
                WmiConsoleLog.logMessage(e, e.getLocalizedMessage());
            } catch (WmiNoUpdateAccessException e) {
                WmiConsoleLog.logMessage(e, e.getLocalizedMessage());
            } finally {
                // Only a lock taken by this call is released, so a caller's lock stays held.
                if (wasLocked) {
                    WmiModelLock.writeUnlock(doc);
                }
            }
        }
    }

 
	/**
     * This is the document view that wraps the model and draws the visual representation of the
     * inspector.
	 */
	public static class ModelSettingsDocumentView extends VmInspectorDocumentView implements VmInspectorEditFieldModel.EditFieldUpdateListener, VmInspectorButtonModel.VmInspectorButtonListener, WmiModelListener
	{
		private static final long serialVersionUID = -7897968806824131522L;

        // the active VMT canvas
        private VmDocumentView activeDocument;
        
		// translation snapping
		private VmInspectorEditFieldModel transSnapDeltaField;
		
		// rotation snapping
		private VmInspectorEditFieldModel rotSnapDeltaField;
		
		// base radius
		private VmInspectorEditFieldModel baseRadiusField;
		
		// grid extents and spacing
		private VmInspectorEditFieldModel gridExtentsField;
		private VmInspectorEditFieldModel gridSpacingField;

		// toggaled options
		private VmInspectorButtonModel transSnapToggle;
		private VmInspectorButtonModel rotSnapToggle;
		private VmInspectorButtonModel viewTransitionAnimationToggle;
		
		public ModelSettingsDocumentView()
		{
            // The model tree must exist before the queued sync below, because syncValues locks the
            // document through transSnapToggle.
            createInspector();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // force a sync to get the proper initial values
                    if (activeDocument == null) {
                        // The default sync runs later on the event thread and only when no active
                        // document has been set by then, so an earlier setActiveDocument call is
                        // not overwritten by the defaults.
                        syncValues(DEFAULT_VALUES);
                    }
                }
            });
		}

		private void createInspector()
		{
            VmInspectorDocumentModel docModel = (VmInspectorDocumentModel)this.getModel();
            // The whole tree is built under one write lock and released in finally, even when a
            // build step fails.
            WmiModelLock.writeLock(docModel, true);

            try {
            	// make sure noone got here already
                if (docModel.getChildCount() > 0) {
                    // Clears any existing children so repeated building does not duplicate the
                    // fields.
                    docModel.removeChildren(0, docModel.getChildCount());
                }

                // group for the Visualization section
                VmInspectorGroupModel visualizationGroup = createVisualizationGroup(docModel);
                
                // header
                VmInspectorGroupModel headerGroup = new VmInspectorGroupModel(docModel);
                VmInspectorLabelModel headerLabel = new VmInspectorLabelModel(docModel, RES.getStringForKey("Visualization_Settings_Label"));
                headerGroup.addAttribute("orientation", "vertical");
                headerGroup.addAttribute("bottom", 25);
                headerGroup.appendChild(headerLabel);
                // Inserted at index 0 so the header appears above the fields that the group
                // already contains.
                visualizationGroup.addChild(headerGroup, 0);
                
                // wrap everything up and add the actual to the doc
                docModel.appendChild(visualizationGroup);
                
                // run the update to refresh the views
                docModel.update(null);
            }
            catch (WmiNoReadAccessException ex) {
                WmiConsoleLog.logMessage(this, ex.getLocalizedMessage());
            }
            catch (WmiNoWriteAccessException ex) {
                WmiConsoleLog.logMessage(this, ex.getLocalizedMessage());
            }
            catch (WmiModelIndexOutOfBoundsException ex) {
                WmiConsoleLog.logMessage(this, ex.getLocalizedMessage());
            }
            catch (WmiNoUpdateAccessException ex) {
                WmiConsoleLog.logMessage(this, ex.getLocalizedMessage());
            }
            finally {
                WmiModelLock.writeUnlock(docModel);
            }
        }
        
        /**
         * Creates the inspector fields for looking at a "Visualization" section/group
         * of the given inspector.
         * @param doc The inspector document.
         * @return The inspector group containing all the inspector fields.
         * @throws WmiNoWriteAccessException
         */
        public VmInspectorGroupModel createVisualizationGroup(VmInspectorDocumentModel doc) throws WmiNoWriteAccessException
        {
        	VmInspectorGroupModel mainGroup = new VmInspectorGroupModel(doc);
        	 
            // Each field below registers this view as its listener, so user edits reach
            // notifyUpdate and checkbox clicks reach actionPerformed.
            mainGroup.addAttribute("Justification", "columns");

            // Translation snapping delta
            transSnapDeltaField = new VmInspectorEditFieldModel(doc);
            // Starts read-only; setValues and actionPerformed make it editable only while
            // translation snapping is on.
            transSnapDeltaField.addAttribute("editable", false);
            transSnapDeltaField.addAttribute("preferredWidth", EDIT_FIELD_WIDTH);
            transSnapDeltaField.addUpdateListener(this);
            transSnapToggle = new VmInspectorButtonModel(doc, RES.getStringForKey(TRANS_SNAP_TOGGLE_LABEL_KEY), VmInspectorButtonModel.ButtonType.Checkbox);
            transSnapToggle.addButtonListener(this);
            VmInspectorGroupModel transSnapGroup = new VmInspectorGroupModel(doc);
            transSnapGroup.addAttribute("orientation", "horizontal");
            transSnapGroup.addAttribute("bottom", 10);
			VmInspectorLabelModel transLabel = new VmInspectorLabelModel(doc, RES.getStringForKey(TRANS_SNAP_DELTA_LABEL_KEY));
            transSnapGroup.appendChildren(new WmiModel[] {transLabel, transSnapDeltaField});
            
            // Rotation snapping delta
			rotSnapDeltaField = new VmInspectorEditFieldModel(doc);
			rotSnapDeltaField.addUpdateListener(this);
			rotSnapToggle = new VmInspectorButtonModel(doc, RES.getStringForKey(ROT_SNAP_TOGGLE_LABEL_KEY), VmInspectorButtonModel.ButtonType.Checkbox);
			rotSnapToggle.addButtonListener(this);
			VmInspectorGroupModel rotSnapGroup = new VmInspectorGroupModel(doc);
			rotSnapGroup.addAttribute("orientation", "horizontal");
			rotSnapGroup.addAttribute("bottom", 15);
			VmInspectorLabelModel rotLabel = new VmInspectorLabelModel(doc, RES.getStringForKey(ROT_SNAP_DELTA_LABEL_KEY));
			// Same rule as the translation field: editable only while rotation snapping is
			// selected.
			rotSnapDeltaField.addAttribute("editable", false);
			rotSnapDeltaField.addAttribute("preferredWidth", EDIT_FIELD_WIDTH);
			rotSnapGroup.appendChildren(new WmiModel[] {rotLabel, rotSnapDeltaField});
			
			// Grid extent
		    VmInspectorGroupModel gridExtentsGroup = new VmInspectorGroupModel(doc);
			gridExtentsGroup.addAttribute("orientation", "horizontal");
			VmInspectorLabelModel gridExtentsLabel = new VmInspectorLabelModel(doc, RES.getStringForKey(GRID_EXTENTS_LABEL_KEY));
			gridExtentsField = new VmInspectorEditFieldModel(doc);
			gridExtentsField.addUpdateListener(this);
			gridExtentsGroup.appendChildren(new WmiModel[] {gridExtentsLabel, gridExtentsField});

			// Grid spacing
		    VmInspectorGroupModel gridSpacingGroup = new VmInspectorGroupModel(doc);
		    gridSpacingGroup.addAttribute("orientation", "horizontal");
		    gridSpacingGroup.addAttribute("bottom", 15);
			VmInspectorLabelModel gridSpacingLabel = new VmInspectorLabelModel(doc, RES.getStringForKey(GRID_SPACING_LABEL_KEY));
			gridSpacingField = new VmInspectorEditFieldModel(doc);
			gridSpacingField.addUpdateListener(this);
			gridSpacingGroup.appendChildren(new WmiModel[] {gridSpacingLabel, gridSpacingField});
			
			// Base Radius
		    VmInspectorGroupModel baseRadiusGroup = new VmInspectorGroupModel(doc);
		    baseRadiusGroup.addAttribute("orientation", "horizontal");
		    baseRadiusGroup.addAttribute("bottom", 15);
			VmInspectorLabelModel baseRadiusLabel = new VmInspectorLabelModel(doc, RES.getStringForKey(BASE_RADIUS_LABEL_KEY));
			baseRadiusField = new VmInspectorEditFieldModel(doc);
			baseRadiusField.addUpdateListener(this);
			baseRadiusGroup.appendChildren(new WmiModel[] {baseRadiusLabel, baseRadiusField});
			
			this.viewTransitionAnimationToggle = new VmInspectorButtonModel(doc, RES.getStringForKey(VIEW_TRANSITION_ANIMATION_TOGGLE_LABEL_KEY), VmInspectorButtonModel.ButtonType.Checkbox);
			this.viewTransitionAnimationToggle.addButtonListener(this);
			VmInspectorGroupModel viewTransitionAnimationToggleGroup = new VmInspectorGroupModel(doc);
			viewTransitionAnimationToggleGroup.addAttribute("bottom", 15);
		   
            // wrap 'em all up
		    mainGroup.appendChildren(new WmiModel[] {transSnapToggle,transSnapGroup,rotSnapToggle,rotSnapGroup,gridExtentsGroup,gridSpacingGroup,baseRadiusGroup, viewTransitionAnimationToggle});
            
            return mainGroup;
        }
		
        /**
         * Use to set the currenet active VMT canvas document.
         * @param doc
         */
        public void setActiveDocument(VmDocumentView doc)
        {
            // The listener is removed from the previous document first so updates from a canvas
            // that is no longer active no longer trigger a re-sync.
            if (this.activeDocument != null) {
                this.activeDocument.getModel().getDocument().removeModelListener(this);
            }
            this.activeDocument = doc;
            if (this.activeDocument != null) {
                this.activeDocument.getModel().getDocument().addModelListener(this);
                // Initial values come from the CONSTRUCT mode canvas info. Passing null detaches
                // the listener but leaves the fields showing the last values.
                syncValues(this.activeDocument.getCanvasInfo(VmDocumentView.ViewMode3D.CONSTRUCT));
            }
        }
        
        private void syncValues(MsgCanvasInfo values)
        {
            // All fields share one inspector document, so locking through any field such as
            // transSnapToggle locks them all.
            WmiMathDocumentModel doc = this.transSnapToggle.getDocument();
            WmiModelLock.writeLock(doc, true);
            try {
            	// sync up all the values based on the values provided
            	setValues(values);

                // run the update to tell the view to refresh the visuals
                doc.update(null);
            }
            catch (WmiNoReadAccessException ex) {
                WmiConsoleLog.logMessage(this, ex.getLocalizedMessage());
            }
            catch (WmiNoWriteAccessException ex) {
                WmiConsoleLog.logMessage(this, ex.getLocalizedMessage());
            }
            catch (WmiNoUpdateAccessException ex) {
                WmiConsoleLog.logMessage(this, ex.getLocalizedMessage());
            }
            finally {
                WmiModelLock.writeUnlock(doc);
            }
        }
        
        /**
         * Sync all the values based on the values provided
         * @param values
         * @throws WmiNoWriteAccessException 
         * @throws WmiNoReadAccessException 
         */
        public void setValues(MsgCanvasInfo values) throws WmiNoWriteAccessException, WmiNoReadAccessException
        {
			// Each snapping checkbox and the editable state of its delta field are taken from the
			// same flag, so they always agree after a sync.
			transSnapToggle.setSelected(values.isTransSnapping());
			transSnapDeltaField.addAttribute("editable", values.isTransSnapping());
			transSnapDeltaField.setValue(DagUtil.createFloatDag(values.getTransSnapDelta()));
				
			rotSnapToggle.setSelected(values.isRotSnapping());
			rotSnapDeltaField.addAttribute("editable", values.isRotSnapping());
			// Rotation goes through getDagForRotation so that, for example, a delta of Pi/4 is
			// shown symbolically rather than as 0.785...; the other values are shown as plain
			// floats.
			rotSnapDeltaField.setValue(getDagForRotation(values.getRotSnapDelta()));
			
			baseRadiusField.setValue(DagUtil.createFloatDag(values.getBallRadius()));
			
			gridExtentsField.setValue(DagUtil.createFloatDag(values.getGridExtents()));
			gridSpacingField.setValue(DagUtil.createFloatDag(values.getGridSpacing()));
			
			viewTransitionAnimationToggle.setSelected(values.isViewChangeAnimation());
        }
        
        // Expresses the rotation as a multiple or fraction of Pi when close enough, otherwise as a float
        private Dag getDagForRotation(float rotation)
        {
        	// Divides by Pi, takes the reciprocal when the result is below 1, and rounds to test
        	// for an integer. For example, rotation Pi/4 gives 0.25, then 4, and matches; rotation
        	// 2Pi gives 2 and matches without inversion; rotation Pi gives 1 and returns PI_DAG.
        	// Zero inverts to infinity and never matches. Any negative rotation gives a negative
        	// tolerance, so it always falls through to the plain float.
        	Dag convertedRotation;
			
			float normalizedRotation = rotation / PI;
			
			boolean inverse = normalizedRotation < 1f;
			
			if ( inverse ) {
				normalizedRotation = 1 / normalizedRotation;
			}
			
			float roundRotation = Math.round(normalizedRotation);
			
			// The tolerance scales with the rounded value, so larger multiples allow a larger
			// absolute error.
			if( Math.abs(roundRotation - normalizedRotation) < (TOLERANCE * roundRotation) ) {
				// we're close to a multiple/division of pi vlaue, assuming it
				if( roundRotation != 1 ) {
					Dag roundRotationDag = DagUtil.createIntDag( (int) roundRotation );
					
					if( inverse ) {
						// Reciprocal case: Pi is combined with the integer n found above, as for a
						// rotation of Pi/n.
						convertedRotation = Dag.createDag( 3, new Dag[] {PI_DAG, roundRotationDag}, null, false);
					} else {
						// Multiple case: n is combined with ONE, PI_DAG and ONE, as for a rotation
						// of n times Pi.
						convertedRotation = Dag.createDag( 14, new Dag[] {roundRotationDag, DagConstants.ONE, PI_DAG, DagConstants.ONE}, null, false);
					}
				} else {
					convertedRotation = PI_DAG;
				}
			} else {
				convertedRotation = DagUtil.createFloatDag( rotation );
			}

			return convertedRotation;
        }

        /**
         * Called by any edit field after the user changes it. The field text is parsed under a
         * lock on the field, evaluated to a float, and written to the matching setting of both
         * canvas modes.
         */
        public void notifyUpdate(VmInspectorEditFieldModel field)
        {
            // get a float (as best we can) representation of the new value
        	Dag parameter = null;
            WmiModelLock.writeLock(field, true);
            try {
                // If parsing throws, parameter stays null and is still passed to evalf; if evalf
                // then throws, the method logs and returns without changing any setting.
                parameter = field.parseParameterValue();
            }
            catch (WmiNoReadAccessException ex) {
                WmiConsoleLog.logMessage(this, ex.getLocalizedMessage());
            }
            catch (WmiNoWriteAccessException ex) {
                WmiConsoleLog.logMessage(this, ex.getLocalizedMessage());
            }
            finally {
                WmiModelLock.writeUnlock(field);
            }
            Float value = 0.0f;
            try {
                // just use evalf to get the current float value, 
                // we won't worry about underflow/overflow as that's a bug for later
            	value = (float)VmSyntaxTools.evalf(parameter);
            }
            catch (Exception ex) {
                WmiConsoleLog.logMessage(this, ex.getLocalizedMessage());
                return;
            }
            
            // now assign the value to all the needed field and update the DMT
            MsgCanvasInfo constructParam = (activeDocument == null ? null : activeDocument.getCanvasInfo(VmDocumentView.ViewMode3D.CONSTRUCT) );
            MsgCanvasInfo playbackParam = (activeDocument == null ? null : activeDocument.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK) );
            // Both modes get the same value so construction and playback stay consistent; entries
            // are null when no document is active.
            MsgCanvasInfo[] params = new MsgCanvasInfo[] {constructParam, playbackParam};
            boolean needsUpdate = false;
            // Fields are identified by reference. Only the grid extent and spacing changes set
            // needsUpdate, because they change the grid geometry; the radius and snap deltas are
            // only stored.
            if (field == baseRadiusField) {
            	for( MsgCanvasInfo config : params ) {
            		if( config != null )
            			config.setBallRadius(value);
            	}
            }
            else if (field == gridExtentsField) {
            	for( MsgCanvasInfo config : params ) {
            		if( config != null )
            			config.setGridExtent(value);
            	}
                needsUpdate = true;
            }
            else if (field == gridSpacingField) {
            	for( MsgCanvasInfo config : params ) {
            		if( config != null )
            			config.setGridSpacing(value);
            	}
                needsUpdate = true;
            }
            else if (field == rotSnapDeltaField) {
            	for( MsgCanvasInfo config : params ) {
            		if( config != null )
            			config.setRotSnapDelta(value);
            	}
            }
            else if (field == transSnapDeltaField) {
            	for( MsgCanvasInfo config : params ) {
            		if( config != null )
            			config.setTransSnapDelta(value);
            	}
            }
            
            // Rebuilds the grid of whatever canvas the frame window's panel shows, using that
            // panel's own canvas info; this happens even when no active document received the
            // value, and nothing happens if the panel, view, info or builder is missing.
            if( needsUpdate ) {
            	// real hack to get it to redraw, this _could_ redraw more than necessary, but it will get done
            	MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
            	
            	if( panel != null ) {
            		VmDocumentView activeView = panel.getActiveDocument();
            		MsgCanvasInfo activeInfo = panel.getCanvasInfo();
            		
            		if( activeView != null && activeInfo != null ) {
            			MsgCanvasImplementor builder = panel.getBuilder();
            			
            			if( builder != null ) {
            				builder.makeCurrentViewGrid(activeInfo, false, false);
            			}
            		}
            	}
            }
        }
        
        /**
         * Called when a checkbox is clicked; it updates the related field's editable state and
         * then stores the flag in both canvas modes.
         */
        public void actionPerformed(VmInspectorButtonModel button)
        {
            // Each snapping toggle controls its delta field; the animation toggle has no companion
            // field, so the attribute is written on the toggle itself.
            WmiModel snapAttr = null;
            if (button == this.transSnapToggle) {
                snapAttr = this.transSnapDeltaField;
            }
            else if (button == this.rotSnapToggle) {
                snapAttr = this.rotSnapDeltaField;
            }
            else if(button == this.viewTransitionAnimationToggle) {
            	snapAttr = this.viewTransitionAnimationToggle;
            }
            boolean selected = button.getSelected();
            if (snapAttr != null) {
                // Uses the outer helper because this is called outside any lock; it takes the
                // inspector document lock only if it is not already held.
                MsgVisualizationSettingsInspector.addAttributeAndUpdate(snapAttr, 
                        "editable", 
                        selected);
            }
            
            MsgCanvasInfo constructParam = (activeDocument == null ? null : activeDocument.getCanvasInfo(VmDocumentView.ViewMode3D.CONSTRUCT) );
            MsgCanvasInfo playbackParam = (activeDocument == null ? null : activeDocument.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK) );
            MsgCanvasInfo[] params = new MsgCanvasInfo[] {constructParam, playbackParam};
            // Flags are written only when a document is active; otherwise just the inspector's own
            // state changes.
            for (MsgCanvasInfo param : params) {
            	if( param != null ) {
					if( button == this.transSnapToggle) {
						param.setTransSnapping(selected);
					}
					else if( button == this.rotSnapToggle ) {
						param.setRotSnapping(selected);
					}
					else if( button == this.viewTransitionAnimationToggle) {
						param.setViewChangeAnimation(selected);
					}
            	}
            }
        }
        
        public void stateChanged()
        {
            // no-op
        }

        public void updateNotify(WmiModel model) throws WmiNoReadAccessException
        {
            // Reacts only when the notifying model is the active view's own model (reference
            // equality); other models in that document are ignored. This sync uses getCanvasInfo()
            // without a mode, unlike setActiveDocument, which reads CONSTRUCT explicitly.
            if (this.activeDocument != null) {
                if (model == this.activeDocument.getModel()) {
                    syncValues(this.activeDocument.getCanvasInfo());
                }
            }
        }

        /**
         * The remaining listener callbacks are required by WmiModelListener, but only updateNotify
         * drives a re-sync.
         */
        public void createEditNotify(WmiUndoableEdit edit){/*no-op*/}
        public void createNotify(WmiModel model) throws WmiNoReadAccessException{/*no-op*/}
        public void destroyNotify(WmiModel model){/*no-op*/}
        public void endEditNotify(WmiUndoableEdit edit){/*no-op*/}
        public void positionUpdateNotify(WmiModel model, int changedChildIndex, boolean positionVisualEffect) throws WmiNoReadAccessException {/*no-op*/}
        public void redoNotify(WmiUndoableEdit edit){/*no-op*/}
        public void releaseEditNotify(WmiUndoableEdit edit){/*no-op*/}
        public void removeNotify(WmiModel model){/*no-op*/}
        public void undoNotify(WmiUndoableEdit edit){/*no-op*/}
        public void updateBeginNotify(WmiModel model){/*no-op*/}
        public void updateCompleteNotify(WmiModel model){/*no-op*/}
    }


	/**
	 * Sets the displayed base radius directly under a lock on the radius field and refreshes the
	 * inspector document; the value is not written to any canvas info here, and failures go to
	 * WmiErrorLog rather than the console log.
	 */
	public void setBaseRadius(float baseRadius)
	{
        try {
        	WmiModelLock.writeLock(inspectorDoc.baseRadiusField, true);
        	
        	Dag radius = DagUtil.createFloatDag(baseRadius);
        	
        	inspectorDoc.baseRadiusField.setValue(radius);
        	
            WmiMathDocumentModel document = inspectorDoc.baseRadiusField.getDocument();
            document.update(null);
        }
        catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        catch (WmiNoWriteAccessException e1) {
            WmiErrorLog.log(e1);
        }
        catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        }
        finally {
            // The unlock is in finally so the field's lock is released even when setValue or
            // update throws.
            WmiModelLock.writeUnlock(inspectorDoc.baseRadiusField);
        }
	}
}
