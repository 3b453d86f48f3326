/*
 * Shows a draggable 3D handle made of three arrow axes, three rotation rings and a central ball,
 * and uses it to move and rotate the construct views picked in the active document's selection. On
 * each selection change it works out which views may move together, snapshots their positions into
 * PositionData entries, and snaps itself onto the first fully selected view. Each handle node's
 * mouse controller drives a drag: dragSetup on press, update on every drag event, and updateModels
 * on release. update moves only scene nodes as a live preview; updateModels writes the result into
 * the models under write locks and then updates each touched document once. modelUpdated keeps the
 * handle in step with its attached view when the models change.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.renderer.Renderer;
import com.jme.scene.Node;
import com.jme.scene.shape.Cylinder;
import com.jme.scene.shape.Sphere;
import com.jme.scene.shape.Torus;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionChangeListener;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.MsgInteractiveNode;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.model.VmModel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.view.MsgCylindricalJointView;
import com.tallezo.visualmodeling.msg.view.MsgFlexibleBeamView;
import com.tallezo.visualmodeling.msg.view.MsgFreeMotionJointView;
import com.tallezo.visualmodeling.msg.view.MsgPathToGroundUtil;
import com.tallezo.visualmodeling.msg.view.MsgPlanarJointView;
import com.tallezo.visualmodeling.msg.view.MsgPosition;
import com.tallezo.visualmodeling.msg.view.MsgPositionedView;
import com.tallezo.visualmodeling.msg.view.MsgPrescribedRotationJointView;
import com.tallezo.visualmodeling.msg.view.MsgPrismaticJointView;
import com.tallezo.visualmodeling.msg.view.MsgRevoluteJointView;
import com.tallezo.visualmodeling.msg.view.MsgRigidBodyView;
import com.tallezo.visualmodeling.msg.view.MsgRotatableView;
import com.tallezo.visualmodeling.msg.view.MsgSphericalJointView;
import com.tallezo.visualmodeling.msg.view.MsgStlShapeView;
import com.tallezo.visualmodeling.msg.view.MsgUniversalJointView;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;
import com.tallezo.visualmodeling.msg.view.MsgXYZtranslationalJointView;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmSelection;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.MouseInputAdapter;

/* This is a 3D translation and rotation manipulator.
 */
public class Msg3Dmanipulator extends Msg3Dcontrol implements VmModel.ModelUpdateListener, WmiSelectionChangeListener {
    private static final long serialVersionUID = -4301133516424787043L;

    /**
     * Chooses which way the Z axis and the Z ring point; the same value is passed to buildCircles,
     * buildAxes and buildFreeMover.
     */
    protected boolean rightHanded;

    /**
     * The axis arrows are direct children of the manipulator, not of circlesNode, so they stay
     * aligned with the world axes while the rings turn with the attached view.
     */
    protected Node xAxis;
    protected Node yAxis;
    protected Node zAxis;

    /**
     * Ball handle at the origin; dragging it moves the manipulator in the camera's screen plane
     * rather than along one axis.
     */
    protected Node freeMover;
    
    /**
     * Parent of the three rings. Its local rotation is set from the attached view's node rotation,
     * and during a drag from the angles composed with attachedViewRotationType.
     */
    protected Node circlesNode;
    protected Node xCircle;
    protected Node yCircle;
    protected Node zCircle;

    /**
     * View whose node the manipulator mirrors; null while nothing is attached. Its snapshot is the
     * reference from which the rotation delta for all other views is measured.
     */
    protected MsgConstructView attachedView = null;

    /**
     * Every view that follows a drag, attachedView included; filled in notifySelectionChange and
     * read by updateViews, updateModels and modelUpdated.
     */
    private Set<MsgConstructView> views = new HashSet<MsgConstructView>();
    /**
     * One snapshot per entry of views, taken at selection time and refreshed in updateModels after
     * each committed drag. Entries are found by view identity through getPosData.
     */
    private List<PositionData> viewPositionData = new ArrayList<PositionData>();
    
    /**
     * Shared by every handle's controller, so while one handle is dragged the other handles
     * neither highlight nor react to enter and exit events.
     */
    protected boolean dragging = false;
    /**
     * Only gates ring visibility in setManipulatorVisibility; notifySelectionChange clears it
     * before attaching to a view.
     */
    protected boolean rotationControls;

    /**
     * Registers for selection changes on the active document, so a document must already be active
     * when this runs. The bounding box is set after all handles are attached, so it can enclose
     * them.
     */
    public Msg3Dmanipulator(int axisPositioning, boolean rightHanded) {
        super("3Dmanipulator");

        this.rightHanded = rightHanded;
        VisualModelerFrameWindow.getActiveDocument().addSelectionChangeListener(this);
        buildCircles(this.rightHanded);
        buildAxes(this.rightHanded);
        buildFreeMover(this.rightHanded);
        setModelBound(new BoundingBox());
        updateModelBound();
    }
    
    public boolean isDragging() {
        return dragging;
    }

    /**
     * All three axes share one z-buffer state. The Always test draws them even when model geometry
     * lies in front, so the arrows stay visible and pickable inside a body.
     */
    protected void buildAxes(boolean rightHanded) {
        ZBufferState buf = DisplaySystem.getDisplaySystem().getRenderer().createZBufferState();
        buf.setFunction(ZBufferState.TestFunction.Always);
        buf.setWritable(true);

        this.xAxis = createAxis("manip_AxisX");
        MsgMaterials.setMaterial(this.xAxis, MsgMaterials.Material.RedFlat);
        attachChild(this.xAxis);
        this.xAxis.setRenderState(buf);
        this.xAxis.setModelBound(new BoundingBox());
        this.xAxis.updateModelBound();
        
        this.yAxis = createAxis("manip_AxisY");
        MsgMaterials.setMaterial(this.yAxis, MsgMaterials.Material.GreenFlat);
        // A quarter turn about z carries the arrow built along +x onto +y.
        this.yAxis.getLocalRotation().fromAngles(0f, 0f, FastMath.HALF_PI);
        attachChild(this.yAxis);
        this.yAxis.setRenderState(buf);
        this.yAxis.setModelBound(new BoundingBox());
        this.yAxis.updateModelBound();

        this.zAxis = createAxis("manip_AxisZ");
        MsgMaterials.setMaterial(this.zAxis, MsgMaterials.Material.BlueFlat);
        // A quarter turn about y carries the +x arrow onto the z axis; the sign of the angle
        // follows rightHanded, so the Z arrow points the other way in a left-handed frame.
        if (rightHanded) {
            this.zAxis.getLocalRotation().fromAngles(0, -FastMath.HALF_PI, 0);
        } else {
            this.zAxis.getLocalRotation().fromAngles(0, FastMath.HALF_PI, 0);
        }
        attachChild(this.zAxis);
        this.zAxis.setRenderState(buf);
        this.zAxis.setModelBound(new BoundingBox());
        this.zAxis.updateModelBound();
    }

