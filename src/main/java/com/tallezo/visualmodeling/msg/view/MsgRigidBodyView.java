/*
 * Shows a rigid body as a gray scene node with a single frame_a port, and lets the user move and
 * rotate it by writing the InitPos and InitAng model parameters. layoutView copies the cached
 * position onto the node. It then reads the position parameters to refresh the angles, rotation
 * type and parametric flag that the MsgRotatableView getters return, so those getters reflect the
 * last layout. Position and rotation edits go to the model, not straight to the node.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.graphics.MsgRigidBody;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

public class MsgRigidBodyView extends MsgConstructView implements MsgPositionedView, MsgRotatableView
{
    private static final long serialVersionUID = 6143693364939147274L;

    /**
     * Initial angles from the last layout; three zeros when the position is defined
     * parametrically.
     */
    private float[] angles;
    private MsgViewUtil.RotationType rotationType;

    private boolean isParametric;

    public MsgRigidBodyView(VmIconModel model, MsgConstructDocView docView) throws WmiNoReadAccessException
    {
        super(model, docView);

        MsgMaterials.setMaterial(this.node, MsgMaterials.Material.Gray);
        this.node.setBaseMaterialKey(MsgMaterials.Material.Gray);

        // The ball radius is read from the canvas once, at construction, and this class does not
        // refresh it later.
        final float ballRadius = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo().getBallRadius();
        this.node.setBallRadius(ballRadius);
    }

    @Override
    public void layoutView() throws WmiNoReadAccessException
    {
        MsgPosition pos = this.getCachedPosition();
        // Starts true so that a view without a cached position still gets its world vectors and
        // model bound refreshed.
        boolean changed = true;
        
        if (pos != null)
        {
            // Compared before the cached fields are overwritten, so a body that has neither moved
            // nor turned skips the world-vector and bound update at the end.
            changed = !(pos.getV().equals(this.lastPosition) && pos.getQ().equals(this.lastRotation));
            
            this.lastPosition = pos.getV();
            // The node gets clones, so the node and lastPosition/lastRotation never hold the same
            // vector or quaternion object.
            this.node.setLocalTranslation(lastPosition.clone());
            this.lastRotation = pos.getQ();
            this.node.setLocalRotation(this.lastRotation.clone());
        }
        else
        {
            this.lastPosition = null;
            this.lastRotation = null;
        }

        MsgMassPosition position = MsgViewUtil.getPositionFromParams(this);

        this.isParametric = position.isDefinedParametically();

        if (!this.isParametric)
            this.angles = position.getAngles();
        else
            this.angles = new float[3];

        this.rotationType = position.getType();

        super.layoutView();
        
        if (changed)
        {
            this.node.updateWorldVectors();
            this.node.updateModelBound();            
        }
    }

    public String[] getPorts(Ray ray)
    {
        return new String[]{this.node.getName() + ".frame_a"};
    }

    public String[] getPortNames()
    {
        return new String[]{this.node.getName() + ".frame_a"};
    }

    public Vector3f getPortTranslation(Ray ray)
    {
        return new Vector3f(0.0f, 0.0f, 0.0f);
    }

    public void updatePosition(Vector3f position, boolean relative) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if (!relative)
            MsgViewUtil.updateModel3FloatParameter(this.getModel(), position, "InitPos");
        else
            MsgViewUtil.relativeUpdateModel3FloatParameter(this.getModel(), position, "InitPos");
    }

    /*
     * MsgRotatableView methods
     * 
     */
    public float[] getAngles()
    {
        // Returns the stored array itself, not a copy.
        return this.angles;
    }

    public MsgViewUtil.RotationType getRotationType()
    {
        return this.rotationType;
    }

    public void updateRotation(Vector3f rotation, boolean relative) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if (!relative)
            MsgViewUtil.updateModel3FloatParameter(this.getModel(), rotation, "InitAng");
        else
            MsgViewUtil.relativeUpdateModel3FloatParameter(this.getModel(), rotation, "InitAng");
    }

    public boolean isDefinedParametrically()
    {
        return this.isParametric;
    }

    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException
    {
        return new MsgRigidBody(((VmIconModel)this.getModel()).getComponentName());
    }
}
