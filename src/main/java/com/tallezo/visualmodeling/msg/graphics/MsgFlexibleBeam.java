package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.shape.Box;
import com.jme.scene.state.RenderState;

/**
 * Implements a flexible beam.  For the moment, the beam is drawn as a simple
 * prism, treating the flexible beam as a rigid object without any discernible
 * deformations.
 *
 */
public class MsgFlexibleBeam extends MsgAbstractTwoFrame {
	private static final long serialVersionUID = -7957888617100890031L;
	private Box _box;
    protected float radius;
    protected float length;
    protected Vector3f center = new Vector3f(0,0,0);


    public MsgFlexibleBeam(String name) {
        super(name);
    }


    /**
     * Construct the geometry of the flexible beam.
     * @param rootNode
     */
    @Override
    public void buildGeometry(Node rootNode) {
        // The box is centred at half the length with a half-extent of half the length, so it spans
        // z from 0 to length. A length of 1 gives 0 to 1.
        this.radius = 1f;
        this.length = 1f;
        this.center.z = this.length / 2.0f;

        // ##############
        // Handle the box
        // ##############
        _box = new Box(name + "-Box", this.center, this.radius / 2.0f, this.radius / 2.0f, this.length / 2.0f);
        this.attachChild(_box);

        if (rootNode != null) {
            rootNode.attachChild(this);
        }

        // #################################
        // Force an update of the geometry
        // #################################
        _box.setModelBound(new BoundingBox());
        _box.updateModelBound();

        // Finish the updates
        this.updateWorldVectors();
        this.updateModelBound();
    }


    @Override
    public void setBallRadius(float newRadius) {
        // This needs buildGeometry to have run first, since _box is created there. The box width
        // equals radius because the half-extents are radius / 2.
        this.radius = newRadius;
        // The centre is recomputed from the current length, so a value from setLength only shows
        // up here or in resetBallRadius.
        this.center.z = this.length / 2.0f;
        _box.setData(this.center, this.radius / 2.0f, this.radius / 2.0f, this.length / 2.0f);

        _box.updateModelBound();
    }


    /**
     * Get the mechanism to control the visibility of this node.
     * @return The visibility control.
     */
     @Override
     public String getVisibilityAttribute(){
        return "ImpliedVisible";
    }


    @Override
    public void release() {
        _box = null;

        super.release();
    }


    @Override
    public RenderState[] getRenderStates() {
        return null;
    }

    public void resetBallRadius() {
        // Rebuilds the box at the current radius, for example after setLength.
        this.setBallRadius(this.radius);
    }


    public void setLength(float length) {
        this.length = length;
    }
}
