/*
 * Draws and drives one rotational degree of freedom. Its geometry is four alternating cylinder
 * segments along local Z, a mirrored curved arrow past the top end, and a green disk-section meter
 * whose swept angle shows the current angle initAng. All sizes come from calculateGeometrySizes:
 * first with radius 1 in the constructor, then again from setBallRadius, which reshapes and
 * repositions the existing parts instead of recreating them. The inner mouse controller acts only
 * when the parent MsgJoint is connected. On press it caches the parameter's other components;
 * while dragging it accumulates and snaps deltas through update; on release it writes initAng into
 * the model parameter under a write lock.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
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

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

/**
 * A rotation axis DOF handles the rotation about a line axis, sometimes known as a revolute DOF.
 * This class manages the line axis, the rotation points and the mouse interaction with modifying
 * the rotation of this DOF.
 */
public class MsgRotationAxisDOF extends MsgDOFcontrol
{
    private static final long serialVersionUID = 687231035064687049L;

    /**
     * Scales the combined mouse delta from brainDeadDeltaCalc: a combined delta of 10 adds 1.0 to
     * rotationDeltaCache.
     */
    private static final float MOUSE_MOVE_GAIN = 0.1f;

    /**
     * These four sizes are derived from axisRadius in calculateGeometrySizes; coneHeight only
     * offsets the arrow beyond the top of the axis.
     */
    private float coneHeight;
    private float arrowLoopRadius;
    private float arrowArrowRadius;
    private float diskRadius;

    /**
     * Tessellation counts stay fixed; resizing changes only radii, heights and positions.
     */
    private int radialSamples = 40;
    private int axisSamples = 4;

    private int diskShellSamples = 3;
    private int diskRadialSamples = 36;
    /**
     * Holds the angle shown by the meter, which is also the value written to the model on release;
     * within this class only update and updateRotationControlGeometry change it.
     */
    private float initAng = 0;

    private boolean closed = true;
    private boolean inverted = false;

    protected Cylinder axisPart1;
    protected Cylinder axisPart2;
    protected Cylinder axisPart3;
    protected Cylinder axisPart4;

    protected MsgCurvedArrow arrow;
    protected MsgNode rotationMeter;
    
    protected String paramName;//may be null if the initial conditions parameter is not defined
    /**
     * Selects which slot of the parameter the angle occupies: FLOAT is a single value, FLOAT_2_1
     * is the y of a pair, and FLOAT_3_2 is the z of a triple.
     */
    protected MsgViewUtil.DagType dagType;

    //cached values...
    //as we support rotation vectors, there needs to be three cached value for rotations..
    //if the initial conditions parameter is a single float, (or parameter is null) only the 
    //first will be used
    private float cachedRotX = 0.0f;
    private float cachedRotY = 0.0f;
    private float cachedRotZ = 0.0f;

    public MsgRotationAxisDOF(String name, String paramName, MsgViewUtil.DagType dagType, VmIconModel model)
    {
        // Sizes must be computed before makeRotationAxisGeometry, which reads axisLength,
        // axisRadius and the derived radii to build the parts.
        super(name, model);

        calculateGeometrySizes(1);
        makeRotationAxisGeometry(name);
        //if there is no initial conditions parameter then this DOF is not editable
        this.paramName = paramName;
        editable = paramName != null;
        this.dagType = dagType;

        setModelBound(new BoundingBox());
        updateModelBound();

        // The base key records the resting material, and setMaterial applies it to this node; a
        // non-editable DOF is drawn with a different material.
        MsgMaterials.Material material = editable ? MsgMaterials.Material.RotateDof : MsgMaterials.Material.NonEditableDof;
        setBaseMaterialKey(material);
        MsgMaterials.setMaterial(MsgRotationAxisDOF.this, material);
    }

