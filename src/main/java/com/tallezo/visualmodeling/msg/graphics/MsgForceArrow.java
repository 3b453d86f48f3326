/*
 * Shows a simulated force as an arrow whose direction and length follow the force vector at each
 * time sample. buildGeometry builds the arrow along its own y axis under a node turned 90 degrees
 * about x, so the arrow ends up pointing along local +z. processData reads the color, scale,
 * position and force series from the simulation. For each force sample it stores a row-major
 * rotation matrix that turns +z toward the force, plus a scale vector that stretches the arrow's
 * axis by magnitude divided by the scale factor. The nested Arrow is a shaft-and-tip node that can
 * be saved and loaded; its geometry is rebuilt from its stored length and width.
 */
package com.tallezo.visualmodeling.msg.graphics;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Geometry;
import com.jme.scene.Node;
import com.jme.scene.shape.Cylinder;
import com.jme.scene.shape.Pyramid;
import com.jme.scene.state.RenderState;
import com.jme.util.export.InputCapsule;
import com.jme.util.export.JMEExporter;
import com.jme.util.export.JMEImporter;
import com.jme.util.export.OutputCapsule;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

import java.awt.Color;
import java.io.IOException;

/**
 * MsgForceArrow constructs the geometry of a force arrow in the 'scene' .
 * This force arrow is simply visualized as a arrow (length is changing
 * in accordance with the magnitude of the force).
 *
 */
public class MsgForceArrow extends MsgSimulationElement {

	private static final long serialVersionUID = -8897611197587515074L;
	private Arrow arrow;
    /**
     * Divisor applied to every force magnitude in processData; it is replaced whenever the
     * simulation supplies a '.scale' parameter.
     */
    private float scaleFactor = 1;
    /**
     * Used as a packed 0xRRGGBB value; Color(int, false) ignores any alpha bits and makes the
     * color opaque.
     */
    private int colorIndex;

    public MsgForceArrow(String name) {
		super(name);
        // Excluded from collision detection.
        this.isCollidable = false;  // Ignore collision detection
	}



    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#buildGeometry(com.jme.scene.Node)
     */
    @Override
    public void buildGeometry(Node rootNode) {
        // Unit length with width 0.5; only the per-sample scale vectors change the drawn length.
        this.arrow = new MsgForceArrowArrow(this.name + "-arrow", 1f, 0.5f);
        // The jME cylinder is centered on its node, so shifting by half the unit length puts the
        // arrow's base at the origin.
        this.arrow.setLocalTranslation(0f, 0.5f, 0f);

        Quaternion quat = new Quaternion();
        // rotate by 90 degrees around x direction.
        quat.fromAngles((float) (0.5 * Math.PI), 0, 0);
        // Rotating 90 degrees about x turns the arrow's +y axis to +z, the axis that lookAt in
        // processData aims at the force.
        Node rotationNode = new Node("-rotation");
        rotationNode.setLocalRotation(quat);
        rotationNode.attachChild(this.arrow);

        attachChild(rotationNode);

        // rootNode is used without a null check, so callers must supply one.
        rootNode.attachChild(this);
    }



    @Override
    public void processData(VmSimulation simulation) {
        Dag colorVar = simulation.getVisualizationParameter(name + ".color");
        Dag scaleVar = simulation.getVisualizationParameter(name + ".scale");
        if (colorVar != null) {
            this.colorIndex = DagUtil.parseInt(colorVar);
            // Called to apply the new color to this node's material and blend states; its return
            // value is not used here.
            this.getRenderStates();
        }
        if (scaleVar != null) {
            this.scaleFactor = DagUtil.parseFloat(scaleVar);
        }

        position = simulation.getPosition(name + ".frame_a");
        time = simulation.getTime();

        float[][] forceTorque = simulation.getForceTorque(name + ".force");
        // rotation, scale and the force rows share one index, one entry per time sample.
        rotation = new float[forceTorque.length][];
        Vector3f direction = new Vector3f();
        scale = new Vector3f[forceTorque.length];
        for (int i = 0; i < forceTorque.length; i++) {
            float currentX = forceTorque[i][0];
            float currentY = forceTorque[i][1];
            float currentZ = forceTorque[i][2];

            // Example: force (3, 4, 0) with scaleFactor 2 gives length 5, scale (1, 2.5, 1) and
            // direction (0.6, 0.8, 0).
            final float length = (float)Math.sqrt(currentX * currentX + currentY * currentY + currentZ * currentZ);
            scale[i] = new Vector3f(1.0f, length/this.scaleFactor, 1.0f);

            if (length > 0f) {
                direction.set(currentX / length, currentY / length, currentZ / length);
            } else {
                // A zero force gets a zero-length scale and any valid direction; +z avoids
                // dividing by zero when normalizing.
                direction.set(Vector3f.UNIT_Z);
            }

            Quaternion q = new Quaternion();
            // Orients local +z along the force, using world +y as the up hint.
            q.lookAt(direction, new Vector3f(0, 1, 0)); // lookAt sets the rotation
            rotation[i] = new float[9];
            // The true flag stores the 3x3 matrix in row-major order.
            q.toRotationMatrix().get(rotation[i], true);
        }
    }


    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#setBallRadius(float)
     */
    @Override
    public void setBallRadius(float ballRadius) {
        // Length stays 1, so only the width follows the ball radius; the force magnitude still
        // comes from the scale vectors.
        this.arrow.updateGeometry(1f, ballRadius);
    }



    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#getRenderStates()
     */
    @Override
    public RenderState[] getRenderStates() {
        MsgMaterials.setColor(this, new Color(this.colorIndex, false));

        // Transparency turns on a blend state, which is returned alongside the material below.
        this.setTransparent(true);
        MsgSceneUtils.msgUpdateRenderStates(this);

        RenderState[] renderStates = new RenderState[2];
        renderStates[0] = this.getRenderState(RenderState.RS_MATERIAL);
        renderStates[1] = this.getRenderState(RenderState.RS_BLEND);

        return renderStates;

    }


    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement#getColor()
     */
    @Override
    public Color getColor() {

        return new Color(this.colorIndex, false);
    }


    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.msg.graphics.MsgObjectNode#getVisibilityAttribute()
     */
    @Override
    public String getVisibilityAttribute() {
        return "ForceVisible";
    }


