package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.FastMath;
import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.scene.shape.Cylinder;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * <p/>
 * This class represents a single translation axis DOF.
 * </p>
 *
 */
public class MsgTranslationAxisDOF extends MsgDOFcontrol {

    private static final long serialVersionUID = -2096517764561124779L;
    private float coneHeight, coneBaseRadius, initPosCylinderRadius;
    /**
     * These flags and sample counts are shared by every cylinder of the axis, and the rebuild
     * reuses them so the shape stays the same.
     */
    private boolean closed = true; // apex closed or not
    private boolean inverted = false; // inside view?
    private int radialSamples = 40; // number of radial samples
    protected Cylinder axisPart1, axisPart2, axisPart3, axisPart4, cone;
    private int axisSamples = 4; // number of samples along the axis
    private float initPos = 0;

    protected Cylinder initPosCylinder = null;// if present, show the initial position

    private MsgNode translationMeter;

    /**
     * When this is null the DOF is not editable and shows the non-editable material.
     */
    protected String paramName; // initial position parameter
    protected MsgViewUtil.DagType dagType; // internal structure of the DAG

    /**
     * Cache all three translation parameters when the dragging starts.
     * <p/>
     * We need to cache All three translation values when the dragging
     * of the dof starts because we don't know which of the three values
     * could change until we see, at runtime, which axis the user 
     * is dragging along.
     * <p/>
     * If the user is dragging along the X-axis we only change the
     * X-translation value, and so on.
     * <p/>
     * We cache the values for the other two currently unused translation
     * values here so that we don't have to re-read them from the
     * Maple document.  We could read all three values from the document
     * every time this is needed, but if we change the document so it
     * had to get updated on the dragging timescale, that would be a
     * huge pain.
     * <p/>
     * We cache them here so we can avoid this problem.
     * <p/>
     * Your user parameter must be a DagType.FLOAT_2_* or DagType.FLOAT_3_*
     * for this to work properly.
     */
    private float cachedTranslationX = 0;
    /**
     * These cached values are filled by cacheTranslationValues at drag start and written back for
     * the axes the drag does not change.
     */
    private float cachedTranslationY = 0;
    private float cachedTranslationZ = 0;

    /**
     * This is the initial position at drag start, and each drag step adds its delta to it, so
     * repeated updates do not add up.
     */
    private float startInitPos = 0;

    /**
     * Construct a new MsgDOFs representing a translation along one axis of a freely movable Node.
     * The position is specified in the Maple program.
     *
     * @param name    a String with the name of the key
     * @param prmName the Name of the maple parameter that represents the current initial position for this ball
     * @param dType   a DagType that indicates the number of parameters in the prmName parameter and the structure of the DAG
     * @param model   the model for the 3D plot
     */
    public MsgTranslationAxisDOF(String name, String prmName, MsgViewUtil.DagType dType, VmIconModel model) {
        super( name, model );
        // Sizes are computed for a ball radius of 1 first, because the geometry below reads
        // coneHeight and the radii.
        calculateGeometrySizes( 1 );
        makeTranslationAxisGeometry( name );

        paramName = prmName;
        if (paramName == null) {
            editable = false;
        } else {
            editable = true;
        }

        dagType = dType;

        setModelBound( new BoundingBox() );
        updateModelBound();
        if (paramName != null) {
            setBaseMaterialKey( MsgMaterials.Material.TranslateDof );
            MsgMaterials.setMaterial( this, MsgMaterials.Material.TranslateDof );
        } else {
            setBaseMaterialKey( MsgMaterials.Material.NonEditableDof );
            MsgMaterials.setMaterial( this, MsgMaterials.Material.NonEditableDof );
        }

    }

