/*
 * Tire joint with ports frame_a and hubFrame and no graphics of its own. Its solves copy one
 * frame's position to the other unchanged, and it never reports model changes or updates geometry.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

public class MsgStandardTireView extends MsgJointView
{

    /**
     * Component name cached at construction; the port names and getName use it rather than a
     * node's name.
     */
    protected String name;

    public MsgStandardTireView(VmIconModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException
    {
        super(model, docView);
        this.name = model.getComponentName();
    }

    @Override
    public String getSecondPort()
    {
        // The hub frame takes the place of the second port.
        return ".hubFrame";
    }

    @Override
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException
    {
        // No scene node is created for a tire.
        return null;
    }

    /*
     * protected methods
     * 
     */

    protected void getParameters() throws WmiNoReadAccessException
    {
    }

    protected void init() throws WmiNoReadAccessException
    {
    }

    protected boolean updateGeometry() throws WmiNoReadAccessException
    {
        return false;
    }

    /*
     * protected methods
     * 
     */
    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    protected void updateSelectedState(boolean selected)
    {
    }

    public String[] getPortNames()
    {
        return new String[]{this.name + ".frame_a", this.name + ".hubFrame" };
    }

    public Vector3f getPortTranslation(Ray ray)
    {
        return new Vector3f(0,0,0);
    }

    public String[] getPorts(Ray ray)
    {
        // Same names as getPortNames; the ray does not pick a port.
        return new String[]{this.name + ".frame_a", this.name + ".hubFrame" };
    }

    /*
     * MsgJointView methods
     * 
     */
    public boolean isDefinedParametrically()
    {
        // Never parametric, so the solves below never use a parametric delta.
        return false;
    }

    public MsgPosition forwardSolveA(MsgPosition posB) throws WmiNoReadAccessException
    {
        // frame_a takes a clone of the hub frame's position, so the two never share a MsgPosition
        // object.
        return posB.clone();
    }

    public MsgPosition forwardSolveB(MsgPosition posA) throws WmiNoReadAccessException
    {
        return posA.clone();
    }

    public void inverseSolve(MsgPosition posA, MsgPosition posB) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    }

    public boolean modelChangedSinceLayout() throws WmiNoReadAccessException
    {
        return false;
    }
    /*
     * MsgJointView methods
     * 
     */
    public void layoutView() throws WmiNoReadAccessException
    {
    }

    public void updateCachedOffset() throws WmiNoReadAccessException
    {
    }

}