    /**
     * Builds one arrow one unit long along local +x: a rod from 0 to 0.67 and a cone from 0.67 to
     * 1.0, with the cone's wider radius 0.10 against the rod's 0.06.
     */
    private Node createAxis(String name) {
        // Create an axis geometry

        int axisSamples = 4;
        int radialSamples = 20;
        float radius = 0.06f;
        float height = 0.67f;
        float coneRadius = 0.10f;
        float coneHeight = 1.0f - height;
        boolean closed = true;
        boolean inside = false;

        String axisName = name + "_Rod";
        Cylinder axis = new Cylinder(axisName, axisSamples, radialSamples, radius, height,
                closed, inside);
        // Cylinder geometry is centred on its own origin, so shifting by half the height, 0.335,
        // makes the rod start at the manipulator origin and end at 0.67.
        axis.getLocalTranslation().addLocal(height * 0.5f, 0f, 0f);
        // Cylinder is built along its local z; a quarter turn about y lays it along x.
        axis.getLocalRotation().fromAngles(0f, -FastMath.HALF_PI, 0f);
        axis.setModelBound(new BoundingBox());
        axis.updateModelBound();

        String coneName = name + "_Cone";
        // Built with radius 0 and then given radius1 0.10, so one end narrows to a point and the
        // shape becomes a cone.
        Cylinder cone = new Cylinder(coneName, axisSamples, radialSamples, 0f,
                coneHeight, closed, inside); cone.setRadius1(coneRadius);
        // Centre at 0.67 + 0.33 / 2 = 0.835 places the cone from 0.67 to 1.0, right after the rod.
        cone.getLocalTranslation().addLocal(height + coneHeight * 0.5f, 0f, 0f);
        cone.getLocalRotation().fromAngles(0f, -FastMath.HALF_PI, 0f);
        cone.setModelBound(new BoundingBox());
        cone.updateModelBound();

        // Rod and cone share one interactive node, so a hit on either gets the same mouse handler,
        // and the node's name, not the geometry's, decides the drag behaviour in dragSetup, update
        // and setDefaultMaterial.
        Node internal = new Msg3DmanipulatorSubNode(name);
        internal.attachChild(axis);
        internal.attachChild(cone);
        return internal;
    }

    /**
     * Builds the three rotation rings under one group node, orienting the Y and Z rings with the
     * same turns used for the Y and Z axes, and attaches the group to the manipulator.
     */
    protected void buildCircles(boolean rightHanded) {
        // create a node to hold the circles
        Node node = new Node("manip_CirclesGroup");

        // create our three torus shapes for positioning rotation manipulators
        xCircle = createCircle("manip_xCircle");
        MsgMaterials.setMaterial(xCircle, MsgMaterials.Material.RedFlat);
        node.attachChild(xCircle);
        xCircle.setModelBound(new BoundingBox());
        xCircle.updateModelBound();

        yCircle = createCircle("manip_yCircle");
        MsgMaterials.setMaterial(yCircle, MsgMaterials.Material.GreenFlat);
        // Same quarter turn about z as the Y axis, so this ring's shaft lies along y.
        yCircle.getLocalRotation().fromAngles(0f, 0f, FastMath.HALF_PI);
        node.attachChild(yCircle);
        yCircle.setModelBound(new BoundingBox());
        yCircle.updateModelBound();

        zCircle = createCircle("manip_zCircle");
        MsgMaterials.setMaterial(zCircle, MsgMaterials.Material.BlueFlat);
        // Mirrors the Z axis choice so the Z ring stays on the same side as the Z arrow in both
        // handed modes.
        if (rightHanded) {
            zCircle.getLocalRotation().fromAngles(0f, -FastMath.HALF_PI, 0f);
        } else {
            zCircle.getLocalRotation().fromAngles(0f, FastMath.HALF_PI, 0f);
        }
        node.attachChild(zCircle);
        zCircle.setModelBound(new BoundingBox());
        zCircle.updateModelBound();

        // attach the rotational control ("circles") node to the 3Dmanipulator
        circlesNode = node;
        attachChild(circlesNode);
    }

    /**
     * Builds one ring with a thin shaft through its centre, both along local x, grouped under an
     * interactive node named after the ring.
     */
    private Node createCircle(String name) {
        // Create a circular control object

        int circleRadialSamples = 20;
        int sampleCount = 100;
        float radius = 0.075f;
        float innerRadius = 0.10f;
        float interiorOffset = 1f;
        Torus circle = new Torus(name, sampleCount, circleRadialSamples, radius, innerRadius);
        // Turns the torus so it lies along the local x axis like the shaft.
        circle.getLocalRotation().fromAngles(0, -FastMath.HALF_PI, 0);
        // Offset 1 * 1.1 = 1.1 puts the ring just past the 1.0 tip of an axis arrow, so rings and
        // arrow tips do not overlap.
        circle.getLocalTranslation().addLocal(interiorOffset * 1.1f, 0, 0);
        circle.setModelBound(new BoundingBox());
        circle.updateModelBound();

        // decorate the "circle" with a small axle along the x (along the
        // 3Dmanip.rotation normal)
        String shaftName = name + "shaft";
        int shaftAxisSamples = 4;
        float shaftRadius = 0.02f;
        // Shaft 2.0 long and centred on the origin, so after the quarter turn it spans from -1 to
        // 1 along x.
        float shaftHeight = 2.0f;
        Cylinder shaftAxis = new Cylinder(shaftName, shaftAxisSamples, circleRadialSamples,
                shaftRadius, shaftHeight, true, false);
        shaftAxis.getLocalRotation().fromAngles(0, -FastMath.HALF_PI, 0);
        shaftAxis.setModelBound(new BoundingBox());
        shaftAxis.updateModelBound();

        // group the circle and its axle under one interactive node
        Node internal = new Msg3DmanipulatorSubNode(name);
        internal.attachChild(circle);
        internal.attachChild(shaftAxis);
        return internal;
    }

    /**
     * Builds the orange ball at the manipulator origin. Material, z-buffer and bound go on the
     * group node so the sphere child inherits them, and the ball stays visible through model
     * geometry like the axes.
     */
    protected void buildFreeMover(boolean rightHanded) {
        // Create the free moving 3D ball object

        int circleRadialSamples = 20;
        int sampleCount = 10;
        float radius = 0.125f;

        // create a z-buffer
        ZBufferState buf = DisplaySystem.getDisplaySystem().getRenderer().createZBufferState();
        buf.setFunction(ZBufferState.TestFunction.Always);
        buf.setWritable(true);

        // create the ball
        Sphere sphere = new Sphere("freeMover_ball", sampleCount, circleRadialSamples, radius);
        sphere.setModelBound(new BoundingBox());
        sphere.updateModelBound();

        // leaf the freeMover node with an orange (default) color and the z-buffer
        this.freeMover = new Msg3DmanipulatorSubNode("manip_FreeMover");
        MsgMaterials.setMaterial(this.freeMover, MsgMaterials.Material.OrangeFlat);
        this.freeMover.setRenderState(buf);
        this.freeMover.setModelBound(new BoundingBox());
        this.freeMover.updateModelBound();
        this.freeMover.attachChild(sphere);
        attachChild(this.freeMover);
    }

    /**
     * Recomputes the scale from the current translation on every frame, with factor 3, so the
     * handle keeps a constant on-screen size as the camera moves; it must run before super.draw
     * renders with that scale.
     */
    public void draw(Renderer r) {
        // we set the scale of the manipulator such that is constant in "screenspace"
        setLocalScale(MsgViewUtil.getScaleForScreenSpace(new Vector3f(getLocalTranslation()), 3f));
        super.draw(r);
    }
    
