/*
 * Shows a spherical joint between frame_a and frame_b and solves one frame's pose from the other.
 * InitAng is read from the model into the newInitAng fields. updateGeometry copies any changed
 * axis into the initAng fields and onto the joint node, and modelChangedSinceLayout compares the
 * two sets along with the MechRotTree initial-condition type that layoutView records. If any read
 * angle is NaN, the joint counts as parametric and both solves just add or subtract the inherited
 * parametricDelta. Otherwise both frames share one translation and differ only by the rotation
 * built from the angles and RotType.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.graphics.MsgSphericalJoint;

import java.util.Iterator;

public class MsgSphericalJointView extends MsgJointView
{
    private static final long serialVersionUID = -9060883133552348730L;

    /**
     * Angles last applied to the joint node; the newInitAng fields hold the values most recently
     * read from the model.
     */
    private float initAngX = 0.0f;
    private float newInitAngX;
    private float initAngY = 0.0f;
    private float newInitAngY;
    private float initAngZ = 0.0f;
    private float newInitAngZ;

    private MsgViewUtil.ICType lastRotType;
    
    public MsgSphericalJointView(VmIconModel model, MsgConstructDocView docView) throws WmiNoReadAccessException
    {
        super(model, docView);
    }

    /*
     * protected methods
     * 
     */
    protected void getParameters()
    {
        VmIconModel model = (VmIconModel)this.getModel();
        // If the read lock is not granted, the newInitAng fields keep their previous values.
        if (WmiModelLock.readLock(model, false))
        {
            try
            {
                VmSubmodel.VmModelParameter parameter;
                for (Iterator<VmSubmodel.VmModelParameter> it = model.getParameters().iterator(); 
                    it.hasNext(); )
                {
                    parameter = it.next();

                    // Only a branch-valued InitAng is read; any other value leaves the previous
                    // angles in place.
                    if ("InitAng".equals(parameter.getName()) &&
                        DagUtil.isBranchDag(parameter.getValue()))
                    {
                        float t[] = MsgViewUtil.getParamTriple(parameter);
                        this.newInitAngX = t[0];
                        this.newInitAngY = t[1];
                        this.newInitAngZ = t[2];
                    }
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            finally
            {
                WmiModelLock.readUnlock(model);
            }
        }
    }

    protected boolean updateGeometry()
    {
        boolean changed = false;

        MsgSphericalJoint joint = (MsgSphericalJoint)this.node;

        // Parametric joints skip this block, so NaN angles never reach the node. Each axis is
        // compared and pushed to the node on its own.
        if (!this.isDefinedParametrically())
        {
            if (this.initAngX != this.newInitAngX)
            {
                this.initAngX = this.newInitAngX;
                joint.updateXAng(this.initAngX);
                changed = true;
            }

            if (this.initAngY != this.newInitAngY)
            {
                this.initAngY = this.newInitAngY;
                joint.updateYAng(this.initAngY);
                changed = true;
            }

            if (this.initAngZ != this.newInitAngZ)
            {
                this.initAngZ = this.newInitAngZ;
                joint.updateZAng(this.initAngZ);
                changed = true;
            }
        }

        return changed;
    }
    /*
     * protected methods
     * 
     */

    public void layoutView() throws WmiNoReadAccessException
    {
        super.layoutView();

       // Recorded after the base layout so that modelChangedSinceLayout can tell whether the type
       // has changed since.
       this.lastRotType = this.getICType("MechRotTree");
    }

    public String[] getPorts(Ray ray)
    {
        return new String[]{this.node.getName() + ".frame_a", this.node.getName() + ".frame_b"};
    }

    public String[] getPortNames()
    {
        return new String[]{this.node.getName() + ".frame_a", this.node.getName() + ".frame_b"};
    }

    public Vector3f getPortTranslation(Ray ray)
    {
        return new Vector3f(0.0f, 0.0f, 0.0f);
    }

    /*
     * MsgJointView methods
     * 
     */
    public MsgPosition forwardSolveA(MsgPosition posB) throws WmiNoReadAccessException
    {
        // Refreshes the angles from the model first, because a solve can run without a layout in
        // between.
        this.getParameters();
        
        if (this.isDefinedParametrically())
            return posB.subtract(this.parametricDelta);
        else
        {
            Quaternion q = null;
            Quaternion qB = posB.getQ();

            if (this.getICType("MechRotTree") != MsgViewUtil.ICType.IGNORE)
            {
                VmSubmodel.VmModelParameter param;

                for (Iterator<VmSubmodel.VmModelParameter> it = ((VmIconModel)this.getModel()).getParameters().iterator(); it.hasNext(); )
                {
                    param = it.next();

                    if (param.getName().equals("RotType"))
                    {
                        MsgViewUtil.RotationType rotType = 
                            MsgViewUtil.parseRotType(MsgViewUtil.getDagTriple(param.getValue()));

                        // The frame_a rotation is qB times the inverse of the composed initial
                        // rotation R, which undoes forwardSolveB's qA times R. Example: if R is a
                        // 90 degree turn, frame_a is frame_b turned back 90 degrees.
                        q = qB.mult(MsgViewUtil.composeRotation(new float[]{this.newInitAngX, this.newInitAngY, this.newInitAngZ}, rotType).inverse());
                    }
                }

            }
            
            // Used when MechRotTree is IGNORE or when no RotType parameter exists: frame_a gets
            // frame_b's rotation unchanged.
            if (q == null)
                q = qB.clone();

            // The translation is copied unchanged, so both frames of this joint sit at one point.
            return new MsgPosition(posB.getV().clone(), q);
        }
    }

    public MsgPosition forwardSolveB(MsgPosition posA) throws WmiNoReadAccessException 
    {
        this.getParameters();
        
        if (this.isDefinedParametrically())
            return posA.add(this.parametricDelta);
        else
        {
            Quaternion qA = posA.getQ();
            Quaternion q = null;

            if (this.getICType("MechRotTree") != MsgViewUtil.ICType.IGNORE)
            {
                VmSubmodel.VmModelParameter param;

                for (Iterator<VmSubmodel.VmModelParameter> it = ((VmIconModel)this.getModel()).getParameters().iterator(); it.hasNext(); )
                {
                    param = it.next();

                    if (param.getName().equals("RotType"))
                    {
                        MsgViewUtil.RotationType rotType = 
                            MsgViewUtil.parseRotType(MsgViewUtil.getDagTriple(param.getValue()));

                        // The frame_b rotation is frame_a's rotation followed by the initial
                        // rotation, built in RotType order from the read angles.
                        q = qA.mult(MsgViewUtil.composeRotation(new float[]{this.newInitAngX, this.newInitAngY, this.newInitAngZ}, rotType));
                    }
                }

            }

            if (q == null)
                q = qA.clone();

            return new MsgPosition(posA.getV().clone(), q);
        }
    }

    public void inverseSolve(MsgPosition posA, MsgPosition posB) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if (!this.isDefinedParametrically())
        {
            // Switches an ignored MechRotTree initial condition to GUESS; parametric joints are
            // left untouched.
            if (this.getICType("MechRotTree") == MsgViewUtil.ICType.IGNORE)
                this.updateICType("MechRotTree", MsgViewUtil.ICType.GUESS);
        }
    }

    public boolean modelChangedSinceLayout() throws WmiNoReadAccessException
    {
        this.getParameters();

        // Parametric joints always report no change. Example: read angles of (0, 90, 0) against
        // applied angles of (0, 0, 0) give true.
        return (!this.isDefinedParametrically() &&
                (this.getICType("MechRotTree") != this.lastRotType || 
                 this.newInitAngX != this.initAngX ||
                 this.newInitAngY != this.initAngY ||
                 this.newInitAngZ != this.initAngZ ));
    }

    public boolean isDefinedParametrically()
    {
        // A single NaN angle on any axis makes the whole joint parametric.
        return Float.isNaN(this.newInitAngX) ||
               Float.isNaN(this.newInitAngY) ||
               Float.isNaN(this.newInitAngZ);
    }
    /*
     * MsgJointView methods
     * 
     */

    /*
     * MsgConstructView methods
     * 
     */
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException
    {
        VmIconModel model = (VmIconModel)this.getModel();

        return new MsgSphericalJoint(model.getComponentName(), model);
    }
    /*
     * MsgConstructView methods
     * 
     */

}
