package com.tallezo.visualmodeling.controller.palettes;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteButtonDnDManager;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.components.VmUserPalette;
import com.tallezo.visualmodeling.controller.VmClipboardManager;
import com.tallezo.visualmodeling.controller.VmNameValidator;
import com.tallezo.visualmodeling.controller.VmSelectionBuilder;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.MsgMultibodyAttribute;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmScalableModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;
import com.tallezo.visualmodeling.view.VmCanvasView;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.visualmodeling.view.VmProbeView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

/**
 * Manages Drag and Drop between palette buttons
 * and components or diagrams.
 *
 */
public class VmPaletteButtonDnDManager extends WmiPaletteButtonDnDManager {

    private static final String RESOURCES = "com.tallezo.visualmodeling.controller.resources.VmController";
    private static final String DIALOG_RESOURCES = "com.tallezo.visualmodeling.controller.palettes.resources.Palette-Popup";

    private static final int DIAGRAM_ICON_SIZE = 40;

    // undoable edit names
    private static final String INSERT_COMPONENT_UNDO_NAME;
    private static final String INSERT_ICON_UNDO_NAME;
    private static final String REPLACE_COMPONENT_UNDO_NAME;

    private static final Set<String> NEEDS_FRAME_A = new HashSet<String>();
    private static final Set<String> NEEDS_FRAME_B = new HashSet<String>();
    private static final Set<String> NEEDS_FRAME_A_B_APART = new HashSet<String>();
    private static final Set<String> NEEDS_FRAME_A_B_TOGETHER = new HashSet<String>();
    static {
    	// if only frame_a is required, the position should
    	// be the input argument position.
    	NEEDS_FRAME_A.add("DFP.Mech.Bodies.RigidBody");
    	// if only frame_b is required, the position should
    	// be the input argument position.
    	NEEDS_FRAME_B.add("DFP.Mech.Bodies.FixedFrame");
    	// if frame_a and frame_b are different, frame_a should 
    	// be the input argument position, frame_b should be 
    	// a position which has a little spaces with frame_a.
    	NEEDS_FRAME_A_B_APART.add("DFP.Mech.Bodies.RigidBodyFrame");
    	NEEDS_FRAME_A_B_APART.add("DFP.Mech.Bodies.FlexibleBeam");    	
    	// if frame_a and frame_b are the same, they will both be
    	// the input argument position.
    	NEEDS_FRAME_A_B_TOGETHER.add("DFP.Mech.Joints.Cylindrical");
    	NEEDS_FRAME_A_B_TOGETHER.add("DFP.Mech.Joints.FreeMotion");
    	NEEDS_FRAME_A_B_TOGETHER.add("DFP.Mech.Joints.Planar");
    	NEEDS_FRAME_A_B_TOGETHER.add("DFP.Mech.Joints.PrescribedRotation");
    	NEEDS_FRAME_A_B_TOGETHER.add("DFP.Mech.Joints.PrescribedTranslation");
    	NEEDS_FRAME_A_B_TOGETHER.add("DFP.Mech.Joints.Prismatic");
    	NEEDS_FRAME_A_B_TOGETHER.add("DFP.Mech.Joints.Revolute");
    	NEEDS_FRAME_A_B_TOGETHER.add("DFP.Mech.Joints.Spherical");
    	NEEDS_FRAME_A_B_TOGETHER.add("DFP.Mech.Joints.Universal");
    	NEEDS_FRAME_A_B_TOGETHER.add("DFP.Mech.Joints.XYZTranslational");
    }
    static {
        WmiResourcePackage res = WmiResourcePackage.getResourcePackage(RESOURCES);

        INSERT_COMPONENT_UNDO_NAME = res.getStringForKey("Insert_Component");
        INSERT_ICON_UNDO_NAME = res.getStringForKey("Insert_Icon");
		REPLACE_COMPONENT_UNDO_NAME = res.getStringForKey("Replace_Component");

    }

    public VmPaletteButtonDnDManager() {
        super(new VmPaletteButtonDragListener());
    }

    /**
     * Handle the end of the drag and drop.  In this case,
     * we remove the drop marker
     */
    private static class VmPaletteButtonDragListener extends PaletteButtonDragListener {

        public void dragDropEnd(DragSourceDropEvent dsde) {
            super.dragDropEnd(dsde);
            // The drop marker is released after the base class finishes, whether or not the drop
            // succeeded.
            VmClipboardManager.releaseDropMarker();
        }