    /**
     * Make the geometry for the axis used for a DOF.
     *
     * @param name The name of this part.
     */
    private void makeTranslationAxisGeometry(String name) {

        // Make the arrow axis.
        axisPart1 = new Cylinder( name + "-axis1", axisSamples, radialSamples, axisRadius, axisLength / 4, closed, inverted );
        // The four quarter-length segments switch between the full and smaller radius. Their
        // centers at -3/8, -1/8, 1/8 and 3/8 of axisLength cover the axis from -L/2 to L/2.
        this.attachChild( axisPart1 );
        axisPart1.getLocalTranslation().addLocal( 0, 0, -axisLength * 3.0f / 8.0f );
        axisPart1.setModelBound( new BoundingBox() );
        axisPart1.updateModelBound();
        MsgSceneUtils.setVisibility( axisPart1, true );

        axisPart2 = new Cylinder( name + "-axis2", axisSamples, radialSamples, smallerAxisRadius, axisLength / 4, closed, inverted );
        this.attachChild( axisPart2 );
        axisPart2.getLocalTranslation().addLocal( 0, 0, -axisLength * 1.f / 8.0f );
        axisPart2.setModelBound( new BoundingBox() );
        axisPart2.updateModelBound();
        MsgSceneUtils.setVisibility( axisPart2, true );

        axisPart3 = new Cylinder( name + "-axis3", axisSamples, radialSamples, axisRadius, axisLength / 4, closed, inverted );
        this.attachChild( axisPart3 );
        axisPart3.getLocalTranslation().addLocal( 0, 0, axisLength * 1.0f / 8.0f );
        axisPart3.setModelBound( new BoundingBox() );
        axisPart3.updateModelBound();
        MsgSceneUtils.setVisibility( axisPart3, true );

        axisPart4 = new Cylinder( name + "-axis4", axisSamples, radialSamples, smallerAxisRadius, axisLength / 4, closed, inverted );
        this.attachChild( axisPart4 );
        axisPart4.getLocalTranslation().addLocal( 0, 0, axisLength * 3.f / 8.0f );
        axisPart4.setModelBound( new BoundingBox() );
        axisPart4.updateModelBound();
        MsgSceneUtils.setVisibility( axisPart4, true );

        // Make the cone for the end cap.
        cone = new Cylinder( name + "-cone", axisSamples, radialSamples, coneBaseRadius, coneHeight, closed, inverted ); cone.setRadius1( 0 );
        this.attachChild( cone );
        // The cone starts past the axis end, at L/2 plus 0.75 of the cone height.
        cone.getLocalTranslation().addLocal( 0, 0, axisLength * 0.5f + coneHeight * 0.75f );
        cone.setModelBound( new BoundingBox() );
        cone.updateModelBound();
        MsgSceneUtils.setVisibility( cone, true );

        // The meter starts at height 0 and only gets length once updateTranslationControlGeometry
        // is called.
        translationMeter = makeTranslationMeter( name + "-initPosCylinder", axisSamples, radialSamples,
                initPosCylinderRadius, 0, false, false );
        this.attachChild( translationMeter );
    }

    /**
     * Create an initial position indicator for a Degree of freedom.  The indicator shows the
     * current joint position.
     *
     * @param name          a name for the object connected to the node.  It is used to access the node in the scene.
     * @param axisSamples   the number of samples along the axis of the connecting cylinder
     * @param radialSamples the number of samples around the circle diameter of the connecting cylinder
     * @param radius        the radius of the connecting cylinder
     * @param height        the length of the connecting cylinder
     * @param closed        T if the ends of the cylinder are closed
     * @param inverted      T if the cylinder is inverted
     * @return the new MsgNode that is to be used to show the DOF initial position
     */
    private MsgNode makeTranslationMeter(String name, int axisSamples, int radialSamples, float radius, float height,
            boolean closed, boolean inverted) {

        // The meter is its own DOF node with a green base material, so it can be highlighted apart
        // from the arrow.
        MsgDOFcontrol node = new MsgDOFcontrol( name + "-MsgNode", this.model);

        Cylinder initPosCylinder = new Cylinder( name + "-initPosCylinder", axisSamples, radialSamples, radius, height, closed, inverted );
        node.attachChild( initPosCylinder );
        initPosCylinder.setModelBound( new BoundingBox() );
        initPosCylinder.updateModelBound();

        MsgMaterials.setMaterial( node, MsgMaterials.Material.Green );
        node.setBaseMaterialKey( MsgMaterials.Material.Green );
        MsgSceneUtils.setVisibility( node, true );
        return node;
    }