    /**
     * Rebuilds the set of movable views and their snapshots for a new selection, and attaches the
     * manipulator to one of them.
     */
    public void notifySelectionChange(WmiSelection selection) {
        
        // State is cleared and the manipulator hidden first, so every early return below leaves it
        // detached and invisible.
        this.views.clear();
        this.attachedView = null;
        this.viewPositionData.clear();
        rotationControls = false;
        
        MsgSceneUtils.setVisibility(this, false);       
        if (selection == null) {
            return;
        }
        
        // should only be visible in Construct View Mode
        if (VisualModelerFrameWindow.getActiveDocument().getViewMode() != VmDocumentView.ViewMode3D.CONSTRUCT) {
            return;
        }
        
        Set<MsgConstructView> possibles = null;
        WmiMathDocumentView mathDocView = VisualModelerFrameWindow.getActiveDocument();
        if (mathDocView != null) {
            WmiModel model = mathDocView.getModel();
            // Selection rules walk the model, so they run under a read lock. If the lock is not
            // granted, or read access fails, possibles stays null and the manipulator stays
            // hidden.
            if (WmiModelLock.readLock(model, false)) {
                try {
                    possibles = getValid3DmanipViews((WmiSelection)selection);
                } catch (WmiNoReadAccessException e) {
                    e.printStackTrace();
                } finally {
                    WmiModelLock.readUnlock(model);
                }
            }
        }
        
        // A null result means the selection is invalid as a whole; an empty set means nothing in
        // it can move.
        if (possibles != null && !possibles.isEmpty()) {
            for (MsgConstructView view : possibles) {
                // Weed out any invalid possibles.
                if (view.getNode() == null) {
                    continue;
                }
                float localAngles[];
                // attach the manipulator to the first fully selected view
                if (this.attachedView == null && ((WmiSelection)selection).contains(view) == WmiSelection.SelectionType.Full) {
                    this.attachedView = view;
                    // The rotation type has to be set before updateManipFromView, because its
                    // reset step composes the ring rotation with it.
                    if (this.attachedView instanceof MsgRotatableView) {
                        attachedViewRotationType = ((MsgRotatableView) view).getRotationType();    
                    }
                    updateManipFromView(this.attachedView);
                    setManipulatorVisibility(this.attachedView); // should be done before setting scale
                    
                    // Applies the screen-space scale at once, so the manipulator has its proper
                    // size before the next draw.
                    setLocalScale(MsgViewUtil.getScaleForScreenSpace(new Vector3f(getLocalTranslation()), 3f));
                    ((VmModel)this.attachedView.getModel()).addModelUpdateListener(Msg3Dmanipulator.this);
                } // if
                this.views.add(view);
                // The snapshot is the fixed reference for a drag: updateViews and updateModels add
                // the drag deltas to these values rather than to the nodes' current state.
                PositionData pdata = new PositionData();
                pdata.setView(view);
                // STL shapes keep their own translation and an optional driver position, and those
                // are cached instead of the node translation.
                if (view instanceof MsgStlShapeView) {
                    pdata.setLoc(((MsgStlShapeView)view).getStlTranslation());
                    if (((MsgStlShapeView)view).getDriverView() != null) {
                        pdata.setDriverLoc(((MsgStlShapeView)view).getDriverPosition());
                    }
                } else {
                    pdata.setLoc(view.getNode().getLocalTranslation());
                }
                // Angles are cached only for rotatable views; other views keep zero angles and no
                // rotation type.
                if (view instanceof MsgRotatableView) {
                    if (view instanceof MsgStlShapeView) {
                        localAngles = ((MsgStlShapeView)view).getStlRotationAngles();
                    } else {
                        localAngles = ((MsgRotatableView) view).getAngles();
                    }
                    pdata.setRotationAngles(localAngles[0], localAngles[1], localAngles[2]);
                    pdata.setRotationType(((MsgRotatableView)view).getRotationType());
                    pdata.setQuaternion(view.getNode().getLocalRotation());
                }
                viewPositionData.add(pdata);
            } 
        }
    }

    /**
     * Decides which views move together. Each selected view either adds itself, adds its whole
     * connected group, is skipped, or marks the entire selection invalid, in which case null is
     * returned.
     */
    private Set<MsgConstructView> getValid3DmanipViews(WmiSelection selection) throws WmiNoReadAccessException {
        boolean invalid = false;
        
        // we only want VM Selections
        if (!(selection instanceof VmSelection)) {
            return null;
        }
        Set<MsgConstructView> connected;
        Set<MsgConstructView> grounds;
        Set<MsgConstructView> possibles = new HashSet<MsgConstructView>();
        
        for (WmiView visu : (VmSelection)selection) {
            
            // exclude views that can't be manipulated
            // we're only interested in 3DconstructViews
            if (!(visu instanceof MsgConstructView)) {
                continue; 
            } else if ((visu instanceof MsgConstructView) && 
                    (((MsgConstructView)visu).isVIZVisualization() || (visu instanceof MsgStlShapeView) || ((MsgConstructView)visu).isDisabled() || ((MsgConstructView)visu).getNode() == null)) {
                continue;
            }
            // don't mess with hidden motions (driven by theta, etc.)
            if (((MsgConstructView)visu).isDefinedParametrically()) {
                continue;
            }
                
            // Returns every view physically connected to this one, including the view itself, so a
            // size of 1 means the view stands alone.
            connected = MsgPathToGroundUtil.getConnected((MsgConstructView)visu); // may not be a path TO ground - rather, it's all physically connected views
            assert(connected != null);
            assert(!connected.isEmpty());
            
            // A stand-alone view moves only itself.
            if (connected.size() == 1) {
                if (connected.contains(visu)) {
                    // an unattached shape can't move unless it is the selection
                    possibles.add((MsgConstructView) visu);
                }
                // else nothing to do.
                
            } else {
                // there is a path TO ground for this body <- a bonafide multibody
                if (MsgPathToGroundUtil.isGround((MsgConstructView)visu)) {
                    // we're looking at a "ground" gear 
                    // select everything (in the mbody) iff all of its grounds are selected
                    boolean ok_to_select = true;
                    // A ground view brings its whole body only when every ground of that body is
                    // selected. Example: a body with two grounds where one is unselected adds just
                    // this ground view; with a single ground the check is skipped and the whole
                    // body is added.
                    grounds = setContainsGrounds(connected);
                    if (grounds != null && grounds.size() > 1) {
                        // check to make sure every ground of the multibody is also selected
                        boolean allSelected = true;
                        for (MsgConstructView ground : grounds) {
                            if (selection.contains(ground) == WmiSelection.SelectionType.None) {
                                allSelected = false;
                                break;
                            }
                        }
                        ok_to_select = allSelected;
                    }
                    if (ok_to_select) {
                        for (MsgConstructView conn : connected) {                    
                            possibles.add(conn);
                        }
                    } else {
                        possibles.add((MsgConstructView) visu);
                    }
                } else { 
                    MsgConstructView ground = MsgPathToGroundUtil.getGroundView((MsgConstructView)visu);
                    
                    // A member of a grounded body may move only when its ground is also in the
                    // selection, fully or partly. Otherwise the whole selection becomes invalid.
                    if (ground != null) {
                        // can't select the member unless ground is also a member             
                        if (selection.contains(ground) != WmiSelection.SelectionType.None) {
                            possibles.add((MsgConstructView) visu);
                        } else {
                            invalid = true;
                            // The break ends the scan at once, so views after this one are not
                            // considered and null is returned.
                            break; // we're done, this selection is not valid for the manipulator
                        }
                            
                    } else { // we have no ground
                        
                        // joints don't move themselves - other connectors are in control 
                        if ((visu instanceof MsgPrismaticJointView) || (visu instanceof MsgRevoluteJointView) ||
                                (visu instanceof MsgPlanarJointView) || (visu instanceof MsgFreeMotionJointView) || 
                                (visu instanceof MsgPrescribedRotationJointView) || (visu instanceof MsgPrescribedTranslationJoint) || 
                                (visu instanceof MsgSphericalJointView) || (visu instanceof MsgUniversalJointView) || 
                                (visu instanceof MsgXYZtranslationalJointView) || (visu instanceof MsgCylindricalJointView)) {
                                // A joint in a body with no ground is skipped; it adds neither
                                // itself nor its group.
                                continue;
                        } else if (setContainsRigidBodies(connected).size() > 0) { // we have rigid bodies 
                            // select everything iff you also select the ENFORCER member
                            MsgConstructView enforcer = MsgPathToGroundUtil.getPathToEnforcedView((MsgConstructView)visu);
                            // When a rigid-body group has an enforcer, that enforcer must be
                            // selected, or the whole selection is invalid; with no enforcer the
                            // group is added without that check.
                            if (enforcer != null) {
                                // there is only one enforcer in a multibody
                                // check to make sure the ENFORCER member is also selected
                                if (selection.contains(enforcer) == WmiSelection.SelectionType.None) {
                                    // the enforcer view wasn't selected - we can't select the connected
                                    invalid = true;
                                    break;
                                }   
                            }
                            for (MsgConstructView conn : connected) {                    
                                possibles.add(conn);
                            }
                        } else {  // no enforcers and no ground view - we're a completely disconnected multi-body
                            // With no ground, no rigid bodies and no joint role, the whole
                            // connected set moves together.
                            for (MsgConstructView conn : connected) {                    
                                possibles.add(conn);
                            }
                        }
                    }
                }               
            }
        }
   
        // A single invalid view discards everything gathered so far.
        if (invalid) {
            possibles = null;
        }
        
        return possibles;
    }

