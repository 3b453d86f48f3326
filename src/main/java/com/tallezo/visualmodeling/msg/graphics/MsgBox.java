/*
 * Shows a box-shaped simulation element whose size and colour come from visualization parameters
 * and whose pose follows three frame positions. buildGeometry reads the parameters once and
 * attaches a unit-depth box. processData turns the per-sample positions of frames a, b and c into
 * the inherited position, rotation and scale arrays, and the a-to-b distance becomes the Z scale.
 * updateBoxGeometry instead rebuilds the box for one set of frame positions and sizes it directly.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.shape.Box;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.awt.Color;

public class MsgBox extends MsgColoredNode
{
    private static final long serialVersionUID = 4305603925186973199L;

    // Positions of frames a, b and c over time, used to orient the box.
    private float[][] frameA;
    private float[][] frameB;
    private float[][] frameC;
    private VmSimulation _simulation;
    // call detach child on this whenever we want to get rid of.
    private Box box;

    public MsgBox(String name, VmSimulation sim)
    {
        super(name);
        _simulation = sim;
    }

    @Override
    public void buildGeometry(Node pickNode)
    {
        float h = 1;
        float w = 1;
        Dag colorParam = _simulation.getVisualizationParameter(this.name + ".color");
        Dag heightParam = _simulation.getVisualizationParameter(this.name + ".height");
        Dag widthParam = _simulation.getVisualizationParameter(this.name + ".width");
        // The new colour index goes into the render states at once, so it shows without a
        // setColorIndex call.
        if (colorParam != null) {
            _colorIndex = DagUtil.parseInt(colorParam);
            MsgSceneUtils.setRenderStates(this, this.getRenderStates());
        }
        if (heightParam != null) {
            h = DagUtil.parseFloat(heightParam);
        }
        if (widthParam != null) {
            w = DagUtil.parseFloat(widthParam);
        }
        // With its centre at z 0.5 and half-depth 0.5, the box spans z 0 to 1. A Z scale equal to
        // the a-to-b distance then gives the right length, with the near face on frame a.
        box = new Box(this.name + "-box", new Vector3f(0, 0, 0.5f), w / 2, h / 2, 0.5f);
        this.attachChild(box);
        // pickNode is used without a null check here.
        pickNode.attachChild(this);
    }

    @Override
    public void processData(VmSimulation sim)
    {
        frameA = sim.getPosition(this.name + ".frame_a");
        this.position = frameA;
        frameB = sim.getPosition(this.name + ".frame_b");
        frameC = sim.getPosition(this.name + ".frame_c");
        this.time = sim.getTime();

        // If any frame is missing, scale and rotation keep their earlier values. frameB and frameC
        // need at least as many samples as frameA.
        if (frameA != null && frameB != null && frameC != null) {
            this.scale = new Vector3f[frameA.length];
            this.rotation = new float[frameA.length][];
            for (int i = 0; i < frameA.length; i++) {
                Vector3f a = new Vector3f(frameA[i][0], frameA[i][1], frameA[i][2]);
                Vector3f b = new Vector3f(frameB[i][0], frameB[i][1], frameB[i][2]);
                Vector3f c = new Vector3f(frameC[i][0], frameC[i][1], frameC[i][2]);

                Vector3f y = b.subtract(a);
                Vector3f z = c.subtract(a);
                // Example: a (0,0,0), b (0,2,0) and c (1,0,0) give y (0,2,0), z (1,0,0), x = z
                // cross y = (0,0,2) and scale (1,1,2). The box looks along y with x as up.
                Vector3f x = z.cross(y);
                float length = y.length();
                // store ab length as scale z so that we can adjust
                // length of the box correctly.
                Quaternion ori = new Quaternion();
                ori.lookAt(y, x);// y = dir, x = up
                rotation[i] = new float[9];
                ori.toRotationMatrix().get(rotation[i], true);
                // set scale correctly as 1,1,new length
                scale[i] = new Vector3f(1f, 1f, length);
            }

        }
    }

    public void updateBoxGeometry(boolean hidden, float[] frameA, float[] frameB, float[] frameC, float width, float height)
    {
        // Hiding drops the box, so isBoxPresent returns false, and a later unhidden call builds a
        // new box.
        if (hidden) {
            if (box != null) {
                box.removeFromParent();
                box = null;
            }
            return;
        }
        if (box != null) {
            box.removeFromParent();
        }
        Vector3f a = new Vector3f(frameB[0] - frameA[0], frameB[1] - frameA[1], frameB[2] - frameA[2]);
        Vector3f b = new Vector3f(frameC[0] - frameA[0], frameC[1] - frameA[1], frameC[2] - frameA[2]);
        Vector3f mid = new Vector3f((frameB[0] + frameA[0]) / 2, (frameB[1] + frameA[1]) / 2, (frameB[2] + frameA[2]) / 2);
        float length = a.length();
        // have to generate geometry along the z-axis by default,
        box = new Box(this.name + "-Box", new Vector3f(0, 0, 0), width / 2, height / 2, length / 2);
        // then use rotation and translation center to place the box correctly
        box.setLocalTranslation(mid);

        Quaternion q = new Quaternion();

        Vector3f x = new Vector3f(a).normalize();
        Vector3f z = new Vector3f(x);
        z.crossLocal(b.normalize());
        // A short cross product means a-to-b and a-to-c are nearly parallel and give no usable up
        // vector. For a (0,0,0), b (0,0,4) and c (0,0,8) the product is zero, so the negated scene
        // gravity vector is used instead.
        if (z.length() < 0.1f) {
            // must make up own crude up vector because we haven't set one
            MsgCanvasInfo ci = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo();
            z.set(new Vector3f(ci.getGravityVector()).mult(-1.0f));
        }
        q.lookAt(a, z);

        box.setLocalRotation(q);
        box.setModelBound(new BoundingBox());
        box.updateModelBound();
        this.attachChild(box);
        updateWorldVectors();
    }

    @Override
    public void setBallRadius(float radius)
    {
        // radius is fixed in this object regardless of scene scale.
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
        this.frameA = null;
        this.frameB = null;
        this.frameC = null;
        super.release();
    }

    @Override
    public Color getColor()
    {
        return new Color(_colorIndex, false);
    }

    public boolean isBoxPresent()
    {
        return this.box != null;
    }
}