    /**
     * Sets the length and position of the cylinder of the translation meter
     *
     * @param theInitPos the new initial position shown by the cylinder
     */
    public void updateTranslationControlGeometry(float theInitPos) {

        initPos = theInitPos;
        // The cylinder length is the absolute value, and the offset is half the signed value, so
        // it runs from the origin to initPos. With -2, the length is 2 and the center is at z=-1.
        float translationHeight = FastMath.abs( theInitPos );

        // This relies on the cylinder being the first child of the meter node, as
        // makeTranslationMeter attaches it.
        Cylinder initPosCylinder = (Cylinder) translationMeter.getChild( 0 );
        if (initPosCylinder != null) {
            initPosCylinder.setRadius( initPosCylinderRadius );
            initPosCylinder.setHeight( translationHeight );
            initPosCylinder.getLocalTranslation().set( 0, 0, theInitPos / 2 );
            initPosCylinder.setModelBound( new BoundingBox() );
            initPosCylinder.updateModelBound();
        }

    }

    /**
     * Rebuild the translation axis DOF geometry for a new ball radius.
     *
     * @param ballRadius the new ball radius
     */
    protected void setBallRadius(float ballRadius) {
        calculateGeometrySizes( ballRadius );
        // Sizes must be recalculated before the rebuild, because the rebuild reads the new radii
        // and cone size.
        this.rebuildTranslationAxisGeometry();
        this.updateModelBound();
    }

    /**
     * Compute the size of the axis, the cone and the position indicator.
     */
    protected void calculateGeometrySizes(float ballRadius) {
        axisRadius = calculateDOFsizes( ballRadius );
        // With axisRadius 0.1, the cone is 0.4 high with a base radius of 0.15, and the indicator
        // radius is 0.3.
        coneHeight = 4 * axisRadius; // cone height
        coneBaseRadius = 1.5f * axisRadius; // base radius
        initPosCylinderRadius = 3 * axisRadius; // radius of joint position indicator
    }

    /**
     * Rebuild the geometry of this node for a new set of ball segment parameters.
     */
    private void rebuildTranslationAxisGeometry() {
        // Make the arrow axis.
        axisPart1.setRadius( axisRadius ); axisPart1.setHeight( axisLength / 4 );
        // set is used here, not addLocal as at construction, so rebuilding many times does not
        // pile up offsets.
        axisPart1.getLocalTranslation().set( 0, 0, -axisLength * 3.0f / 8.0f );
        axisPart1.updateModelBound();
        axisPart2.setRadius( smallerAxisRadius ); axisPart2.setHeight( axisLength / 4 );
        axisPart2.getLocalTranslation().set( 0, 0, -axisLength * 1.f / 8.0f );
        axisPart2.updateModelBound();
        axisPart3.setRadius( axisRadius ); axisPart3.setHeight( axisLength / 4 );
        axisPart3.getLocalTranslation().set( 0, 0, axisLength * 1.0f / 8.0f );
        axisPart3.updateModelBound();
        axisPart4.setRadius( smallerAxisRadius ); axisPart4.setHeight( axisLength / 4 );
        axisPart4.getLocalTranslation().set( 0, 0, axisLength * 3.f / 8.0f );
        axisPart4.updateModelBound();

        cone.setRadius( coneBaseRadius ); cone.setRadius1( 0 ); cone.setHeight( coneHeight );
        cone.getLocalTranslation().set( 0, 0, axisLength * 0.5f + coneHeight * 0.75f );
        cone.updateModelBound();
        // The meter is resized with the stored initPos so that it keeps the current value after a
        // radius change.
        this.updateTranslationControlGeometry( initPos );
    }

    /**
     * Cache all of the non-changing joint translation parameters.
     */
    private void cacheTranslationValues() {
        Vector3f axisValues3;
        Vector2f axisValues2;

        // A plain FLOAT type caches nothing, because updateModel writes only the dragged value for
        // it.
        if (dagType == MsgViewUtil.DagType.FLOAT_2_0 || dagType == MsgViewUtil.DagType.FLOAT_2_1) {
            axisValues2 = new Vector2f();
            axisValues2 = MsgViewUtil.getModel2FloatParameter( model, paramName );
            cachedTranslationX = axisValues2.x;
            cachedTranslationY = axisValues2.y;
        } else if (dagType == MsgViewUtil.DagType.FLOAT_3_0 || dagType == MsgViewUtil.DagType.FLOAT_3_1 ||
                dagType == MsgViewUtil.DagType.FLOAT_3_2) {
            axisValues3 = new Vector3f();
            axisValues3 = MsgViewUtil.getModel3FloatParameter( model, paramName );
            cachedTranslationX = axisValues3.x;
            cachedTranslationY = axisValues3.y;
            cachedTranslationZ = axisValues3.z;
        }
    }