    /**
     * Filters the rigid-body views out of a set; returns null for a null or empty input, otherwise
     * a set that may be empty.
     */
    private Set<MsgConstructView> setContainsRigidBodies(Set<MsgConstructView> views) {
        if (views == null) {
            return null;
        }
        if (views.isEmpty()) {
            return null;
        }
        Set<MsgConstructView> rigidBodies = new HashSet<MsgConstructView>();
        for (MsgConstructView view : views) {
            if (view instanceof MsgRigidBodyView) {
                rigidBodies.add(view);
            }
        }
        return rigidBodies;
    }
    
    /**
     * Filters the ground views out of a connected set; returns null for a null or empty input,
     * otherwise a set that may be empty.
     */
    private Set<MsgConstructView> setContainsGrounds(Set<MsgConstructView> connected) throws WmiNoReadAccessException {
        if (connected == null) {
            return null;
        }
        if (connected.isEmpty()) {
            return null;
        }
        Set<MsgConstructView> grounds = new HashSet<MsgConstructView>();
        for (MsgConstructView view : connected) {
            if (MsgPathToGroundUtil.isGround(view)) {
                grounds.add(view);
            }
        }
        return grounds;
    }
   
    /**
     * Called on mouse press: records the drag start, clears the accumulated rotation, and builds
     * the plane in which mouse rays are intersected for this handle.
     */
    protected void dragSetup(Node movingNode, float xStart, float yStart) {
        if (movingNode == null) {
            return;
        }
        // The pressed handle's parent supplies the drag-start location; a detached handle does
        // nothing.
        Node manipulator = movingNode.getParent();
        if (manipulator == null) {
            return;
        }

        Vector3f xUnit = new Vector3f(1f, 0f, 0f);
        Vector3f yUnit = new Vector3f(0f, 1f, 0f);
        Vector3f zUnit = new Vector3f(0f, 0f, 1f);

        // ///////////////////////////////////////
        // Reinit the dragging variables
        // ///////////////////////////////////////

        rotationDeltaCache = 0.0f;
        // update and updateViews measure every translation from this start point, so deltas are
        // totals since the press, not per-event steps.
        startDragLocation = manipulator.getLocalTranslation();
        Vector3f planePt1 = new Vector3f();
        Vector3f planePt2 = new Vector3f();
        MsgCanvasInfo canvasInfo = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo();
        MsgCamera activeCam = canvasInfo != null ? canvasInfo.getActiveCamera() : null;
        
        // The free mover's plane passes through the start point and is spanned by the camera's up
        // and left vectors, so the ball follows the cursor parallel to the screen.
        if (movingNode.getName().equalsIgnoreCase("manip_FreeMover")) {
            // the free mover drags in the camera's screen plane
            planePt1 = startDragLocation.add(activeCam.getUp());
            planePt2 = startDragLocation.add(activeCam.getLeft());
        } else {
            // Each axis plane contains the dragged axis, and the other spanning vector is picked
            // by comparing how strongly two unit axes align with the camera direction, with the
            // choice depending on the handle. This keeps the plane from being nearly edge-on to
            // the view.
            Vector3f camAt = activeCam.getDirection();
            // determine the drag plane normal for the three possible axes
            // all axes connected to the manipulator origin.
            if (movingNode.getName().equalsIgnoreCase("manip_AxisX")) {
                // if y is more perpendicular to the direction than z, drag in y plane
                if (FastMath.abs(zUnit.dot(camAt)) > FastMath.abs(yUnit.dot(camAt))) {
                    // Example: a camera looking along -z gives |z·camAt| = 1 and |y·camAt| = 0, so
                    // X drags in the x-y plane, which faces the camera.
                    planePt1 = startDragLocation.add(xUnit);
                    planePt2 = startDragLocation.add(yUnit);
                } else {
                    planePt1 = startDragLocation.add(zUnit);
                    planePt2 = startDragLocation.add(xUnit);
                }
            } else if (movingNode.getName().equalsIgnoreCase("manip_AxisY")) {
                // if x is more perpendicular to the direction than z, drag in x plane
                if (FastMath.abs(xUnit.dot(camAt)) > FastMath.abs(zUnit.dot(camAt))) {
                    planePt1 = startDragLocation.add(yUnit);
                    planePt2 = startDragLocation.add(zUnit);
                } else {
                    planePt1 = startDragLocation.add(xUnit);
                    planePt2 = startDragLocation.add(yUnit);
                }
            } else if (movingNode.getName().equalsIgnoreCase("manip_AxisZ")) {
                // if y is more perpendicular to the direction than x, drag in y plane
                if (FastMath.abs(yUnit.dot(camAt)) > FastMath.abs(xUnit.dot(camAt))) {
                    planePt1 = startDragLocation.add(zUnit);
                    planePt2 = startDragLocation.add(xUnit);
                } else {
                    planePt1 = startDragLocation.add(yUnit);
                    planePt2 = startDragLocation.add(zUnit);
                }
            } 
        }
        // The plane passes through the start location and the two offset points, so it contains
        // both spanning directions. The press point's mapping is kept in tweakVector for the later
        // mapMouseRayToAxis calls during the drag.
        dragPlane.setPlanePoints(startDragLocation, planePt1, planePt2);
        tweakVector = mapMouseRayToAxis(6, xStart, yStart);
    }

    /**
     * Moves the manipulator onto a view's node and refreshes the cached angles; disabled views and
     * non-construct views leave the manipulator unchanged.
     */
    private void updateManipFromView(WmiView view) {
        if (view instanceof MsgConstructView) {
            MsgConstructView cview = (MsgConstructView)view; // cast to test next condition
            if (cview.isDisabled()) {
                return;  // no 3D manipulation of disabled views
            }
            MsgNode node = ((MsgConstructView) view).getNode();
            // Clones keep the manipulator from sharing vector or quaternion objects with the
            // view's node, whose transform this code later overwrites.
            Vector3f nodeLoc = node.getLocalTranslation().clone();
            Quaternion nodeRotation = node.getLocalRotation().clone();
            // Reset first so the angles and ring rotation start from zero, then take the node's
            // translation and rotation.
            reset3DcontrolPositionAndOrientation();
            setLocalTranslation(nodeLoc);
            circlesNode.setLocalRotation(nodeRotation);
            // Refreshes world transforms at once so picking and drawing use the new placement
            // before the next frame's update.
            updateGeometricState(0.0f, true);
            // The angles kept in the base control are the starting point to which the rotation
            // snapping in update adds; without this they would keep the previous view's values.
            if (view instanceof MsgRotatableView) {
                //rotation angles still need to be updated as they are cached in the Msg3Dcontrol
                float[] localAngles;
                localAngles = ((MsgRotatableView)view).getAngles();
                if (localAngles != null) {
                    xRotation = localAngles[0];
                    yRotation = localAngles[1];
                    zRotation = localAngles[2];
                }
           }
        }
    }
    
    /**
     * Shows the manipulator only for an enabled view when canvas info exists and reports
     * isPTGEnabled. The rings show only for rotatable views with rotationControls set; in every
     * other case they are hidden.
     */
    private void setManipulatorVisibility(WmiView view) {
        VmDocumentView document = VisualModelerFrameWindow.getActiveDocument();
        MsgCanvasInfo canvasInfo = document != null ? document.getCanvasInfo() : null;
        if (!((MsgConstructView) view).isDisabled() 
                && canvasInfo != null 
                && document.getCanvasInfo().isPTGEnabled()) {
            MsgSceneUtils.setVisibility(this, true);
            if (view instanceof MsgRotatableView) {  
                if (rotationControls) {
                    MsgSceneUtils.setVisibility(circlesNode, true);
                } else {
                    MsgSceneUtils.setVisibility(circlesNode, false);               
                }
            } else {
                MsgSceneUtils.setVisibility(circlesNode, false);               
            }
        } else {
            MsgSceneUtils.setVisibility(this, false);
        }
    }

