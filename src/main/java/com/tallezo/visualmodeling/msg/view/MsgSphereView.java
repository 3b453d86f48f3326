/*
 * Draws a sphere attached to the frame_a port of another construct view. Each layout reads the
 * radius and color parameters, finds the attached view and port, and takes that port's cached
 * translation as the sphere's position. The sphere geometry is rebuilt only when the position or
 * radius differs from the values cached at the last rebuild, when no sphere exists yet, or when no
 * valid attachment position was found.
 */
package com.tallezo.visualmodeling.msg.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgColoredNode;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.graphics.MsgSphere;

import java.util.Iterator;

public class MsgSphereView extends MsgVisualizationView
{

	private static final long serialVersionUID = -3578336003268190220L;
	private float radius;
    private MsgConstructView viewA;
    private String portNameA;

    /**
     * Position handed to the sphere geometry; after a successful layout it holds the attached
     * port's translation.
     */
    private float[] posA;
    private boolean validData;

    /**
     * Position and radius used at the last geometry rebuild, which rebuildRequired compares
     * against.
     */
    private float[] lastPosA;
    private float lastRadius;

	public MsgSphereView(VmIconModel model, MsgConstructDocView docView) throws WmiNoReadAccessException
	{
		super(model, docView);

        this.posA = new float[7];
        this.posA[0] = 0.0f;
        this.posA[1] = 0.0f;
        this.posA[2] = 0.0f;
        this.posA[3] = 0.0f;
        this.posA[4] = 0.0f;
        this.posA[5] = 0.0f;
        this.posA[6] = 0.0f;
        this.validData = false;

        this.lastPosA = new float[7];
        this.lastPosA[0] = 0.0f;
        this.lastPosA[1] = 0.0f;
        this.lastPosA[2] = 0.0f;
        this.lastPosA[3] = 0.0f;
        this.lastPosA[4] = 0.0f;
        this.lastPosA[5] = 0.0f;
        this.lastPosA[6] = 0.0f;

        this.lastRadius = 0.0f;
    }

    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException
    {
        return new MsgSphere(((VmIconModel)this.getModel()).getComponentName(), null);
    }

    @Override
    protected void retrieveModelParameters() throws WmiNoReadAccessException
    {
        VmSubmodel.VmModelParameter parameter;
        Dag radiusDag, colorDag;

        radiusDag = colorDag = null;
               
        // Parameter names match case-insensitively, and if a name occurs more than once the last
        // one wins. A missing radius leaves the previous value in place.
        for (Iterator it = ((VmIconModel)this.getModel()).getParameters().iterator(); it.hasNext(); )
        {
            parameter = (VmSubmodel.VmModelParameter)it.next();

            if (parameter.getName().equalsIgnoreCase("color"))
            {
                colorDag = parameter.getValue();
            }
            else if (parameter.getName().equalsIgnoreCase("radius"))
            {
                radiusDag = parameter.getValue();
            }
        }

        if (radiusDag != null)
            this.radius = MsgViewUtil.safeParseFloatEvalf(radiusDag);

        if (colorDag != null)
            ((MsgColoredNode)this.node).setColorIndex(DagUtil.parseInt(colorDag));
    }

    public void layoutView() throws WmiNoReadAccessException
    {
        super.layoutView();
        this.validData = false;

        this.retrieveModelParameters();
        // Resets the attachment first, so a removed connection leaves viewA null and validData
        // false.
        this.retrieveAttachedViewsAndPorts();

        if (this.viewA != null && 
            this.portNameA != null && this.portNameA.length() > 0)
        {
            this.posA = this.viewA.getCachedPositionAsPosition(this.portNameA).getV().toArray(null);
            this.validData = true;

            if (this.posA == null)
                this.validData = false;
        }

        // Without valid data the geometry is updated on every layout, with true as the first
        // argument. Example: a radius of 0.5 at the last rebuild and 0.75 now makes
        // rebuildRequired return true.
        if (this.rebuildRequired() || !((MsgSphere)this.node).isSpherePresent() || !this.validData)
        {
            ((MsgSphere)this.node).updateSphereGeometry(!this.validData, this.posA, this.radius);
            this.cacheGeometryParameters();
        }

        this.node.updateRenderState();
    }

    private void retrieveAttachedViewsAndPorts() throws WmiNoReadAccessException
    {
        PortView portView;
        this.viewA = null;
        this.portNameA = null;

        portView = MsgViewUtil.retrieveAttachedViewAndPort(this, ".frame_a");
        if (portView != null)
        {
            this.viewA = portView.getView();
            this.portNameA = portView.getPort();
        }

    }

    private void cacheGeometryParameters()
    {
        this.lastPosA = this.posA.clone();
        this.lastRadius = this.radius;            
    }

    private boolean rebuildRequired()
    {
        if (this.posA == null)
            return false;

        if (this.lastPosA == null)
            return true;

        // Only the first three entries are compared; after a layout, posA holds the port's x, y
        // and z.
        for (int i = 0; i < 3; i++)
        {
            if (this.lastPosA[i] != this.posA[i])
                return true;
        }

        if (this.lastRadius != this.radius)
            return true;
        
        return false;
    }
}