    /**
     * Update the Maple model with the new joint position
     */
    private void updateModel(float initPosition) {

        // Maple might be waiting for this lock
        if (WmiModelLock.writeLock( model, true )) {
            // Only FLOAT and the FLOAT_2_* and FLOAT_3_* types are written. For any other dagType
            // no parameter is written, but the document is still updated.
            try {
                if (dagType == MsgViewUtil.DagType.FLOAT) {
                    MsgViewUtil.updateModelFloatParameter( model, initPosition, paramName );
                } else if (dagType == MsgViewUtil.DagType.FLOAT_2_0) {
                    Vector2f values2 = new Vector2f();
                    values2.x = initPosition;
                    values2.y = cachedTranslationY;
                    MsgViewUtil.updateModel2FloatParameter( model, values2, paramName );

                } else if (dagType == MsgViewUtil.DagType.FLOAT_2_1) {
                    Vector2f values2 = new Vector2f();
                    values2.x = cachedTranslationX;
                    values2.y = initPosition;
                    MsgViewUtil.updateModel2FloatParameter( model, values2, paramName );

                } else if (dagType == MsgViewUtil.DagType.FLOAT_3_0) {
                    Vector3f values3 = new Vector3f();
                    values3.x = initPosition;
                    values3.y = cachedTranslationY;
                    values3.z = cachedTranslationZ;
                    MsgViewUtil.updateModel3FloatParameter( model, values3, paramName );

                } else if (dagType == MsgViewUtil.DagType.FLOAT_3_1) {
                    Vector3f values3 = new Vector3f();
                    values3.x = cachedTranslationX;
                    values3.y = initPosition;
                    values3.z = cachedTranslationZ;
                    MsgViewUtil.updateModel3FloatParameter( model, values3, paramName );

                } else if (dagType == MsgViewUtil.DagType.FLOAT_3_2) {
                    Vector3f values3 = new Vector3f();
                    values3.x = cachedTranslationX;
                    values3.y = cachedTranslationY;
                    values3.z = initPosition;
                    MsgViewUtil.updateModel3FloatParameter( model, values3, paramName );

                }
                // If MechTranTree is set to IGNORE, it is switched to GUESS so that the changed
                // initial position is used.
                MsgViewUtil.ICType mechTransIc = MsgViewUtil.getICType( model, "MechTranTree" );
                if (mechTransIc == MsgViewUtil.ICType.IGNORE)
                    MsgViewUtil.updateICType( model, "MechTranTree", MsgViewUtil.ICType.GUESS );
                model.getDocument().update( "3D Manipulator Translation" );
            } catch (WmiNoWriteAccessException noWriteAccessException) {
                WmiErrorLog.log( noWriteAccessException );
            } catch (WmiNoReadAccessException noReadAccessException) {
                WmiErrorLog.log( noReadAccessException );
            } catch (WmiNoUpdateAccessException noUpdateAccessException) {
                WmiErrorLog.log( noUpdateAccessException );

			} finally {

				// release the lock!
				WmiModelLock.writeUnlock(model);

			}

        }
        // The inspector is revalidated even when the write lock could not be taken.
        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if(dockPanel != null){
            dockPanel.revalidateInspector();
        }

    }