    /**
     * Moves to the origin and zeroes the angles; the ring rotation is composed from zero angles
     * with the attached view's rotation type, not just reset to identity.
     */
    private void reset3DcontrolPositionAndOrientation() {
        setLocalTranslation(0f, 0f, 0f);
        Quaternion rotation = MsgViewUtil.composeRotation(new float[] {0f, 0f, 0f}, attachedViewRotationType);
        circlesNode.setLocalRotation(rotation);
        xRotation = 0f;
        yRotation = 0f;
        zRotation = 0f;
    } 
    
    /**
     * Handles one drag event. Axis and ball handles map the mouse ray to a translation from the
     * drag start; rings accumulate a rotation. After each event the views are moved live through
     * updateViews.
     */
    public void update(Node movingNode, float xCurr, float yCurr, float localXDiff, float localYDiff) {
        if (movingNode == null) {
            return;
        }
        Node manipulator = movingNode.getParent();
        if (manipulator == null) {
            return;
        }
        float rotationDelta = 0f;

        if (movingNode.getName().equalsIgnoreCase("manip_FreeMover")) {
            // deltaTranslation is the offset from startDragLocation for the current mouse point,
            // not a step since the last event.
            deltaTranslation = mapMouseRayToAxis(6, xCurr, yCurr);
        } else if (movingNode.getName().equalsIgnoreCase("manip_AxisX")) {
            deltaTranslation = mapMouseRayToAxis(0, xCurr, yCurr);    
        } else if (movingNode.getName().equalsIgnoreCase("manip_AxisY")) {
            deltaTranslation = mapMouseRayToAxis(1, xCurr, yCurr);
        } else if (movingNode.getName().equalsIgnoreCase("manip_AxisZ")) {
            deltaTranslation = mapMouseRayToAxis(2, xCurr, yCurr);
        } else {
            // rotation delta
            rotationDelta = brainDeadDeltaCalc(localXDiff, localYDiff);
            // The rotation delta from the mouse step is scaled by 10 and summed into
            // rotationDeltaCache across events.
            final float rotScaleFactor = 10;
            rotationDelta *= rotScaleFactor;
            rotationDeltaCache += rotationDelta;
        }
                
        // Starting from the press position each time makes the result depend only on the current
        // mouse point.
        Vector3f newLocation = new Vector3f(startDragLocation);
        if (movingNode.getName().equalsIgnoreCase("manip_FreeMover") || movingNode.getName().equalsIgnoreCase("manip_AxisX") 
                || movingNode.getName().equalsIgnoreCase("manip_AxisY") || movingNode.getName().equalsIgnoreCase("manip_AxisZ")) {
            // apply delta to the current location and move to new location
            newLocation.addLocal(deltaTranslation);
            // Only the dragged axis's component is snapped, while the free mover snaps all three.
            // Example: dragging X from (1, 2, 3) snaps x alone and leaves y = 2 and z = 3 as they
            // were.
            if (movingNode.getName().equalsIgnoreCase("manip_AxisX") || movingNode.getName().equalsIgnoreCase("manip_FreeMover")) {
                newLocation.x = MsgSceneUtils.snapTranslation(newLocation.x);
            }
            if (movingNode.getName().equalsIgnoreCase("manip_AxisY") || movingNode.getName().equalsIgnoreCase("manip_FreeMover")) {
                newLocation.y = MsgSceneUtils.snapTranslation(newLocation.y);
            }
            if (movingNode.getName().equalsIgnoreCase("manip_AxisZ") || movingNode.getName().equalsIgnoreCase("manip_FreeMover")) {
                newLocation.z = MsgSceneUtils.snapTranslation(newLocation.z);
            }
            // Only translation handles move the manipulator; in this branch their parent is the
            // manipulator itself.
            manipulator.setLocalTranslation(newLocation);
        } else {
            // The old angles are kept to detect whether snapping actually moved to a new value.
            float xRot = xRotation;
            float yRot = yRotation;
            float zRot = zRotation;
            // rotate in the appropriate axes by the delta amount
            if (movingNode.getName().equalsIgnoreCase("manip_xCircle")) {
                xRotation = MsgSceneUtils.snapRotation(xRotation + rotationDeltaCache);
                // The accumulated delta is cleared only after the snapped angle changes, so slow
                // drags keep building until they cross a snap step instead of being lost.
                if (xRotation != xRot) {
                    rotationDeltaCache = 0f;
                }
            } else if (movingNode.getName().equalsIgnoreCase("manip_yCircle")) {
                yRotation = MsgSceneUtils.snapRotation(yRotation + rotationDeltaCache);
                if (yRotation != yRot) {
                    rotationDeltaCache = 0f;
                }
            } else if (movingNode.getName().equalsIgnoreCase("manip_zCircle")) {
                zRotation = MsgSceneUtils.snapRotation(zRotation + rotationDeltaCache);
                if (zRotation != zRot) {
                    rotationDeltaCache = 0f;
                }
            } 
            // Rings take the new angles composed in the attached view's rotation order; the axis
            // arrows are not rotated.
            Quaternion rotation = MsgViewUtil.composeRotation(new float[] {xRotation, yRotation, zRotation}, attachedViewRotationType);
            circlesNode.setLocalRotation(rotation);
        }
        // Only scene nodes and STL placement change here; the models are not written until the
        // mouse is released and updateModels runs.
        updateViews();
    }
    