        public void dragGestureRecognized(DragGestureEvent evtDrag) {
            InputEvent evtTrigger = evtDrag.getTriggerEvent();

            // Only start a drag for the first mouse button
            if ((evtTrigger instanceof MouseEvent) &&  (((MouseEvent) evtTrigger).getButton() == MouseEvent.BUTTON1)) {
                Transferable t = PALETTE_BUTTON_TRANSFERABLE;

                Component c = evtDrag.getComponent();
                VmButton button = null;
                // perform dnd only if the button has a Modelica model or a submodel
                if (c instanceof VmButton) {
                    button = (VmButton)c;
                    // A button with neither a Modelica model nor a submodel starts no drag.
                    if (button.getModelicaModel() != null || button.getSubmodel() != null) {

                        dragButton = button;
                        // dragSourceView is cleared so the drop is handled as coming from a
                        // palette button.
                        dragSourceView = null;

                        if (DragSource.isDragImageSupported()) {
                            Dimension size = null;
                            Icon icon = dragButton.getIcon();
                            dragButton.getSize();
                            int x = 0;
                            int y = 0;

                            if (icon != null) {
                                size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
                            }
                            else {
                                size = dragButton.getSize();
                            }

                            // create a buffered image that has transparent background
                            // to load into the drag cursor
                            BufferedImage buffer = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
                            Graphics2D g = buffer.createGraphics();
                            Composite save = g.getComposite();
                            g.setComposite(AlphaComposite.Clear);
                            g.fillRect(0, 0, size.width, size.height);
                            g.setComposite(save);

                            g.setFont(dragButton.getFont());
                            g.setColor(Color.black);

                            if (icon != null) {
                                icon.paintIcon(dragButton, g, x, y);
                            }
                            else {
                                // Without an icon the button text is drawn 10 pixels above the
                                // bottom, so a button under 10 pixels high draws it above the
                                // image.
                                g.drawString(dragButton.getText(), 0, size.height - 10);
                            }

                            g.dispose();
                            // The negative offset centres the drag image on the cursor, e.g. a 32
                            // by 32 icon gives (-16,-16).
                            Point center = new Point(-size.width/2, -size.height/2);
                            // On Windows a null cursor lets the platform pick the drag cursor;
                            // elsewhere the copy-drop cursor is used.
                            evtDrag.startDrag(RuntimePlatform.isWindows() ? null : DragSource.DefaultCopyDrop, buffer, center, t, null);
                        } else {
                            // No drag image support: start the drag with the cursor only
                            evtDrag.startDrag(RuntimePlatform.isWindows() ? null : DragSource.DefaultCopyDrop, t);
                        }
                    }
                }
            }
        }

        public void dragExit(DragSourceEvent dse) {
            // Leaving the target also releases the marker, so it does not stay drawn outside it.
            VmClipboardManager.releaseDropMarker();
        }
    }

    /**
     * When the button is dropped, this method gets invoked.  It then handles
     * component drops on targets, and in this case, it is a VmDocumentView.
     * @param view the document view where we dropped the button.
     * @see com.tallezo.mathdoc.controller.view.palettes.WmiPaletteButtonDnDManager#handleButtonDrop(com.tallezo.mathdoc.view.WmiMathDocumentView)
     */
    @Override
    public boolean handleButtonDrop(WmiMathDocumentView view) {
        boolean insertedComponent = false;

        // Nothing is inserted without a drop marker position
        Point p = VmClipboardManager.getDropMarkerPosition();

        // A drop needs both a drop marker position and a VmButton as the drag source; otherwise
        // false is returned and no undoable edit is opened.
        if (p != null && dragButton instanceof VmButton) {

            VmButton button = (VmButton)dragButton;

            VmSubmodel model = button.getSubmodel();
            String modelName = button.getModelName();

            Vector3f point3D = VmClipboardManager.getDropPoint3D();
            // Without a 3D drop point, an icon under the drop point may be replaced
            boolean replaceExistingIcon = point3D == null;
                         
            VmDocumentModel document = (VmDocumentModel)view.getModel();
            // Every edit made by addComponent and the attachment step is grouped into one undoable
            // edit, which is closed even when nothing was inserted.
            document.startUndoableEdit(INSERT_COMPONENT_UNDO_NAME);
            insertedComponent = addComponent(view, model, modelName, p, point3D, replaceExistingIcon );
            if ( insertedComponent ) {

                // User library buttons add their attachments only after a successful insert,
                // inside the same undoable edit.
                if ( button instanceof VmUserPalette.UserLibraryPaletteButton ) {
                    ((VmUserPalette.UserLibraryPaletteButton)button).addAttachments(document);
                }
            }
            document.endUndoableEdit();
        }
        return insertedComponent;
    }
    