    /**
     * Start the interaction with this DOF.
     *
     * @param x the mouseX coordinate when the mouse was clicked
     * @param y the mouseY coordinate when the mouse was clicked
     */
    protected void dragSetup(float x, float y) {
        WmiConsoleLog.WmiMessageSeverity oldSeverity = WmiConsoleLog.getMinimumSeverity();
        WmiConsoleLog.setMinimumSeverity( WmiConsoleLog.WmiMessageSeverity.WARNING );

        WmiConsoleLog.logMessage( this, "dragSetup__" );
        cacheTranslationValues();
        // The start value is taken before the drag, so update measures from it and not from the
        // last dragged value.
        startInitPos = initPos;

        Vector3f xAxis = new Vector3f( 1, 0, 0 );
        Vector3f yAxis = new Vector3f( 0, 1, 0 );
        Vector3f zAxis = new Vector3f( 0, 0, 1 );

        // The drag plane is built through the node position and two points one unit away along the
        // chosen axes.
        startDragLocation = this.getLocalTranslation();

        Vector3f p2 = new Vector3f();
        Vector3f p3 = new Vector3f();

        /*
        * the dragPlane is used to intersect with the mouse click ray
        * to find out the distance from the starting X-translation
        * to the new X-Translation.  Or in our case - the first point
        * of the ball initial postion slider
        */

        MsgCanvasInfo canvasInfo = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo();
        // Each case builds a plane that holds the drag axis, using the second axis whose direction
        // is less aligned with the camera view. This keeps the plane from being seen nearly
        // edge-on.
        Vector3f cameraDir = (canvasInfo != null ? canvasInfo.getActiveCamera() : null).getDirection();

        // prioritize by camera direction
        WmiConsoleLog.logMessage( this, "axisDir: " + this.axisDirection );
        // Directions 0 to 2 are X, Y and Z, and 5, 4 and 3 are the same axes reversed. Values
        // outside 0 to 5 leave the plane through the start point only.
        switch (this.axisDirection) {

            case 0:
            case 5: // X-axis
                if (FastMath.abs( zAxis.dot( cameraDir ) ) > FastMath.abs( yAxis.dot( cameraDir ) ) ) {

                    p2 = startDragLocation.add( xAxis );
                    p3 = startDragLocation.add( yAxis );

                } else {

                    p2 = startDragLocation.add( zAxis );
                    p3 = startDragLocation.add( xAxis );

                }
                break;

            case 1:
            case 4: // Y-Axis
                if (FastMath.abs( xAxis.dot( cameraDir ) ) > FastMath.abs( zAxis.dot( cameraDir ) ) ) {

                    p2 = startDragLocation.add( yAxis );
                    p3 = startDragLocation.add( zAxis );

                } else {

                    p2 = startDragLocation.add( xAxis );
                    p3 = startDragLocation.add( yAxis );

                }
                break;

            case 2:
            case 3: // Z-axis

                if (FastMath.abs( yAxis.dot( cameraDir ) ) > FastMath.abs( xAxis.dot( cameraDir ) ) ) {

                    p2 = startDragLocation.add( zAxis );
                    p3 = startDragLocation.add( xAxis );

                } else {

                    p2 = startDragLocation.add( yAxis );
                    p3 = startDragLocation.add( zAxis );

                }
                break;

        }

        dragPlane.setPlanePoints( startDragLocation, p2, p3 );
        WmiConsoleLog.logMessage( this, "startDragLocation: " + startDragLocation );
        WmiConsoleLog.logMessage( this, "p2: " + p2 );
        WmiConsoleLog.logMessage( this, "p3: " + p3 );
        WmiConsoleLog.logMessage( this, "dragPlane: " + dragPlane );
        // Mode 6 maps the first click ray onto the plane to give the reference vector.
        tweakVector = mapMouseRayToAxis( 6, x, y );
        WmiConsoleLog.logMessage( this, "tweakVector: " + tweakVector );
        WmiConsoleLog.setMinimumSeverity( oldSeverity );
    }

    /**
     * Drag the DOF to a new position.  Compute the distance for the update from the mouse ray.
     *
     * @param x the current location of the mouseX
     * @param y the current location of the mouseY
     */
    public void update(float x, float y) {

        float delta = 0.0f;
        switch (this.axisDirection) {

            case 0:
            case 5: // X-Axis
                deltaTranslation = mapMouseRayToAxis( 0, x, y );
                // The delta is only the component along the axis, measured from where the node
                // started.
                delta = deltaTranslation.x - startDragLocation.x;
                // update from x
                break;

            case 1:
            case 4: // Y-Axis
                deltaTranslation = mapMouseRayToAxis( 1, x, y );
                delta = deltaTranslation.y - startDragLocation.y;
                // update from y
                break;

            case 2:
            case 3: // Z-axis
                deltaTranslation = mapMouseRayToAxis( 2, x, y );
                delta = deltaTranslation.z - startDragLocation.z;
                // update from z
                break;
        }

        // Invert the translations along the reversed axis directions
        if (this.axisDirection == 5 || this.axisDirection == 4 || this.axisDirection == 3) {

            // On reversed axes, dragging toward the positive world axis lowers the value.
            delta *= -1;
        }
        initPos = startInitPos + delta;

        // The value is snapped first, so the meter and the value written on release show the same
        // snapped number.
        initPos = MsgSceneUtils.snapTranslation( initPos );
        updateTranslationControlGeometry( initPos );
    }

    /**
     * Highlight the DOF
     */
    public void select() {
        MsgMaterials.setMaterial( this, MsgMaterials.Material.ZBufferAlways );
    }