    /**
     * Live preview of a drag: moves each selected view's node, or STL placement, from its snapshot
     * by the manipulator's current translation and rotation delta.
     */
    private void updateViews() {
        Vector3f manipLoc = new Vector3f();
        manipLoc.set(getLocalTranslation());
        float [] newRotation = new float[] {xRotation, yRotation, zRotation};
        Quaternion newQuaternion = MsgViewUtil.composeRotation(newRotation, attachedViewRotationType);

        if (! views.isEmpty()) {
            PositionData pdata;
            pdata = getPosData(attachedView, viewPositionData);
            // Example: drag start (1, 0, 0) and manipulator at (1.5, 0, 0) give a delta of (0.5,
            // 0, 0); a view snapped at (2, 1, 0) is drawn at (2.5, 1, 0).
            Vector3f translation_delta = new Vector3f(manipLoc);
            translation_delta.subtractLocal(startDragLocation);
            float [] rotation_delta = new float[]{0.0f, 0.0f, 0.0f};
            float [] localAngles = new float[]{0.0f, 0.0f, 0.0f};
            // The rotation delta is measured against the attached view's snapshot angles, not
            // against the previous event, so it stays a total for the whole drag.
            if (attachedView instanceof MsgRotatableView) {
                localAngles = pdata.getRotationAngles();
                rotation_delta[0] = xRotation - localAngles[0];
                rotation_delta[1] = yRotation - localAngles[1];
                rotation_delta[2] = zRotation - localAngles[2];
            }
            for (MsgConstructView view : views) {        
                // The attached view takes the manipulator's translation and composed rotation
                // directly.
                if (view == attachedView) {
                    if (view instanceof MsgStlShapeView) {
                        MsgConstructView driver = ((MsgStlShapeView)view).getDriverView();
                        if (driver != null) {
                            if (!views.contains(driver)) {
                                // With a driver outside the selection, the STL translation is
                                // stored relative to the driver, so the value written is the
                                // manipulator location minus the cached driver location.
                                Vector3f driverLoc = pdata.getDriverLoc();
                                Vector3f stlDelta = new Vector3f(manipLoc);
                                stlDelta.subtractLocal(driverLoc);
                                ((MsgStlShapeView)view).setStlTranslation(stlDelta.x, stlDelta.y, stlDelta.z);
                            }
                        } else {
                            ((MsgStlShapeView)view).setStlTranslation(manipLoc.x, manipLoc.y, manipLoc.z);
                        }
                        ((MsgStlShapeView)view).positionAndOrientSTL();
                    } else {
                        view.getNode().setLocalTranslation(manipLoc);
                    }
                    if (view instanceof MsgRotatableView) {
                        if (view instanceof MsgStlShapeView) {
                            ((MsgStlShapeView)view).setStlRotationAngles(newRotation);
                            ((MsgStlShapeView)view).positionAndOrientSTL();
                        } else {
                            view.getNode().setLocalRotation(newQuaternion);
                        }
                    }
                } else {
                    pdata = getPosData(view, viewPositionData);
                    // getLoc returns a new vector, so the addLocal calls below change only the
                    // copy and never the snapshot.
                    Vector3f viewV = pdata.getLoc();
                    if (view instanceof MsgStlShapeView) {
                        MsgConstructView driver = ((MsgStlShapeView)view).getDriverView();
                        if (driver != null) {
                            if (!views.contains(driver)) {
                                Vector3f loc = pdata.getLoc();
                                loc.addLocal(translation_delta);
                                ((MsgStlShapeView)view).setStlTranslation(loc.x, loc.y, loc.z);
                            } else {
                                // When the driver also moves, the driver position is shifted
                                // rather than the STL offset.
                                Vector3f loc = pdata.getDriverLoc();
                                loc.addLocal(translation_delta);
                                ((MsgStlShapeView)view).setDriverPosition(loc);
                            }
                        } else {
                            Vector3f loc = pdata.getLoc();
                            loc.addLocal(translation_delta);
                            ((MsgStlShapeView)view).setStlTranslation(loc.x, loc.y, loc.z);
                        }
                        ((MsgStlShapeView)view).positionAndOrientSTL();
                    } else {                        
                        view.getNode().setLocalTranslation(viewV.addLocal(translation_delta));
                    }
                    // Other rotatable views rotate only when the attached view is rotatable too,
                    // and an STL shape whose driver is in the selection keeps its angles.
                    if (attachedView instanceof MsgRotatableView && view instanceof MsgRotatableView) {
                        if (view instanceof MsgStlShapeView) {
                            MsgConstructView driver = ((MsgStlShapeView)view).getDriverView();
                            if (driver != null) {
                                if (!views.contains(driver)) {
                                    ((MsgStlShapeView)view).setStlRotationAngles(newRotation);
                                }
                            } else {
                                ((MsgStlShapeView)view).setStlRotationAngles(newRotation);
                            }
                            ((MsgStlShapeView)view).positionAndOrientSTL();
                        } else {                            
                            // Each view keeps its own angles and rotation type and gets the
                            // attached view's delta added. Example: attached snapshot x 0, dragged
                            // to 0.5, so a view with cached x 0.2 gets 0.7.
                            localAngles = pdata.getRotationAngles();
                            MsgViewUtil.RotationType rotType = pdata.getRotationType();
                            Quaternion q = MsgViewUtil.composeRotation(new float[] {localAngles[0]+rotation_delta[0], 
                                    localAngles[1]+rotation_delta[1], localAngles[2]+rotation_delta[2]}, rotType);
                            view.getNode().setLocalRotation(q);
                        }
                    }  
                }
            }
        }
    }
    
