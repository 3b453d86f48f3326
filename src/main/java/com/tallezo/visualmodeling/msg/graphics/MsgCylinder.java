/*
 * Shows a cylinder simulation element whose colour and radius come from visualization parameters.
 * buildGeometry makes a cylinder of length 1 starting at the origin along Z, so that a Z scale can
 * set its length. updateCylinderGeometry instead rebuilds a cylinder spanning exactly from frame a
 * to frame b with the given radius. The class keeps its own colour index, which getRenderStates
 * applies through MsgMaterials on every call.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.shape.Cylinder;
import com.jme.scene.state.RenderState;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

import java.awt.Color;

public class MsgCylinder extends MsgAbstractTwoFrame
{
    private static final long serialVersionUID = 8574684929575577316L;

    private VmSimulation _simulation;
    /**
     * Packed as 0xRRGGBB, as the java.awt.Color constructor used here reads it. This value holds
     * until a colour parameter or setColorIndex replaces it.
     */
    protected int _colorIndex = 0x800000;
    // call detach child on this whenever we want to get rid of.
    private Cylinder _cylinder;

    public MsgCylinder(String name, VmSimulation sim)
    {
        super(name);
        _simulation = sim;
    }

    @Override
    public RenderState[] getRenderStates()
    {
        MsgMaterials.setColor(this, new Color(_colorIndex, false));

        return renderStateList;
    }

    @Override
    public void buildGeometry(Node pickNode)
    {
        float r = 1;
        Dag colorParam = _simulation.getVisualizationParameter(this.name + ".color");
        Dag radiusParam = _simulation.getVisualizationParameter(this.name + ".radius");
        if (colorParam != null) {
            _colorIndex = DagUtil.parseInt(colorParam);
            // Applies the new colour at once.
            MsgSceneUtils.setRenderStates(this, this.getRenderStates());
        }
        if (radiusParam != null) {
            r = DagUtil.parseFloat(radiusParam);
        }
        // make cylinder along the Z axis by default, with a length of 1 so
        // we can use scale z to size the user defined length.
        // move it up a half so we don't need to perform translations
        _cylinder =
            new Cylinder(this.name + "-Cylinder", 30, 30, r, 1, true);
        _cylinder.setLocalTranslation(0, 0, 0.5f);
        this.attachChild(_cylinder);
        updateWorldVectors();
        if (pickNode != null) {
            // passing parent node to attach too; root also can be passed
            pickNode.attachChild(this);
        }
        // needed for picking
        _cylinder.setModelBound(new BoundingBox());
        _cylinder.updateModelBound();
    }

    @Override
    public void setBallRadius(float radius)
    {
        // The cylinder is always of a fixed size.
        return;
    }

    @Override
    public String getVisibilityAttribute()
    {
        return "ExplictVisible";
    }

    @Override
    public void release()
    {
        _simulation = null;
        _cylinder = null;
        super.release();
    }

    @Override
    public Color getColor()
    {
        return new Color(_colorIndex, false);
    }

    public void updateCylinderGeometry(boolean hidden, float[] frameA, float[] frameB, float radius)
    {
        // Hiding drops the cylinder, so isCylinderPresent returns false, and a later unhidden call
        // builds a new one.
        if (hidden) {
            if (_cylinder != null) {
                _cylinder.removeFromParent();
                _cylinder = null;
            }
            return;
        }
        if (_cylinder != null) {
            _cylinder.removeFromParent();
        }
        // dir points from frame a to frame b. The cylinder is built at that length and centred on
        // the midpoint, so it spans both frames once lookAt turns its axis onto dir.
        Vector3f dir = new Vector3f(frameB[0] - frameA[0], frameB[1] - frameA[1], frameB[2] - frameA[2]);
        float length = dir.length();
        _cylinder = new Cylinder(this.name + "-Cylinder", 30, 30, radius, length, true);
        _cylinder.setLocalTranslation((frameA[0] + frameB[0]) / 2, (frameA[1] + frameB[1]) / 2, (frameA[2] + frameB[2]) / 2);

        // lookAt needs an up vector that is not parallel to the direction, and (0,0,1) would be
        // parallel when dir lies on Z, so X is used there. Only exact zeros in x and y choose X.
        // Example: a (0,0,0) and b (0,0,3) give up (1,0,0), length 3 and centre (0,0,1.5).
        Vector3f up = (dir.x == 0 && dir.y == 0) ? new Vector3f(1, 0, 0) : new Vector3f(0, 0, 1);
        Quaternion q = new Quaternion();
        q.lookAt(dir, up);
        _cylinder.setLocalRotation(q);

        _cylinder.setModelBound(new BoundingBox());
        _cylinder.updateModelBound();
        this.attachChild(_cylinder);
        updateWorldVectors();
    }

    public boolean isCylinderPresent()
    {
        return this._cylinder != null;
    }

    public void setColorIndex(int colorIndex)
    {
        // Render states are refreshed only when the index actually changes.
        if (colorIndex != this._colorIndex) {
            this._colorIndex = colorIndex;
            getRenderStates();
        }
    }
}