    /**
     * Splits the axis into four quarter-length cylinders centred at -3/8, -1/8, +1/8 and +3/8 of
     * axisLength, so together they tile -axisLength/2 to +axisLength/2 with alternating thin and
     * thick radii. For example, axisLength 2 gives 0.5-long parts centred at -0.75, -0.25, 0.25
     * and 0.75.
     */
    private void makeRotationAxisGeometry(String name)
    {
        //construct the parts of the axis
        axisPart1 = new Cylinder(name + "-axis1", axisSamples, radialSamples, smallerAxisRadius, axisLength / 4.0f, closed, inverted);
        attachChild(axisPart1);
        // addLocal adds to the fresh cylinder's current translation; the rebuild uses set instead,
        // so that repeated resizes do not accumulate offsets.
        axisPart1.getLocalTranslation().addLocal(0, 0, -axisLength * 3.0f / 8.0f);
        axisPart1.setModelBound(new BoundingBox());
        axisPart1.updateModelBound();
        MsgSceneUtils.setVisibility(axisPart1, true);

        axisPart2 = new Cylinder(name + "-axis2", axisSamples, radialSamples, axisRadius, axisLength / 4.0f, closed, inverted);
        attachChild(axisPart2);
        axisPart2.getLocalTranslation().addLocal(0, 0, -axisLength * 1.0f / 8.0f);
        axisPart2.setModelBound(new BoundingBox());
        axisPart2.updateModelBound();
        MsgSceneUtils.setVisibility(axisPart2, true);

        axisPart3 = new Cylinder(name + "-axis3", axisSamples, radialSamples, smallerAxisRadius, axisLength / 4.0f, closed, inverted);
        attachChild(axisPart3);
        axisPart3.getLocalTranslation().addLocal(0, 0, axisLength * 1.0f / 8.0f);
        axisPart3.setModelBound(new BoundingBox());
        axisPart3.updateModelBound();
        MsgSceneUtils.setVisibility(axisPart3, true);

        axisPart4 = new Cylinder(name + "-axis4", axisSamples, radialSamples, axisRadius, axisLength / 4.0f, closed, inverted);
        attachChild(axisPart4);
        axisPart4.getLocalTranslation().addLocal(0, 0, axisLength * 3.0f / 8.0f);
        axisPart4.setModelBound(new BoundingBox());
        axisPart4.updateModelBound();
        MsgSceneUtils.setVisibility(axisPart4, true);

        //construct the curved arrow
        arrow = new MsgCurvedArrow(name + "-arrow", arrowLoopRadius, arrowArrowRadius);
        // The arrow sits coneHeight beyond the top end of the axis, which is at axisLength/2.
        arrow.getLocalTranslation().addLocal(0, 0, axisLength * 0.5f + coneHeight);
        // Mirror the arrow along the x axis.
        arrow.getLocalScale().set(-1, 1, 1);
        arrow.setModelBound(new BoundingBox());
        arrow.updateModelBound();
        attachChild(arrow);
        MsgSceneUtils.setVisibility(arrow, true);

        //make a rotation meter
        rotationMeter = makeRotationMeter(name + "-diskSection", diskShellSamples, diskRadialSamples, diskRadius, initAng);
        attachChild(rotationMeter);
        // The meter sits exactly at the top end of the axis.
        rotationMeter.getLocalTranslation().addLocal(0, 0, axisLength * 0.5f);
    }

    /**
     * Wraps the disk in its own MsgDOFcontrol, so the meter carries its own Green material, which
     * the mouse handlers switch to OrangeFlat and back independently of the axis; the disk must
     * stay child 0 for updateRotationControlGeometry.
     */
    private MsgNode makeRotationMeter(String name, int shells, int samples, float radius, float angle){

        MsgDOFcontrol meter = new MsgDOFcontrol(name + "-MsgNode", model);//note that this is a MsgDOFcontrol!

        MsgDiskSection disk = new MsgDiskSection(name, shells, samples, radius, angle);
    	
        meter.attachChild(disk);

        disk.setModelBound(new BoundingBox());
        disk.updateModelBound();

        //set the material directly on the meter
        MsgMaterials.setMaterial(meter, MsgMaterials.Material.Green);
        //set the base material key as well
        meter.setBaseMaterialKey(MsgMaterials.Material.Green);
        MsgSceneUtils.setVisibility(meter, true);     

        return meter;
    }

    /**
     * Stores the angle and regenerates the disk with the current diskRadius and fixed sample
     * counts, then recomputes its bound because the vertices changed; the model is not written
     * here.
     */
    public void updateRotationControlGeometry(float initAng)
    {
    	this.initAng = initAng;
    	MsgDiskSection disk = (MsgDiskSection)rotationMeter.getChild(0);//only one child of the meter MsgNode
    	if(disk != null) {
        	disk.updateGeometry(diskShellSamples, diskRadialSamples, diskRadius, initAng);
        	disk.setModelBound(new BoundingBox());
        	disk.updateModelBound();
    	}
    }

    /**
     * Order matters: the sizes are recomputed first, the parts are reshaped from them, and then
     * the whole node's bound is updated.
     */
    protected void setBallRadius(float ballRadius)
    {
       calculateGeometrySizes(ballRadius);
       rebuildRotationAxisGeometry();
       updateModelBound();
    }