    /**
     * Linear search by identity over the snapshots; returns null when the view has none.
     */
    private PositionData getPosData(WmiView view, List<PositionData> list) {
        if (!list.isEmpty()) {
            for (PositionData pos : list) {
                if (pos.getView() == view) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * Commits a finished drag: writes each view's new position and rotation into its model under a
     * write lock, refreshes the snapshots, then updates each touched document once and revalidates
     * the inspector.
     */
    private void updateModels() {
        float localAngles[];
        float [] newRotation = new float[] {xRotation, yRotation, zRotation};
        Vector3f manipLoc = new Vector3f();
        manipLoc.set(getLocalTranslation());
        Quaternion newQuaternion = MsgViewUtil.composeRotation(newRotation, attachedViewRotationType);
        PositionData pdata;
        Vector3f loc = new Vector3f();
        PositionData viewPos;
        
        if (!views.isEmpty()) {
            pdata = getPosData(attachedView, viewPositionData);
            Vector3f newPositionV = new Vector3f();
            Vector3f translation_delta = new Vector3f(manipLoc);
            translation_delta.subtractLocal(startDragLocation);
            float [] rotation_delta = new float[]{0.0f, 0.0f, 0.0f};
            float [] rotationAngles = new float[]{0.0f, 0.0f, 0.0f};
            Quaternion newRotationQ = new Quaternion();
            if (attachedView instanceof MsgRotatableView) {
                rotationAngles = pdata.getRotationAngles();
                rotation_delta[0] = xRotation - rotationAngles[0];
                rotation_delta[1] = yRotation - rotationAngles[1];
                rotation_delta[2] = zRotation - rotationAngles[2];
            }
            
            // A set, so a document holding several moved views is updated only once.
            Set<WmiMathDocumentModel> models = new HashSet<WmiMathDocumentModel>();
            
            // The rigid-body initial-condition check further down is applied only when no flexible
            // beam is among the moved views.
            boolean hasFlexibleBeam = false;
            for (MsgConstructView view : views) {
                if (view instanceof MsgFlexibleBeamView) {
                    hasFlexibleBeam = true;
                }
            }
            
            for (MsgConstructView view : views) {        
                WmiModel model = view.getModel();
                // Views without a model or document are skipped and nothing is recorded for them.
                if (model == null) {
                    continue;
                }
                WmiMathDocumentModel document = model.getDocument();
                if (document == null) {
                    continue;
                }
                
                // disallow STL translation in vizshape in 3D WB
                if (view.isVIZVisualization()) {
                    // VIZ visualizations are reset to zero translation and identity rotation on
                    // their nodes instead of being committed to a model.
                    view.getNode().setLocalTranslation(Vector3f.ZERO.clone());
                    // invalid rotational angles 
                    Quaternion qroot = new Quaternion(0.0f, 0.0f, 0.0f, 1.0f);
                    view.getNode().setLocalRotation(qroot);
                } else {
                    // If the write lock is not granted, this view is skipped: nothing is committed
                    // and its snapshot is not refreshed.
                    if (WmiModelLock.writeLock(model, true)) {
                        try {
                            newPositionV.zero();
                            // get cached rotation and position data for active view 
                            viewPos = getPosData(view, viewPositionData);
                            float [] viewRotation = newRotation;
                            // we will "update" non-STL-shape views and cache the "updated" position vector
                            // all other (STL or other unknown shapes) we will simply pass the update values to the model
                            // to ensure visual consistency
                            if (!(view instanceof MsgStlShapeView)) {
                                // The attached view takes the manipulator values directly; other
                                // views are offset from their snapshots by the same deltas used in
                                // updateViews.
                                if (view == attachedView) {
                                    newPositionV.set(manipLoc);
                                    newRotationQ.set(newQuaternion);
                                }  else {
                                    // update view's object-locals by the translation delta
                                    loc = viewPos.getLoc();
                                    // getLoc returns a copy, so adding the delta here leaves the
                                    // snapshot alone until it is refreshed below.
                                    newPositionV.set(loc.addLocal(translation_delta));
                                    if (attachedView instanceof MsgRotatableView && view instanceof MsgRotatableView) {
                                        localAngles = viewPos.getRotationAngles();
                                        MsgViewUtil.RotationType rotType = viewPos.getRotationType();
                                        float [] newRotationA = new float[]{0.0f, 0.0f, 0.0f};
                                        newRotationA[0] = localAngles[0]+rotation_delta[0];
                                        newRotationA[1] = localAngles[1]+rotation_delta[1];
                                        newRotationA[2] = localAngles[2]+rotation_delta[2];
                                        newRotationQ = MsgViewUtil.composeRotation(newRotationA, rotType);
                                        viewRotation = newRotationA;
                                    }
                                }
                                // the position vector gets "committed" to the view's matrix inside updatePosition()
                                if (view instanceof MsgPositionedView) {
                                    ((MsgPositionedView) view).updatePosition(newPositionV, false);
                                }
                                if (view instanceof MsgRotatableView) {
                                    Vector3f rot = new Vector3f(viewRotation[0], viewRotation[1], viewRotation[2]);
                                    ((MsgRotatableView) view).updateRotation(rot, false);
                                }
                                if (!(view instanceof MsgPositionedView) && !(view instanceof MsgRotatableView)) {
                                    // Views that are neither positioned nor rotatable are moved
                                    // port by port. The difference between the new values and the
                                    // cached primary position is applied to each port's cached
                                    // translation and rotation.
                                    MsgPosition currentPrimaryPort = view.getCachedPosition();
                                    Vector3f deltaTrans = newPositionV.subtract(currentPrimaryPort.getV());
                                    // deltaRot is the inverse of the current primary rotation
                                    // times the new rotation, which each port's rotation is then
                                    // multiplied by.
                                    Quaternion deltaRot = currentPrimaryPort.getQ().inverse().mult(newRotationQ);
                                    for (String portName : view.getPortNames()) {
                                        // The port suffix is the port name with the view's name
                                        // stripped from the front; for example, port "B1_a" of
                                        // view "B1" gives "_a".
                                        String portSuffix = portName.substring(view.getName().length());
                                        float[] cachedPortPosition = view.getCachedPosition(portSuffix);
                                        // A port without a cached position starts from a default
                                        // MsgPosition.
                                        MsgPosition currentPosition = cachedPortPosition == null ? new MsgPosition() : new MsgPosition(cachedPortPosition);
                                        Vector3f newTranslation = currentPosition.getV().add(deltaTrans);
                                        Quaternion portRotation = currentPosition.getQ().mult(deltaRot);
                                        view.updateMultibodyParam(newTranslation, portRotation, portName.substring(view.getName().length()));
                                    }
                                }
                                
                                // After a drag, a floating body with no path to ground and no path
                                // to guess has any IGNORE translation or rotation initial
                                // condition switched to GUESS; only the IGNORE ones change.
                                if ((view instanceof MsgRigidBodyView && !hasFlexibleBeam) || view instanceof MsgFlexibleBeamView) {
                                    // Check initial-position IC for NONE ground shapes, while 
                                    // they are being dragged around on the 3D window
                                    MsgViewUtil.ICType mechTransIc = view.getICType("MechTranTree");
                                    MsgViewUtil.ICType mechRotIc = view.getICType("MechRotTree");
                                    if (mechTransIc == MsgViewUtil.ICType.IGNORE || mechRotIc == MsgViewUtil.ICType.IGNORE) {
                                        // if no path guess or path to ground, set IC value to GUESS
                                        if (!MsgPathToGroundUtil.hasPathToGround(view) && !MsgPathToGroundUtil.hasPathToGuess(view)) {
                                            if (mechTransIc == MsgViewUtil.ICType.IGNORE) {
                                                view.updateICType("MechTranTree", MsgViewUtil.ICType.GUESS);
                                            }
                                            if (mechRotIc == MsgViewUtil.ICType.IGNORE) {
                                                view.updateICType("MechRotTree", MsgViewUtil.ICType.GUESS);
                                            }
                                        }
                                    }
                                }
                            } else { // is STLshape
                                // The attached STL shape is committed the same way updateViews
                                // placed it, relative to its driver when the driver is outside the
                                // selection.
                                if (view == attachedView) { 
                                    MsgConstructView driver = ((MsgStlShapeView)view).getDriverView();
                                    if (driver != null) {
                                        if (!views.contains(driver)) {
                                            Vector3f loc3 = pdata.getDriverLoc();
                                            Vector3f newLoc = new Vector3f(manipLoc);
                                            newLoc.subtractLocal(loc3);
                                            ((MsgPositionedView)view).updatePosition(newLoc, false);
                                        }
                                    } else {
                                        ((MsgPositionedView)view).updatePosition(manipLoc, false);
                                    }          
                                    float[] newRot = new float[]{newRotation[0], newRotation[1], newRotation[2]};
                                    Vector3f rot = new Vector3f(newRot[0], newRot[1], newRot[2]);
                                    ((MsgRotatableView)view).updateRotation(rot, false);
                                } else { // is a connected STLshape
                                    MsgConstructView driver = ((MsgStlShapeView)view).getDriverView();
                                    if (driver != null) {
                                        if (!views.contains(driver)) {
                                            loc = viewPos.getLoc();
                                            loc.addLocal(translation_delta);
                                            ((MsgPositionedView)view).updatePosition(loc, false);
                                        } 
                                    } else {
                                        loc = viewPos.getLoc();
                                        loc.addLocal(translation_delta);
                                        ((MsgPositionedView)view).updatePosition(loc, false);
                                    }
                                    float[] newRot = new float[]{newRotation[0], newRotation[1], newRotation[2]};
                                    Vector3f rot = new Vector3f(newRot[0], newRot[1], newRot[2]);
                                    if (driver != null) {
                                        if (!views.contains(driver)) {
                                            ((MsgRotatableView)view).updateRotation(rot, false);
                                        } 
                                    } else {
                                        ((MsgRotatableView)view).updateRotation(rot, false);
                                    }
                                }
                            }      
                            // Recorded only after the view's writes succeeded; a failure throws
                            // past this line and leaves the document off the list.
                            models.add(document);      // affected document now needs an update
                            // update cached position data - need to do BEFORE models are updated
                            // which triggers GeometryUpdateListeners that query the data
                            if (view instanceof MsgStlShapeView) {
                                // STL snapshots are read back from the view after the update, so
                                // they hold what the view actually stored.
                                viewPos.setLoc(((MsgStlShapeView)view).getStlTranslation());
                                if (((MsgStlShapeView)view).getDriverView() != null) {
                                    viewPos.setDriverLoc(((MsgStlShapeView)view).getDriverPosition());
                                }
                                float rotAngles [] = new float[]{0f, 0f, 0f};
                                rotAngles = ((MsgStlShapeView)view).getStlRotationAngles();
                                viewPos.setRotationAngles(rotAngles[0], rotAngles[1], rotAngles[2]);
                            } else {
                                viewPos.setLoc(newPositionV);
                                viewPos.setRotationAngles(viewRotation[0], viewRotation[1], viewRotation[2]);
                            } 
                        } catch (WmiNoWriteAccessException e) {
                            WmiErrorLog.log(e);
                        } catch (WmiNoReadAccessException e) {
                            WmiErrorLog.log(e);
                        } finally {
                            WmiModelLock.writeUnlock(model);  
                        }
                    } 
                }
            }

            // One update per touched document, each under its own write lock; an update failure is
            // logged to the console and the loop goes on.
            for (WmiMathDocumentModel document : models) {
                WmiModelLock.writeLock(document, true);
                try {
                    // updating any 3D View will update all 2D views as well
                    document.update("3D move");
                } catch (WmiNoUpdateAccessException e1) {
                    WmiConsoleLog.logMessage(this, e1.getLocalizedMessage());
                } finally {
                    WmiModelLock.writeUnlock(document);
                }
            }
            // Refreshes the inspector so the values it displays match the new positions.
            VmDockPanel dockPanel= VisualModelerFrameWindow.getDockPanel();
            if (dockPanel != null) {
                dockPanel.revalidateInspector();
            }
        }
    }
    
    /**
     * Called on every update of the attached view's model: lays out views whose layout has gone
     * invalid, under a read lock, then moves the manipulator back onto the attached view.
     */
    public void modelUpdated(VmModel model) {
        // Force a layout of any layout-invalid views and keep the
        // manipulator in sync with the attached view
        for (MsgConstructView view : views) {
            if (!view.isLayoutValid()) {
                if (WmiModelLock.readLock(view.getModel(), true)) {
                    try {
                        view.layoutView();
                    } catch (WmiNoReadAccessException e) {
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, getClass(), "no read access in modelUpdated()");
                    } finally {
                        WmiModelLock.readUnlock(view.getModel());
                    } 
                } 
            }
            if (view == attachedView) {
                updateManipFromView(view);
            }
        }
    }
    
    /**
     * Restores a handle's normal color after hover or drag, matching the node names given in the
     * build methods.
     */
    protected void setDefaultMaterial(Node node) {

        MsgMaterials.Material nodeMat = null;
        if (node.getName().equalsIgnoreCase("manip_AxisX")) {
            nodeMat = MsgMaterials.Material.RedFlat;
        } else if (node.getName().equalsIgnoreCase("manip_AxisY")) {
            nodeMat = MsgMaterials.Material.GreenFlat;
        } else if (node.getName().equalsIgnoreCase("manip_AxisZ")) {
            nodeMat = MsgMaterials.Material.BlueFlat;
        } else if (node.getName().equalsIgnoreCase("manip_FreeMover")) {
            nodeMat = MsgMaterials.Material.OrangeFlat;
        } else if (node.getName().equalsIgnoreCase("manip_xCircle")) {
            nodeMat = MsgMaterials.Material.RedFlat;
        } else if (node.getName().equalsIgnoreCase("manip_yCircle")) {
            nodeMat = MsgMaterials.Material.GreenFlat;
        } else if (node.getName().equalsIgnoreCase("manip_zCircle")) {
            nodeMat = MsgMaterials.Material.BlueFlat;
        }

        // updateRenderState is needed for the new material to reach the rendered geometry.
        MsgMaterials.setMaterial(node, nodeMat);
        node.updateRenderState();
    }
    
    /**
     * Snapshot of one view's position at selection time or after the last commit. It holds copies
     * in float arrays, and its getters return new objects, so callers can modify what they get
     * without changing the snapshot.
     */
    protected class PositionData {
        
        WmiView view;
        float [] loc = new float []{0.0f, 0.0f, 0.0f};
        /**
         * Used only for STL shapes that have a driver view; left at zero otherwise.
         */
        float [] driverLoc = new float []{0.0f, 0.0f, 0.0f};
        float xRot = 0.0f;
        float yRot = 0.0f;
        float zRot = 0.0f;
        /**
         * Set only for rotatable views, so it stays null for the rest.
         */
        MsgViewUtil.RotationType rotationType;
        Quaternion q;
        
        PositionData() {
            q = new Quaternion();
        }

        /**
         * Deep copy: new arrays and a new quaternion, so changes to the copy do not reach the
         * original.
         */
        PositionData(Msg3Dmanipulator.PositionData other) {
            view = other.getView();
            loc = new float[3];
            Vector3f otherLoc = other.getLoc();
            loc[0] = otherLoc.x;
            loc[1] = otherLoc.y;
            loc[2] = otherLoc.z;
            driverLoc = new float[3];
            Vector3f otherDriverLoc = other.getDriverLoc();
            driverLoc[0] = otherDriverLoc.x;
            driverLoc[1] = otherDriverLoc.y;
            driverLoc[2] = otherDriverLoc.z;            
            float [] otherAngles = other.getRotationAngles();
            xRot = otherAngles[0];
            yRot = otherAngles[1];
            zRot = otherAngles[2];
            rotationType = other.getRotationType();
            q = new Quaternion(other.getQuaternion());
        }
        
        protected void setView(WmiView view) {
            this.view = view;
        }

        protected WmiView getView() {
            return view;
        }
        
        protected void setLoc(Vector3f loc) {
            this.loc[0] = loc.x;
            this.loc[1] = loc.y;
            this.loc[2] = loc.z;
        }

        /**
         * A new vector on each call; updateViews and updateModels rely on this when they call
         * addLocal on the result.
         */
        protected Vector3f getLoc() {
            return new Vector3f(loc[0], loc[1], loc[2]);
        }

        protected void setDriverLoc(Vector3f loc) {
            this.driverLoc[0] = loc.x;
            this.driverLoc[1] = loc.y;
            this.driverLoc[2] = loc.z;
        }

        protected Vector3f getDriverLoc() {
            return new Vector3f(driverLoc[0], driverLoc[1], driverLoc[2]);
        }

        protected void setRotationAngles(float xRot2, float yRot2, float zRot2) {
            this.xRot = xRot2;
            this.yRot = yRot2;
            this.zRot = zRot2;
        }

        protected float[] getRotationAngles() {
            return new float [] {xRot, yRot, zRot};
        }

        protected void setRotationType(MsgViewUtil.RotationType rotType) {
            rotationType = rotType;
        }

        protected MsgViewUtil.RotationType getRotationType() {
            return rotationType;
        }
        
        protected void setQuaternion(Quaternion rotQuat) {
            // Copies the given rotation into this object's own quaternion, so later changes to the
            // node's rotation are not seen here.
            this.q.set(rotQuat);
        }

        /**
         * Returns the stored instance itself, unlike the position and angle getters.
         */
        protected Quaternion getQuaternion() {
            return this.q;
        }
    }

    /**
     * Interactive group node used for every handle; its name picks the drag behaviour and default
     * color, and it supplies the mouse handler.
     */
    protected class Msg3DmanipulatorSubNode extends Node implements MsgInteractiveNode {
        private static final long            serialVersionUID = 4145283565795150011L;

        protected Msg3DManipNodeController controller;

        public Msg3DmanipulatorSubNode(String name) {
            super(name);
        }

        /**
         * Created lazily, and the same controller is returned for the node's whole life.
         */
        public MouseInputAdapter getMouseHandler() {
            if (controller == null) {
                controller = new Msg3DManipNodeController();
            }
            return controller;
        }

        /**
         * Turns mouse events on one handle into the drag cycle: press runs dragSetup, drags run
         * update, release runs updateModels. Enter and exit switch the hover color.
         */
        private class Msg3DManipNodeController extends MouseInputAdapter {
            private Point lastMousePosition = new Point();

            private void updateLastMousePosition(Point newPos){
                this.lastMousePosition.x = newPos.x;
                this.lastMousePosition.y = newPos.y;
            }

            /**
             * Only the left button starts a drag, and only the left button's position is recorded
             * as the starting point for the deltas.
             */
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    updateLastMousePosition(e.getPoint());
                    // activate dragging action on this node
                    dragging = true;
                    dragSetup(Msg3DmanipulatorSubNode.this, e.getX(), e.getY());
                    e.consume();
                }
            }

            /**
             * Any button release ends an active drag, restores the handle's color and commits the
             * result to the models.
             */
            public void mouseReleased(MouseEvent e) {
                // turn off dragging action
                if (dragging) {
                    dragging = false;
                    setDefaultMaterial(Msg3DmanipulatorSubNode.this);
                    updateModels();
                    e.consume();
                }
            }

            /**
             * Highlights the hovered handle in yellow, but not during a drag, so the dragged
             * handle keeps its look.
             */
            public void mouseEntered(MouseEvent e) {
                if (! dragging) {
                    MsgMaterials.setMaterial(Msg3DmanipulatorSubNode.this, MsgMaterials.Material.YellowFlat);
                    Msg3DmanipulatorSubNode.this.updateRenderState();
                    e.consume();
                }
            }

            public void mouseExited(MouseEvent e) {
                if (! dragging) {
                    setDefaultMaterial(Msg3DmanipulatorSubNode.this);
                    e.consume();
                }
            }

            /**
             * Deltas are last minus new, so moving the mouse right or down gives negative values;
             * only ring handles use them.
             */
            public void mouseDragged(MouseEvent e) {
                if (dragging) {
                    Point newMousePosition = e.getPoint();
                    int xDelta = lastMousePosition.x - newMousePosition.x;
                    int yDelta = lastMousePosition.y - newMousePosition.y;
                    Msg3Dmanipulator.this.update(Msg3DmanipulatorSubNode.this, e.getX(), e.getY(), xDelta, yDelta);
                    e.consume();
                    // Updated after update runs, so each delta covers only the motion since the
                    // previous drag event.
                    updateLastMousePosition(newMousePosition);
                }
            }
        }
    }
}