    /**
     * 
     * @param view, the drop view
     * @param model, the submodel to insert, or null to load it from its library
     * @param modelName, the component model name
     * @param p, drop point
     * @param point3D Vector of drop point coordinates, (x, y, z) 
     * @param replaceExistingIcon whether an existing icon under the drop point should be replaced
     * @return if succeed, return true
     * 
     */
    public boolean addComponent(WmiMathDocumentView view, VmSubmodel model, String modelName, Point p, Vector3f point3D, 
    		boolean replaceExistingIcon) {
    	boolean insertedComponent = false;
        WmiMathDocumentModel document = (WmiMathDocumentModel)view.getModel();
        VmModelicaLibrary lib = null;

        if ( modelName != null && model == null ) {
            lib = VmModelicaLibrary.findLibrary(modelName);
        }

        if ( model != null || lib != null ) {
            // All model changes below run under the document write lock, which the finally block
            // releases on every exit, including the early return.
            if ( WmiModelLock.writeLock( document, true ) ) {
                try {
                    // If we don't already have a model, load the library and try again
                    if ( model == null ) {
                        // A failed library load ends the insert with false; resolveSubmodel then
                        // loads any models the new one refers to.
                        model = lib.insertLibraryModel((VmDocumentModel)document, modelName, false);
                        if ( model == null ) {
                            return insertedComponent;
                        }
                        resolveSubmodel(model);
                    }

                    // update global parameter inspector
                    VmDocumentModel docModel = (VmDocumentModel)document;
                    if(docModel.updateGlobalParameters(modelName)){
                        VmDockPanel panel = VisualModelerFrameWindow.getDockPanel();
                        if(panel != null){
                        	if(view instanceof VmDocumentView){
                                panel.invalidateInspector();
                                panel.notifyParameterInspector((VmDocumentView)view, null);
                        	}	
                        }
                    }
          
                    // Create the new icon model from the icon canvas of the submodel
                    VmCanvasModel iconCanvasModel = model.getIconCanvas();
                    if (iconCanvasModel != null) {
                        if ( view instanceof VmDocumentView ) {
                            VmDocumentView docView = (VmDocumentView)view;
                            VmNavigationToolbar breadcrumb = VisualModelerFrameWindow.getNavigationToolbar();
                            VmSubmodel parentModel = null;

                            // If we have a breadcrumb, use it to figure out the parent.  If that
                            // didn't work, use the active model of the document view
                            if ( breadcrumb != null ) {
                                parentModel = breadcrumb.getActiveSubmodel();
                            }

                            // The active model of the document view is cast to VmSubmodel, so it
                            // is expected to be a submodel when there is no breadcrumb submodel.
                            if ( parentModel == null ) {
                                WmiModel canvas = docView.getActiveModel();
                                parentModel = (VmSubmodel)canvas;
                            }
                            int layer = docView.getActiveLayer();

                            // A component is inserted only on the diagram layer (0)
                            if ( layer == 0 ) {
                                WmiMathDocumentView docview = view.getDocumentView();
                                VmDiagramModel subModel = parentModel.getDiagramCanvas();

                                // look for an existing icon under the drop point to replace
                                VmIconView iconView = null;
                                // The replace path is only taken when replaceExistingIcon is true and
                                // an icon lies under the drop point.
                                if (replaceExistingIcon) {
                                	iconView = getIcon(docview, p);
                                }
                                
                                if (subModel.enableComponentInsert(modelName)){
                                    VmIconModel newModel = new VmIconModel(document, iconCanvasModel);
                                    newModel.setModelName(modelName);

                                    // create the persistent attributes that define the 
                                    // name of the component instance               
                                    String fullName = createComponentName(newModel, subModel, modelName);   
                                    // Parameters go into the multibody attributes before
                                    // resolveParameters, which must see the final component name.
                                    update3DParameters(parentModel, modelName, fullName, point3D);
                                    newModel.resolveParameters();
                                    
                                    //update the graphical parameters for the above insertion methods
                                    if(point3D != null){
                                    	// Only rigid bodies, flexible beams and fixed frames
                                    	// receive an initial position from the 3D drop point.
                                    	if (modelName.equals("DFP.Mech.Bodies.RigidBody") || modelName.equals("DFP.Mech.Bodies.FlexibleBeam")){
                                    		MsgViewUtil.updateICType(newModel, "MechTranTree", MsgViewUtil.ICType.GUESS);	
                                    		// set the initial position
                                    		MsgViewUtil.updateModel3FloatParameter(newModel, point3D, "InitPos");
                                    	}
                                    	else if (modelName.equals("DFP.Mech.Bodies.FixedFrame")){
                                    		MsgViewUtil.updateModel3FloatParameter(newModel, point3D, "InitPos");
                                    	}
                                    }
                                    if (iconView != null){
                            			VmIconModel iconModel = (VmIconModel) iconView.getModel();
                            			String selectedModelName = iconModel.getModelName();
                            			// make sure that the icon model is different
                            			if (selectedModelName != null && !selectedModelName.equals(modelName))
                            				insertedComponent = replaceIcon(iconView, newModel);
                                    }                                        
                                    else{    
                                    	insertedComponent = insertIcon(subModel, newModel, p);
                                    	// select the icon that is just added
                                        VmSelectionBuilder b = new VmSelectionBuilder((VmDocumentView)view);
                                        Set workingSet = new HashSet();
                                        workingSet.add(newModel);
                                        WmiSelection wmiSel = b.createAggregateSelection(workingSet);
                                        G2DView g2Sel = null;                                	
                                        if (wmiSel instanceof G2DSelection)
                                            g2Sel = ((G2DSelection)wmiSel).getFirstSelectedView();                                	
                                        if (g2Sel != null){
                                        	// The selected view's parent is cast to G2DCanvasView,
                                        	// which the tool expects to own the selection.
                                        	G2DCanvasView canvasView = (G2DCanvasView)g2Sel.getParentView();
                                            docview.getDrawingContext().getToolContext().getSelectionTool().setSelection(canvasView, (G2DSelection)wmiSel); 
                                        }
                                    }
                                } else {
                                    // The component cannot be inserted here.  Beep
                                    // and show a dialog that tells the user why.
                                    Toolkit.getDefaultToolkit().beep();

                                    VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
                                    WmiMessageDialog dialog = new WmiMessageDialog(DIALOG_RESOURCES, frame);
                                    // The option and message type codes are passed straight to
                                    // WmiMessageDialog; the title and message are resource keys
                                    // from DIALOG_RESOURCES.
                                    dialog.setOptionType(0);
                                    dialog.setMessageType(102);
                                    dialog.setTitle("Insert_Subsystem_Error_Title");
                                    dialog.setMessage("Insert_Subsystem_Error_Message");
                                    dialog.showDialog();
                                }
                            } else if ( layer == 1 ) {

                                // Icon layer: append the content of this canvas to the icon canvas
                                // of the currently active submodel
                                VmCanvasModel canvasModel = parentModel.getIconCanvas();

                                int childCount = iconCanvasModel != null ? iconCanvasModel.getChildCount() : 0;
                                // Only scalable children are copied; each copy is appended and
                                // then given the icon canvas as parent.
                                for ( int i = 0; i < childCount; i ++) {
                                    WmiModel childModel = iconCanvasModel.getChild(i);

                                    if ( childModel instanceof VmScalableModel ) {
                                        WmiModel newChild = ((VmScalableModel)childModel).createCopy();
                                        canvasModel.appendChild(newChild);
                                        newChild.setParent(canvasModel);
                                    }
                                }

                                document.markDirty(document);
                                document.update(INSERT_ICON_UNDO_NAME);
                            }

                            docView.grabFocus();
                        }
                    }
                }
                catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }
                catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                }
                catch (WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                }
                catch(IOException ex) {
                    WmiErrorLog.log(ex);
                }
                finally {
                    WmiModelLock.writeUnlock( document );
                }
            }
        }
        return insertedComponent;
    }
    
    /**
     * Recursively loads and resolves every model referenced by icons in the diagram canvas that
     * the document does not yet contain.
     */
    private void resolveSubmodel(VmSubmodel subModel)
        throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {

        VmModelReader.resolveSubsystemParameters(subModel);

        // need to retrieve all of the models referenced by this one, if they are not already in the doc
        Set modelNames = new HashSet();

        VmDiagramModel diagramCanvas = subModel.getDiagramCanvas();
        int childCount = diagramCanvas.getChildCount();
        for (int i = 0; i < childCount; i ++) {
            WmiModel child = diagramCanvas.getChild(i);

            if ( child instanceof VmIconModel ) {
                modelNames.add(((VmIconModel)child).getModelName());
            }
        }

        VmDocumentModel doc = (VmDocumentModel)subModel.getDocument();
        if ( !modelNames.isEmpty() ) {
            for (Iterator it = modelNames.iterator(); it.hasNext(); ) {
                String modelName = (String)it.next();
                VmSubmodel model = doc.getSubmodel(modelName);
                if ( model == null ) {
                    VmModelicaLibrary lib = VmModelicaLibrary.findLibrary(modelName);
                    if (lib != null) {
                        model = lib.insertLibraryModel(doc, modelName, false);
                    }
                }

                // Each referenced model is resolved again even if it was already in the document,
                // so a cycle between models would recurse without end.
                if ( model != null ) {
                    resolveSubmodel(model);
                }
            }

            // Force the icons to update
            for (int i = 0; i < childCount; i ++) {
                WmiModel child = diagramCanvas.getChild(i);

                if ( child instanceof VmIconModel ) {
                    ((VmIconModel)child).resolveState();
                }
            }
        }
    }
    
    private boolean getParamsByClassname(Map<String, float[]> floatMap, String modelName, String fullName, Vector3f point3D){
        Quaternion q = new Quaternion();
        // The last four entries hold the components of a default Quaternion; toArray below
        // overwrites only the first three with the position.
        float[] floatArray = new float[]{0, 0, 0, 
        		q.x, q.y, q.z, q.w   
        };
        boolean updateParameters = false;
    	//FOR Rigidbody 
    	if (NEEDS_FRAME_A.contains(modelName)){
            updateParameters = true;
            point3D.toArray(floatArray);
            floatMap.put(fullName + ".frame_a", floatArray);
    	}
    	//FOR FixedFrame
    	else if (NEEDS_FRAME_B.contains(modelName)){
            updateParameters = true;
            point3D.toArray(floatArray);
            floatMap.put(fullName + ".frame_b", floatArray);
    	}    	
    	//FOR RigidBodyFrame, FlexibleBeam
    	else if (NEEDS_FRAME_A_B_APART.contains(modelName)){
            updateParameters = true;
            point3D.toArray(floatArray);
            floatMap.put(fullName + ".frame_a", floatArray);
            // The copy keeps the same rotation entries, and frame_b is placed one unit along x
            // from frame_a. A drop at (2, 0, 5) puts frame_b at (3, 0, 5).
            float[] floatArray2 = floatArray.clone();
            Vector3f dropPoint2 = point3D.add(new Vector3f(1, 0, 0)); 
            dropPoint2.toArray(floatArray2);
            floatMap.put(fullName + ".frame_b", floatArray2);        	
    	}
    	//FOR joints such as Universal, Spherical, Revolute
    	else if (NEEDS_FRAME_A_B_TOGETHER.contains(modelName)){
            updateParameters = true;
            point3D.toArray(floatArray);
            // Both keys map to the same array instance, so changing one entry later changes the
            // other too.
            floatMap.put(fullName + ".frame_b", floatArray);
            floatMap.put(fullName + ".frame_a", floatArray);  
    	}
    	return updateParameters;
    }

    private void update3DParameters(final VmSubmodel subModel, String modelName
    		, String fullName, Vector3f point3D ) throws WmiNoReadAccessException{

        // Names inside a construct view are qualified as "<construct name>::<component name>"; at
        // the top level the name stays bare.
        String prefix = "";
        WmiModelObserver obs = subModel.getObserver();
        while (obs != null) {
            if ( obs instanceof MsgConstructView ) {
            	prefix = ((MsgConstructView)obs).getFullyQualifiedName();            	
                break;
            }
            obs = obs.getNextObserver();
        }
        
        if(!prefix.equals("")){
        	prefix += "::";
        }
    	fullName = prefix + fullName;

    	if(point3D != null){
            VmDocumentAttributeSet attributeSet = null;
            MsgMultibodyAttribute bodyAttrs = null;
            // Missing document or attributes skip the 3D update silently; the component is still
            // inserted.
            if(subModel == null || subModel.getDocument() == null || subModel.getDocument().getAttributes() == null) 
                return;
            attributeSet = (VmDocumentAttributeSet)subModel.getDocument().getAttributes();
            bodyAttrs = attributeSet.getMultibodyAttribute(); 
            if(bodyAttrs == null){
              return;
            }
            // give 3D structures a default initial position
            Map<String, float[]> floatMap = new LinkedHashMap<String, float[]>();
            // The component is marked assembled only when its model name is in one of the frame
            // sets.
            if(getParamsByClassname(floatMap, modelName, fullName, point3D)){
                // update name and assembled
            	bodyAttrs.setAssembled(fullName, true);
                // update positions
                for(String key : floatMap.keySet()){
                	float[] floatArray = floatMap.get(key);
                    bodyAttrs.setPosition(key, floatArray);
                }
            }
    	}
    }

	private String createComponentName(VmIconModel model, VmDiagramModel subModel, String modelName) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        String baseName = null;
        boolean includeNumber = true;

        VmDocumentModel doc = (VmDocumentModel)model.getDocument();
        VmSubmodel subsystem = doc.getSubmodel(modelName);
        baseName = modelName;

        if ( subsystem != null ) {
            VmSubmodel.VmSubmodelAttributeSet subAttributes =
                (VmSubmodel.VmSubmodelAttributeSet)subsystem.getAttributesForRead();
            baseName = subAttributes.getDefaultComponentName();

            // If no default component name was provided, then let's make one
            // that makes reasonable sense
            if ( baseName == null ) {
                // if the component has multiple names, concatenate all capitals
                    boolean isLibrary = subsystem.isLibrary();

                    // Only library submodels get the generated abbreviation; otherwise baseName
                    // stays null and falls back to the full model name below.
                    if ( isLibrary ) {
                        StringBuffer sb = new StringBuffer();
                        int startPoint = 0;
                        int length = modelName.length();
                        int sepPoint = modelName.lastIndexOf('.');

                        if ( sepPoint >= 0 ) {
                            startPoint = sepPoint + 1;
                        }

                        // Only the part after the last dot is scanned. For
                        // "DFP.Mech.Bodies.RigidBody" the capitals give "RB".
                        for (int i = startPoint; i < length; i ++) {
                            char ch = modelName.charAt(i);

                            if ( Character.isUpperCase(ch) || Character.isDigit(ch) ) {
                                sb.append(ch);
                            }
                            else if ( ch >= 32768 ) {
                                sb.append(ch);
                            }
                        }

                        if ( sb.length() > 0 ) {
                            baseName = sb.toString();
                        } else {
                            // if we found no capital letters, then let's just use the first character
                            baseName = Character.toString(modelName.charAt(0));
                        }
                    }
            } else {
                // A default instance name was provided: try it first
                // without appending a number.
                includeNumber = false;
            }

            // A base name that starts with a digit cannot be used as a component name, so it falls
            // back to the full model name below.
            if (baseName == null || baseName.length() <= 0 || !Character.isDigit(baseName.charAt(0))) {
                // base name is valid, keep it
            } else {
                // base name is not valid, set it to null so that it will get replaced later
                baseName = null;
            }

            if (baseName == null) {
                baseName = modelName;
            }
        }

        String name = null;
		// created components may have a namespace, to make a valid name
		// we remove the dot-separate names in front
		int dotLoc = baseName.lastIndexOf("."); //$NON-NLS-1$
		// The dot must be past the first character; a name such as ".X" keeps its leading dot
		// rather than becoming "X".
		if (dotLoc > 0) // if there is no valid name before the last ".", use the standard process
			baseName = baseName.substring(dotLoc + 1);

        int i = 1;
        // The loop ends only when the validator accepts a name, and the counter grows by one per
        // try. For base "RB" the tries are "RB1", "RB2" and so on.
        while ( name == null ) {
            // If we already have a number appended to the base name, then we need to insert
            // an _ character in between.
            if ( includeNumber ) {
                if ( baseName != null && baseName.length() > 0 ) {
                    char lastLetter = baseName.charAt(baseName.length() - 1);

                    if ( Character.isDigit(lastLetter) ) {
                        baseName = baseName + "_";
                    }
                }
            }

            String theName = includeNumber ? baseName + i : baseName;
            boolean nameAccepted = VmNameValidator.acceptName(doc, (VmSubmodel)subModel.getParent(), VmNameValidator.NameType.Component, theName, null, false);
            if (nameAccepted) {
                name = theName;
            }

            i += 1;

            // If the name without a number was tried, drop a trailing digit
            // before numbering
            if ( !includeNumber && baseName.length() > 1 && Character.isDigit(baseName.charAt(baseName.length() - 1)) ) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }

            // From the second try on, every candidate carries a number.
            includeNumber = true;
        }

        model.setComponentName(name);
        return name;
	}    
    
    public static boolean insertIcon(VmDiagramModel subModel, VmIconModel model, Point p)
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiNoUpdateAccessException {

        boolean insertedIcon = false;
        WmiMathDocumentModel doc = subModel.getDocument();

        // Update the VmIconModel with where we dropped this icon onto the page
        Rectangle2D rec = getBoundingRect(model);
        // The drop point is the icon centre, since getBoundingRect centres the rectangle on the
        // origin. Bounds of (-50,-25) to (50,25) scaled by 0.2 become a 20 by 10 box, placed from
        // (p.x-10, p.y-5).
        Rectangle2D.Float destRec = new Rectangle2D.Float((float)(p.x + rec.getMinX()), (float)(p.y + rec.getMinY()), (float)rec.getWidth(), (float)rec.getHeight());
        // The transform is computed and applied before the null check of subModel, and
        // getBoundingRect returns null when the submodel is missing.
        model.applyTransform(VmModelFactory.getTransform(model.getBounds2D(), destRec).getTransform());

        if (subModel != null) {
            insertedIcon = true;
            subModel.appendChild(model);

            doc.markDirty(doc);
            doc.markDirty(model);
            doc.update(INSERT_COMPONENT_UNDO_NAME);
        }
        return insertedIcon;
    }

    /**
     * Returns the icon canvas bounds of the model's submodel, scaled by 0.2 and
     * centered on the origin, or null if the submodel is not found.
     */
    public static Rectangle2D getBoundingRect(VmIconModel model) throws WmiNoReadAccessException {

        VmSubmodel vmodel = null;
        Rectangle2D.Float destRec = null;

        String modelName = model.getModelName();
        vmodel = ((VmDocumentModel) model.getDocument()).getSubmodel(modelName);
        if (vmodel != null){
            VmCanvasModel subIconModel = vmodel.getIconCanvas();
            Rectangle2D iconRectangle = subIconModel.getBounds2D();       	

            // Each edge is measured from the centre and scaled by 0.2. A 100 by 50 icon becomes 20
            // by 10 around the origin.
            float minX = (float)((iconRectangle.getMinX() - iconRectangle.getCenterX())*0.2);
            float minY = (float)((iconRectangle.getMinY() - iconRectangle.getCenterY())*0.2);
            float maxX = (float)((iconRectangle.getMaxX() - iconRectangle.getCenterX())*0.2);
            float maxY = (float)((iconRectangle.getMaxY() - iconRectangle.getCenterY())*0.2);
            destRec = new Rectangle2D.Float(minX, minY,
                    maxX - minX, maxY - minY);
        }          
        return destRec;
    }
    
    private boolean replaceIcon(VmIconView existingIcon, VmIconModel newModel) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiNoUpdateAccessException {
        boolean replacedComponent = false;
        boolean endUndo = false;

        VmDocumentModel document = (VmDocumentModel)newModel.getDocument();
        WmiMathDocumentView view = existingIcon.getDocumentView();
        VmIconModel existingModel = (VmIconModel)existingIcon.getModel();

        String oldTypeName = existingModel.getModelName();
        String newTypeName = newModel.getModelName();
                
        if (oldTypeName == null || oldTypeName.equals(newTypeName)){
        	return replacedComponent;
        }

        // Returns on this path go through endUndoableEdit; a rejected replacement reverts pending
        // updates before closing the edit.
        document.startUndoableEdit(REPLACE_COMPONENT_UNDO_NAME);
        endUndo = true;

        // When the new model's icon canvas is not yet available, unused subsystems are removed
        // first, and automatic removal is switched back on afterwards.
        if (VmCanvasView.getSubmodelCanvas(document, newModel.getModelName(), 1, view) == null){
            // need to delete all other unused subsystems before trying to create the new model
            document.autoremoveUnusedSubsystems(false);
            document.update(null);
            document.autoremoveUnusedSubsystems(true);        	
        }
        // create the new icon view
        VmIconView newIcon = new VmIconView(newModel, view);
        newIcon.updateView();
        newIcon.layoutView();

        // update all connections attached to this icon view
        List oldTypes = existingIcon.getConnectorTypes();
        List newTypes = newIcon.getConnectorTypes();

        // Replacement needs the same connector count and the same connector type at each index,
        // since connectors are paired by position.
        int numberOfConnections = oldTypes.size();
        // replace only if the number of connections is the same
        if (numberOfConnections == newTypes.size()) {
            replacedComponent = true;

            for (int i = 0; i < numberOfConnections; i++) {
                if (!((String)oldTypes.get(i)).equals(newTypes.get(i))) {
                    // the connection types are different
                    replacedComponent = false;
                    break;
                }
            }
        }

        if (replacedComponent) {
        	//update all connections
            List oldNames = existingIcon.getConnectorNames();
            List newNames = newIcon.getConnectorNames();
            
            // copy the new model's attributes onto the existing icon model
            VmIconModel iconModel = (VmIconModel)existingIcon.getModel();
            // The existing icon keeps its place and connections and takes the attributes of the
            // new model.
            iconModel.setAttributes(newModel.getAttributes());
            
            // grab the view of the diagram so that we can manipulate connections
            WmiCompositeView parentView = existingIcon.getParentView();
            if (parentView instanceof VmDiagramView) {
                VmDiagramView diagramView = (VmDiagramView)parentView;

                // update all connectors attached to the old icon
                for (int i = 0; i < numberOfConnections; i++) {
                    String oldConnectorName = (String)oldNames.get(i);
                    String newConnectorName = (String)newNames.get(i);
                    // Connections are renamed by index, so the i-th old connector maps to the i-th
                    // new one.
                    diagramView.renameConnector(oldConnectorName, newConnectorName);
                }

                // update any probes that are attached to this diagram
                int NumOfViews = diagramView.getChildCount();

                for (int i = 0; i < NumOfViews; i++) {
                    WmiView child = diagramView.getChild(i);

                    if (child instanceof VmProbeView) {
                        VmProbeModel probeModel = (VmProbeModel)((VmProbeView)child).getModel();
                        // Only probes with no connection model are renamed here, matched by port
                        // name against old connector names.
                        if (probeModel.getConnectionModel() == null) { // if nothing is connected to the probe

                            String probeInputName = probeModel.getPortName();
                            if (probeInputName != null) {
                                for (int j = 0; j < numberOfConnections; j++) {
                                    String oldConnectorName = (String)oldNames.get(j);
                                    String newConnectorName = (String)newNames.get(j);

                                    if (probeInputName.equals(oldConnectorName)) {
                                        probeModel.addAttribute(VmProbeModel.CONNECTION_NAME_KEY, newConnectorName);
                                        VmProbeModel.ProbeAttributeSet attSet = (VmProbeModel.ProbeAttributeSet)probeModel.getAttributes();
                                        attSet.getProbeInfo().setPin1(newConnectorName);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            document.update(REPLACE_COMPONENT_UNDO_NAME);
            document.endUndoableEdit();
            endUndo = false;
        }

        if ( endUndo ) {
            document.revertPendingUpdates();
            document.endUndoableEdit();
        }

        return replacedComponent;
    }
    
    /**
     * Returns the first icon, in child order, of the nearest canvas that contains the point, or
     * null when the nearest child is not a canvas or no icon contains the point.
     */
    public static VmIconView getIcon(WmiMathDocumentView view, Point point) {
        VmIconView iconView = null;
        // get the nearest child of level 1 under document, the child is the canvas parent of the icon
        WmiPositionedView childView = view.getNearestChildView(point);
        // now get the icon view in the canvas which contains the drop point.
        if (childView instanceof VmCanvasView) {
            VmCanvasView lowView = (VmCanvasView)childView;
            int NumOfViews = lowView.getChildCount();
            for (int i = 0; i < NumOfViews; i++) {
                WmiView lowChild = lowView.getChild(i);
                if ((lowChild instanceof VmIconView) && ((VmIconView) lowChild).contains(point)) {
                    iconView = (VmIconView)lowChild;
                    return iconView;                                	
                }
            }
        }
        return iconView;
    }	

}
