/*
 * Draws a three-axis marker as a scene node with one coloured line arrow per axis, each starting
 * at the node origin and reaching out by length. buildAxis gets every arrow from createArrow,
 * which builds it along +Y centred on the origin, and then turns and shifts it into place. The
 * handedness flag decides whether the Z arrow points to +Z or -Z. setLength rebuilds all three
 * arrows, and the bound overrides pass through to them.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.bounding.BoundingVolume;
import com.jme.math.FastMath;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Line;
import com.jme.scene.Node;
import com.jme.util.geom.BufferUtils;

import java.nio.FloatBuffer;

public class MsgAxis extends Node
{
    private static final long serialVersionUID = 1L;

    protected static final ColorRGBA xAxisColor = new ColorRGBA(1f, 0f, 0f, 0.40f);
    protected static final ColorRGBA yAxisColor = new ColorRGBA(0f, 1f, 0f, 0.25f);
    protected static final ColorRGBA zAxisColor = new ColorRGBA(0f, 0f, 1f, 0.40f);

    protected float length;
    protected boolean rightHanded;
    protected Line xAxis;
    protected Line yAxis;
    protected Line zAxis;

    /**
     * Builds no lines, so the bound overrides need buildAxis to have run first.
     */
    public MsgAxis()
    {
    }

    public MsgAxis(String name)
    {
        this(name, true, 1.0f);
    }

    public MsgAxis(String name, boolean rightHanded, float l)
    {
        super(name);
        this.length = l;
        this.rightHanded = rightHanded;
        setLightCombineMode(LightCombineMode.Off);
        setTextureCombineMode(TextureCombineMode.Off);
        buildAxis();
    }

    protected void buildAxis()
    {
        xAxis = createArrow("xAxis", length);
        xAxis.setSolidColor(xAxisColor);
        // A -90 degree turn about Z carries the arrow's +Y onto +X, and the half-length shift
        // moves its tail from -length/2 to the origin.
        xAxis.getLocalRotation().fromAngles(0f, 0f, -FastMath.PI / 2f);
        xAxis.getLocalTranslation().addLocal(length * 0.5f, 0f, 0f);
        attachChild(xAxis);
        xAxis.setModelBound(new BoundingBox());
        xAxis.updateModelBound();

        yAxis = createArrow("yAxis", length);
        yAxis.setSolidColor(yAxisColor);
        yAxis.getLocalTranslation().addLocal(0f, length * 0.5f, 0f);
        attachChild(yAxis);
        yAxis.setModelBound(new BoundingBox());
        yAxis.updateModelBound();

        zAxis = createArrow("zAxis", length);
        zAxis.setSolidColor(zAxisColor);
        if (rightHanded) {
            // A +90 degree turn about X carries +Y onto +Z. The left-handed branch turns the other
            // way and shifts by -length/2, so that arrow runs from the origin to -length.
            zAxis.getLocalRotation().fromAngles(FastMath.PI / 2f, 0f, 0f);
            zAxis.getLocalTranslation().addLocal(0f, 0f, length * 0.5f);
        } else {
            zAxis.getLocalRotation().fromAngles(-FastMath.PI / 2f, 0f, 0f);
            zAxis.getLocalTranslation().addLocal(0f, 0f, -length * 0.5f);
        }
        attachChild(zAxis);
        zAxis.setModelBound(new BoundingBox());
        zAxis.updateModelBound();
    }

    @Override
    public void setModelBound(BoundingVolume modelBound)
    {
        xAxis.setModelBound(modelBound);
        yAxis.setModelBound(modelBound);
        zAxis.setModelBound(modelBound);
    }

    @Override
    public void updateModelBound()
    {
        xAxis.updateModelBound();
        yAxis.updateModelBound();
        zAxis.updateModelBound();
    }

    public float getLength()
    {
        return length;
    }

    public void setLength(float l)
    {
        this.length = l;
        // Without detaching, a second set of arrows would be added beside the old one.
        detachAllChildren();
        buildAxis();
    }

    private static Line createArrow(String name, float scale)
    {
        // For scale 2 the shaft runs along Y from -1 to 1. The three head points sit at y 0.5 on a
        // circle of radius 0.2 at 0, 120 and 240 degrees: (0.2, 0.5, 0), (-0.1, 0.5, 0.17) and
        // (-0.1, 0.5, -0.17).
        Vector3f p1 = new Vector3f(0f, -0.5f * scale, 0f);
        Vector3f p4 = new Vector3f(0f, 0.5f * scale, 0f);
        Vector3f p2 = new Vector3f(0.1f * scale, scale / 4f, 0f);
        Vector3f p3 = new Vector3f(FastMath.cos((float) Math.PI * 2.0f / 3.0f) * 0.1f * scale, scale / 4f,
            FastMath.sin((float) Math.PI * 2.0f / 3.0f) * 0.1f * scale);
        Vector3f p4a = new Vector3f(FastMath.cos((float) Math.PI * 4.0f / 3.0f) * 0.1f * scale, scale / 4f,
            FastMath.sin((float) Math.PI * 4.0f / 3.0f) * 0.1f * scale);
        // The tip is repeated between the head points so that each head point pairs with it,
        // giving three strokes back from the tip.
        FloatBuffer buf = BufferUtils.createFloatBuffer(
            new Vector3f[] {p1, p4, p4.clone(), p2, p4.clone(), p3, p4.clone(), p4a, p4.clone()});
        Line line = new Line(name, buf, null, null, null);
        line.setModelBound(new BoundingBox());
        return line;
    }
}