    /**
     * Calculate the size of the graphical elements, based on the specified ball radius.
     * @param ballRadius the ball radius the sizes are derived from
     */
    protected void calculateGeometrySizes(float ballRadius)
    {
        //axis radius for the dofs is based on the ball radius
        axisRadius = calculateDOFsizes(ballRadius);

        //depending on the axis radius, the arrow head dimensions can be calculated
        coneHeight = 4.0f * axisRadius;
        // Worked example: if calculateDOFsizes returns 0.02, coneHeight is 0.08, the loop radius
        // is 0.05, the arrowhead radius is 0.01 and diskRadius is 0.08.
        arrowLoopRadius = 2.5f * axisRadius;
        arrowArrowRadius = 0.5f * axisRadius;

        diskRadius = 4.0f * axisRadius;
    }

    private void rebuildRotationAxisGeometry()
    {
        axisPart1.setRadius(smallerAxisRadius); axisPart1.setHeight(axisLength / 4.0f);
        // set replaces the translation outright, so calling setBallRadius any number of times
        // yields the same layout for the same radius.
        axisPart1.getLocalTranslation().set(0, 0, -axisLength * 3.0f / 8.0f);
        axisPart1.updateModelBound();
        
        axisPart2.setRadius(axisRadius); axisPart2.setHeight(axisLength / 4.0f);
        axisPart2.getLocalTranslation().set(0, 0, -axisLength * 1.0f / 8.0f);
        axisPart2.updateModelBound();

        axisPart3.setRadius(smallerAxisRadius); axisPart3.setHeight(axisLength / 4.0f);
        axisPart3.getLocalTranslation().set(0, 0, axisLength * 1.0f / 8.0f);
        axisPart3.updateModelBound();

        axisPart4.setRadius(axisRadius); axisPart4.setHeight(axisLength / 4.0f);
        axisPart4.getLocalTranslation().set(0, 0, axisLength * 3.0f / 8.0f);
        axisPart4.updateModelBound();

        // The arrow is regenerated with different radii.
        arrow.setLoopRadius(arrowLoopRadius);
        arrow.setArrowRadius(arrowArrowRadius);
        // Both radii are set before the buffers are cleared and the mesh is regenerated, because
        // createGeometry builds from them.
        arrow.clearBuffers();
        arrow.createGeometry();
        arrow.getLocalTranslation().set(0, 0, axisLength * 0.5f + coneHeight);
        arrow.updateModelBound();

        // The meter is regenerated at the new diskRadius while keeping the current angle.
        updateRotationControlGeometry(initAng);
    	rotationMeter.getLocalTranslation().set(0, 0, axisLength * 0.5f);        
    }

    /**
     * The deltaX parameter is reused to hold the scaled combined delta; deltaY only feeds into
     * brainDeadDeltaCalc.
     */
    public void update(float deltaX, float deltaY) 
    {
    	//apply the mouse gain
    	deltaX = MOUSE_MOVE_GAIN*brainDeadDeltaCalc(deltaX, deltaY);
    	rotationDeltaCache += deltaX;

    	//check snap angle before updating geometry, so the small amounts
        //of rotation accumulate until a snap happens.
    	float oldAngle = initAng;
    	// When the snapped angle differs from the old one, the cache is zeroed, so any movement
    	// beyond the snapped value is dropped. When it does not differ, the delta keeps
    	// accumulating. The meter is redrawn on every call either way.
    	initAng = MsgSceneUtils.snapRotation(initAng + rotationDeltaCache);
        //if the angle has changed
    	if(initAng != oldAngle) {
            //clear the rotation cache
    		rotationDeltaCache = 0;
    	}

        //Update the view
    	updateRotationControlGeometry(initAng);
    }



    /**
     * Reads the current rotation values of the parameter from the model.
     */
    private void cacheRotationValues()
    {
        // Saves the console log threshold, lowers it to WARNING for the messages below, and
        // restores it at the end.
        WmiConsoleLog.WmiMessageSeverity oldSeverity = WmiConsoleLog.getMinimumSeverity();
        WmiConsoleLog.setMinimumSeverity(WmiConsoleLog.WmiMessageSeverity.WARNING);
        WmiConsoleLog.logMessage(null, "cacheRotationValues__");
        WmiConsoleLog.logMessage(null, "cacheRotationValues   iconModel: "+model);
        WmiConsoleLog.logMessage(null, "dagType: "+dagType);

        // cache the rotations
        if(dagType == MsgViewUtil.DagType.FLOAT_2_0 || dagType == MsgViewUtil.DagType.FLOAT_2_1){
            Vector2f rots = new Vector2f();
            rots = MsgViewUtil.getModel2FloatParameter(model, paramName);
            cachedRotX = rots.x;
            cachedRotY = rots.y;

        } else if(dagType == MsgViewUtil.DagType.FLOAT_3_0 || dagType == MsgViewUtil.DagType.FLOAT_3_1 || dagType == MsgViewUtil.DagType.FLOAT_3_2){
            Vector3f rots = new Vector3f();
            rots = MsgViewUtil.getModel3FloatParameter(model, paramName);
            cachedRotX = rots.x;
            cachedRotY = rots.y;
            cachedRotZ = rots.z;
        }
        WmiConsoleLog.setMinimumSeverity(oldSeverity);
    }