    /**
     * Remove highlighting from the DOF
     */
    public void unSelect() {
        MsgMaterials.clearMaterial( this, MsgMaterials.Material.ZBufferAlways );
    }

    /**
     * Create and return a MouseInputAdapter for this and the meterNode
     * make the controller if necessary - otherwise return the existing one.
     *
     * @return the DOFController
     */
    public MouseInputAdapter getMouseHandler() {

        // The handler is made once and reused, so the listeners that were registered stay valid.
        if (dofController == null)
            dofController = new MsgDOFTranslationAxisController();

        return dofController;
    }

    /**
     * Mouse event handler for all cones
     */
    protected class MsgDOFTranslationAxisController extends MsgDOFAxisController {


        /**
         * Press of mouse button on a Cone. Start the drag operation.
         */
        public void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                // decide if this is for me.
                if (shouldProcessEvent() && ((MsgJoint) getParent()).isConnected()) {
                    dragging = true;
                    dragSetup( e.getX(), e.getY() );
                    e.consume();
                }
            }
        }


        /**
         * Release of mouse button on a Cone. Terminate the drag operation
         * and return all geometry to normal display.
         */
        public void mouseReleased(MouseEvent e) {
            MsgTranslationAxisDOF joint = MsgTranslationAxisDOF.this;
            if (joint.dragging) {
                if (shouldProcessEvent()) {
                    MsgJoint parentJoint = (MsgJoint) joint.getParent();
                    if (parentJoint != null && parentJoint.isConnected()) {
                        joint.dragging = false; // end drag --------------------
                        MsgMaterials.setMaterial( joint, MsgMaterials.Material.TranslateDof );
                        parentJoint.updateRenderState();
                        // The model is written once, on release; drags only change the geometry.
                        joint.updateModel( joint.initPos );
                        e.consume();
                    }
                }
            }

        }

        /**
         * Drag of the mouse button on a Cone. Update the geometry of the
         * visible cone and the slider control.
         */
        public void mouseDragged(MouseEvent e) {
            MsgTranslationAxisDOF joint = MsgTranslationAxisDOF.this;
            if (joint.dragging) {
                if (shouldProcessEvent()) {
                    MsgJoint parentJoint = (MsgJoint) joint.getParent();
                    if (parentJoint != null && parentJoint.isConnected()) {
                        // we don't update the model (the parameters in Maple) until mouse release
                        joint.update( e.getX(), e.getY() );
                        e.consume();
                    }
                }
            }
        }


        /**
         * Enter a mouse motion on a Cone. Highlight the visible cone and the
         * slider control.
         */
        public void mouseEntered(MouseEvent e) {
            MsgTranslationAxisDOF joint = MsgTranslationAxisDOF.this;
            if (!joint.dragging) {
                if (shouldProcessEvent()) {
                    MsgJoint parentJoint = (MsgJoint) joint.getParent();
                    if (parentJoint != null && parentJoint.isConnected() && !parentJoint.anyDraggingDOF()) {
                        MsgMaterials.setMaterial( joint, MsgMaterials.Material.YellowFlat );
                        joint.updateRenderState();
                        if (joint.editable) {

                            MsgMaterials.setMaterial( joint.translationMeter, MsgMaterials.Material.OrangeFlat );
                            joint.translationMeter.updateRenderState();
                        }
                        e.consume();
                    }
                }
            }
        }

        /**
         * Exit a mouse motion on a Cone. Dehighlight the visible cone and the
         * slider control.
         */
        public void mouseExited(MouseEvent e) {
            MsgTranslationAxisDOF joint = MsgTranslationAxisDOF.this;
            if (!joint.dragging) {
                if (shouldProcessEvent()) {
                    MsgJoint parentJoint = (MsgJoint) joint.getParent();
                    // Unlike the enter handler, this checks isCollidable and not isConnected.
                    if (parentJoint != null && parentJoint.isCollidable() && !parentJoint.anyDraggingDOF()) {
                        MsgMaterials.setMaterial( joint, MsgMaterials.Material.TranslateDof );
                        joint.updateRenderState();
                        if (joint.editable) {

                            MsgMaterials.setMaterial( joint.translationMeter, MsgMaterials.Material.Green );
                            joint.translationMeter.updateRenderState();
                        }
                        e.consume();
                    }
                }
            }
        }
    }
}