    @Override
    public void release() {
        this.arrow = null;

        super.release();
    }



    /**
     * Unlike the base class, setWidth here rebuilds the geometry at once instead of only storing
     * the value.
     */
    private static class MsgForceArrowArrow extends Arrow {
        private static final long serialVersionUID = -1713964729939793617L;

        public MsgForceArrowArrow(String name, float length, float width) {
            super(name, length, width);
        }

        @Override
        public void setWidth(float width) {
            super.updateGeometry(this.getLength(), width);
        }
    }

    /**
     * A simple class to represent a pointing arrow.
     */
    public static class Arrow extends Node {
        private static final long serialVersionUID = 1L;

        private float length = 1.0f;

        private float width = 0.25f;

        /**
         * Not serialized; read rebuilds both parts from the saved length and width through
         * updateGeometry.
         */
        private transient Cylinder shaft;

        private transient Pyramid tip;

        /**
         * Default constructor for instantiation by Savable
         */
        public Arrow() {
            this(null, 1.0f, 0.25f);
        }


        /**
         * @param name An identifier for the arrow.
         */
        public Arrow(String name) {
            this(name, 1.0f, 0.25f);
        }


        /**
         * @param name An identifier for the arrow.
         * @param length
         * @param width
         */
        public Arrow(String name, float length, float width) {
            super(name);
            updateGeometry(length, width);
        }


        public float getLength() {
            return this.length;
        }


        public float getWidth() {
            return this.width;
        }


        /*
         * (non-Javadoc)
         *
         * @see com.jme.scene.Node#read(com.jme.util.export.JMEImporter)
         */
        @Override
        public void read(JMEImporter e) throws IOException {
            super.read(e);
            InputCapsule capsule = e.getCapsule(this);
            this.length = capsule.readFloat("length", 1.0f);
            this.width = capsule.readFloat("width", 0.25f);

            updateGeometry(this.length, this.width);
        }


        /**
         * Sets the default color of every geometry child.
         */
        public void setDefaultColor(ColorRGBA color) {
            for (int i = 0; i < getQuantity(); i++) {
                if (getChild(i) instanceof Geometry) {
                    ((Geometry) getChild(i)).setDefaultColor(color);
                }
            }
        }


        /**
         * Only stores the value; the shape changes on the next updateGeometry call.
         */
        public void setLength(float length) {
            this.length = length;
        }


        /**
         * Sets the solid color of the shaft and tip, once they exist.
         */
        public void setSolidColor(ColorRGBA Color) {
            // shaft and tip are always created together, so checking shaft alone covers both.
            if (this.shaft != null) {
                this.shaft.setSolidColor(Color);
                this.tip.setSolidColor(Color);
            }
        }


        public void setWidth(float width) {
            this.width = width;
        }


        /**
         * This controls the arrows geometry. Calling update geometry is
         * equivalent to instantiating a new arrow.
         *
         * @param length
         * @param width
         */
        public void updateGeometry(float length, float width) {
            this.length = length;
            this.width = width;

            if (this.shaft == null) {
                // Shaft radius is three quarters of the width. The 90-degree rotation about x
                // turns the cylinder's axis from z onto y.
                this.shaft = new Cylinder("base", 4, 16, width * 0.75f, length);

                Quaternion q = new Quaternion();
                q.fromAngles((float) (.5f * Math.PI), 0, 0);
                this.shaft.rotatePoints(q);
                this.shaft.rotateNormals(q);

                attachChild(this.shaft);

                // Tip base is twice the width and its height is half the length. It is moved 0.75
                // length up the y axis to sit at the shaft's end.
                this.tip = new Pyramid("tip", 2.0f * width, length / 2f);
                this.tip.translatePoints(0, length * 0.75f, 0);

                attachChild(this.tip);
            } else {
                // Later calls resize the existing shaft and replace the tip with a new pyramid,
                // because the tip's size is fixed when it is constructed.
                this.shaft.setRadius(width * 0.75f); this.shaft.setHeight(length);
                this.tip.removeFromParent(); this.tip = new Pyramid("tip", 2.0f * width, length / 2f); attachChild(this.tip);

                Quaternion q = new Quaternion();
                q.fromAngles((float) (.5f * Math.PI), 0, 0);
                this.shaft.rotatePoints(q);
                this.shaft.rotateNormals(q);

                this.tip.translatePoints(0, length * 0.75f, 0);
            }
        }


        /*
         * (non-Javadoc)
         *
         * @see com.jme.scene.Node#write(com.jme.util.export.JMEExporter)
         */
        @Override
        public void write(JMEExporter e) throws IOException {
            super.write(e);
            OutputCapsule capsule = e.getCapsule(this);
            // The defaults match the field initializers and the fallbacks used in read.
            capsule.write(this.length, "length", 1.0f);
            capsule.write(this.width, "width", 0.25f);
        }
    }
}