    /**
     * Writes the angle into the slot chosen by dagType and fills the other slots from the values
     * cached at mouse press, so they keep their press-time values. If dagType matches none of the
     * six types, no parameter is written, but the initial-condition switch and the document update
     * still run.
     */
    private void updateModel(float angleInRadians)
    {
        WmiConsoleLog.WmiMessageSeverity oldSeverity = WmiConsoleLog.getMinimumSeverity();
        WmiConsoleLog.setMinimumSeverity(WmiConsoleLog.WmiMessageSeverity.WARNING);
        WmiConsoleLog.logMessage(null, "cacheRotationValues__");
        WmiConsoleLog.logMessage(null, "updateModel   iconModel: "+model);
        WmiConsoleLog.logMessage(null, "updateModel   cachedRots: "+cachedRotX+", "+cachedRotY+", "+cachedRotZ);

        // Now make the change to the model.
        if(WmiModelLock.writeLock(model, true))
        {
            try
            {
                if(dagType == MsgViewUtil.DagType.FLOAT){
                    MsgViewUtil.updateModelFloatParameter(model, angleInRadians, paramName);

                } else if(dagType == MsgViewUtil.DagType.FLOAT_2_0){
                    Vector2f rots = new Vector2f();
                    rots.x = angleInRadians;
                    rots.y = cachedRotY;
                    MsgViewUtil.updateModel2FloatParameter(model, rots, paramName);

                } else if(dagType == MsgViewUtil.DagType.FLOAT_2_1){
                    Vector2f rots = new Vector2f();
                    rots.x = cachedRotX;
                    rots.y = angleInRadians;
                    MsgViewUtil.updateModel2FloatParameter(model, rots, paramName);

                } else if(dagType == MsgViewUtil.DagType.FLOAT_3_0){
                    Vector3f rots = new Vector3f();
                    rots.x = angleInRadians;
                    rots.y = cachedRotY;
                    rots.z = cachedRotZ;
                    MsgViewUtil.updateModel3FloatParameter(model, rots, paramName);

                } else if(dagType == MsgViewUtil.DagType.FLOAT_3_1){
                    Vector3f rots = new Vector3f();
                    rots.x = cachedRotX;
                    rots.y = angleInRadians;
                    rots.z = cachedRotZ;
                    MsgViewUtil.updateModel3FloatParameter(model, rots, paramName);

                } else if(dagType == MsgViewUtil.DagType.FLOAT_3_2){
                    Vector3f rots = new Vector3f();
                    rots.x = cachedRotX;
                    rots.y = cachedRotY;
                    rots.z = angleInRadians;
                    MsgViewUtil.updateModel3FloatParameter(model, rots, paramName);
                }
                //if the tree initial condition type is currently IGNORE, switch it to GUESS
                //before marking the document as modified.
                if(MsgViewUtil.getICType(model, "MechRotTree") == MsgViewUtil.ICType.IGNORE){
                    // The rotation tree's initial-condition type is changed only when it is
                    // IGNORE; any other type is left as it is.
                    MsgViewUtil.updateICType(model, "MechRotTree", MsgViewUtil.ICType.GUESS);
                }
                // The document update runs inside the lock, after the parameter change; any of the
                // three access exceptions skips it, is logged, and the lock is still released in
                // finally.
                model.getDocument().update("3D Manipulator Rotation");
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            }finally{
                WmiModelLock.writeUnlock(model);
            }
        }

        // The inspector is revalidated even when the write lock was not obtained and nothing was
        // written.
        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if (dockPanel != null) {
            dockPanel.revalidateInspector();
        }
        WmiConsoleLog.setMinimumSeverity(oldSeverity);
    }

    /**
     * ZBufferAlways is applied on top of the current material, and unSelect removes it by key.
     */
    public void select()
    {
        MsgMaterials.setMaterial(MsgRotationAxisDOF.this, MsgMaterials.Material.ZBufferAlways);
    }

    public void unSelect()
    {
        MsgMaterials.clearMaterial(MsgRotationAxisDOF.this, MsgMaterials.Material.ZBufferAlways);
    }

    /**
     * The controller is created lazily on first request and the same instance is returned
     * afterwards.
     */
    public MouseInputAdapter getMouseHandler()
    {
        if (dofController == null)
        {
            dofController = new MsgDOFRotationAxisController();
        }

        return dofController;
    }

    protected class MsgDOFRotationAxisController extends MsgDOFcontrol.MsgDOFAxisController
    {
        /**
         * Updated in place after each handled press and drag, so each drag step measures only the
         * movement since the previous event.
         */
        private Point lastMouseLocation = new Point();

        protected MsgDOFRotationAxisController()
        {
            super();
        }

        private void updateLastMouseLocation (Point p)
        {
            lastMouseLocation.x = p.x;
            lastMouseLocation.y = p.y;
        }

        /**
         * Acts only on the left button and only under a connected joint. It snapshots the other
         * rotation components before any drag step, so the write on release does not overwrite
         * them.
         */
        public void mousePressed(MouseEvent e) {
            if ((e.getButton() == MouseEvent.BUTTON1) && shouldProcessEvent())
            {
                // The cast requires this DOF to be a direct child of a MsgJoint; any other parent
                // type throws ClassCastException.
                MsgJoint joint = (MsgJoint)getParent();
                if (joint != null)
                {
                    if (joint.isConnected())
                    {
                        dragging = true;

                        updateLastMouseLocation(e.getPoint());
                        
                        //cache the current rotations
                        cacheRotationValues();
                        rotationDeltaCache = 0; // This is needed for rotation snapping.
                        
                        e.consume();
                    }
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (dragging && shouldProcessEvent())
            {
                MsgJoint joint = (MsgJoint)getParent();
                if (joint != null)
                {
                    if (joint.isConnected())
                    {
                        dragging = false;

                        // Reset it to the default material.
                        MsgMaterials.setMaterial(MsgRotationAxisDOF.this, MsgMaterials.Material.RotateDof);
                        // On release the resting RotateDof material is applied, and the final
                        // initAng, already snapped during the drag, is then written to the model.
                        updateRenderState();
                      
                        //write the final angle to the model
                        updateModel(initAng);

                        e.consume();
                    }
                }
            }
        }

        public void mouseDragged(MouseEvent e)
        {
            if (dragging && shouldProcessEvent())
            {
                MsgJoint joint = (MsgJoint)getParent();
                if (joint != null)
                {
                    if (joint.isConnected())
                    {
                        // The delta is the previous position minus the current one, so a move from
                        // x 100 to x 90 gives deltaX 10.
                        int deltaX = lastMouseLocation.x - e.getX();
                        int deltaY = lastMouseLocation.y - e.getY();
                        
                        update(deltaX, deltaY);

                        updateLastMouseLocation(e.getPoint());
                        e.consume();
                    }
                }
            }
        }

        /**
         * Highlights only when no DOF of the same joint is being dragged, so hovering during
         * another drag changes nothing.
         */
        public void mouseEntered( MouseEvent e )
        {
            if (!dragging && shouldProcessEvent())
            {
                MsgJoint joint = (MsgJoint) getParent();
                if (joint.isConnected())
                {
                    // If none of the DOFs have been currently selected.
                    if (!joint.anyDraggingDOF())
                    {
                        // Highlight this DOF.
                        MsgMaterials.setMaterial(MsgRotationAxisDOF.this, MsgMaterials.Material.YellowFlat);
                        updateRenderState();
                        //update the disk...
                        if(editable){
                        	// The meter is highlighted only for an editable DOF; mouseExited
                        	// restores Green under the same condition.
                        	MsgMaterials.setMaterial(rotationMeter, MsgMaterials.Material.OrangeFlat);
                            rotationMeter.updateRenderState();
                        }

                        e.consume();
                    }
                }
            }
        }

        /**
         * Mirrors mouseEntered, restoring the resting RotateDof material instead of the highlight.
         */
        public void mouseExited(MouseEvent e)
        {
            if (!dragging && shouldProcessEvent())
            {
                MsgJoint joint = (MsgJoint)getParent();
                if (joint != null)
                {
                    if (joint.isConnected())
                    {
                        if (!joint.anyDraggingDOF())
                        {
                            // Reset the material.
                            MsgMaterials.setMaterial(MsgRotationAxisDOF.this, MsgMaterials.Material.RotateDof);
                            updateRenderState();
                            if(editable){
                                //reset the disk
                                MsgMaterials.setMaterial(rotationMeter, MsgMaterials.Material.Green);
                                rotationMeter.updateRenderState();
                            }

                            e.consume();
                        }
                    }
                }
            }
        }
    }
}
