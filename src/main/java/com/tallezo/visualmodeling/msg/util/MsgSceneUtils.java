package com.tallezo.visualmodeling.msg.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.jme.bounding.BoundingBox;
import com.jme.bounding.BoundingSphere;
import com.jme.bounding.BoundingVolume;
import com.jme.math.FastMath;
import com.jme.math.Vector3f;
import com.jme.scene.Controller;
import com.jme.scene.Geometry;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.controller.MsgController;
import com.tallezo.visualmodeling.msg.controller.player.MsgAnimationController;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

/**
 * Scene-graph helpers for the 3D view: visibility, render states, bounds, the world's up and right
 * directions and lights (from the gravity direction), and the snapping of dragged values.
 */
public class MsgSceneUtils {

    public static final Vector3f DEFAULT_SCENE_CENTER = new Vector3f(0f, 0f, 0f);

    /** The blend states given to transparent nodes, so they can be taken off again. */
    private static final Map<MsgNode, RenderState> transparencyBlends = new WeakHashMap<MsgNode, RenderState>();

    /** The number of animation times sampled for the animation's bounds. */
    private static final int ANIMATION_SAMPLES = 20;

    // ------------------------------------------------------------------ directions

    /** The world's up direction: against gravity (y when there is no gravity direction). */
    public static Vector3f getWorldUpVector(Vector3f gravity) {
        // Zero or near-zero gravity gives y up rather than normalizing a zero vector.
        if (gravity == null || gravity.length() < FastMath.FLT_EPSILON) {
            return new Vector3f(Vector3f.UNIT_Y);
        }
        // Gravity (0, -9.81, 0) gives (0, 1, 0). negate makes a new vector, so the caller's
        // gravity is unchanged.
        return gravity.negate().normalizeLocal();
    }

    /** The world's right direction: the x axis (or y if up is along x) made square to up. */
    public static Vector3f getWorldRightVec(Vector3f gravity) {
        Vector3f up = getWorldUpVector(gravity);
        // Projecting x onto the plane square to an up near x would leave almost nothing, so y is
        // used then. With up y the result is x; with up x it is y.
        Vector3f axis = Math.abs(up.x) > 0.9f ? Vector3f.UNIT_Y : Vector3f.UNIT_X;
        return axis.subtract(up.mult(axis.dot(up))).normalizeLocal();
    }

    /** The direction of the main light: downwards, from the right and the front. */
    public static Vector3f getSceneLightDirection(Vector3f gravity) {
        Vector3f up = getWorldUpVector(gravity);
        Vector3f right = getWorldRightVec(gravity);
        // With right x and up y, front is z.
        Vector3f front = right.cross(up);
        // With the default axes this is (-0.5, -1, -0.7) before normalizing.
        return up.negate().addLocal(right.mult(-0.5f)).addLocal(front.mult(-0.7f)).normalizeLocal();
    }

    /** The direction of the fill light: upwards, from the left and the back. */
    public static Vector3f getAlternateLightDirection(Vector3f gravity) {
        Vector3f up = getWorldUpVector(gravity);
        Vector3f right = getWorldRightVec(gravity);
        Vector3f front = right.cross(up);
        // With the default axes this is (0.7, 0.5, 0.7) before normalizing.
        return up.mult(0.5f).addLocal(right.mult(0.7f)).addLocal(front.mult(0.7f)).normalizeLocal();
    }

    // ------------------------------------------------------------------ values

    /** A smooth step from 0 to 1 for t from 0 to 1 (t is clamped). */
    public static float simpleSigmoid(float t) {
        float x = Math.max(0f, Math.min(1f, t));
        // 3x² - 2x³, flat at both ends: 0.25 gives 0.15625 and 0.5 gives 0.5.
        return x * x * (3f - 2f * x);
    }

    /** The value rounded to the nearest multiple of the spacing (unchanged for no spacing). */
    public static float snap(float value, float spacing) {
        // The negated test also passes a NaN spacing through unchanged. snap(0.37, 0.25) gives
        // 0.25.
        if (!(spacing > 0f) || Float.isNaN(value)) {
            return value;
        }
        return Math.round(value / spacing) * spacing;
    }

    /** A dragged position snapped to the canvas's translation step when snapping is on. */
    public static float snapTranslation(float value) {
        MsgCanvasInfo info = activeInfo();
        return info != null && info.isTransSnapping() ? snap(value, info.getTransSnapDelta()) : value;
    }

    /** A dragged angle snapped to the canvas's rotation step when snapping is on. */
    public static float snapRotation(float angle) {
        MsgCanvasInfo info = activeInfo();
        return info != null && info.isRotSnapping() ? snap(angle, info.getRotSnapDelta()) : angle;
    }

    // ------------------------------------------------------------------ visibility and states

    public static void setVisibility(Spatial spatial, boolean visible) {
        if (spatial != null) {
            // Inherit rather than a forced show, so a hidden ancestor still hides the child.
            spatial.setCullHint(visible ? Spatial.CullHint.Inherit : Spatial.CullHint.Always);
        }
    }

    /**
     * Show or hide each element of the scene by the canvas's setting for its kind: the explicit
     * geometry, the implied (ball and stick) geometry, force arrows and traces.
     */
    public static void updateVisibility(Node root, MsgCanvasInfo info) {
        if (root == null || info == null) {
            return;
        }
        for (Spatial child : children(root)) {
            // Nodes of no known kind keep their cull hint, and their children are still visited.
            String kind = child instanceof MsgSimulationElement ? ((MsgSimulationElement) child).getVisibilityAttribute() : null;
            if (MsgNode.GEOMETRY_VISIBLE.equals(kind)) {
                setVisibility(child, info.isExplicitGeometryVisible());
            } else if (MsgNode.BALLS_AND_STICKS_VISIBLE.equals(kind)) {
                setVisibility(child, info.isImplicitGeometryVisible());
            } else if (MsgNode.FORCE_VISIBLE.equals(kind)) {
                setVisibility(child, info.isForceArrowsVisible());
            } else if (MsgNode.TRACE_VISIBLE.equals(kind)) {
                setVisibility(child, info.isTraceVisible());
            }
            if (child instanceof Node) {
                updateVisibility((Node) child, info);
            }
        }
    }

    public static void setSpatialSubtreeCollidable(Spatial spatial, boolean collidable) {
        // The spatial must not be null here.
        spatial.setIsCollidable(collidable);
        for (Spatial child : children(spatial)) {
            setSpatialSubtreeCollidable(child, collidable);
        }
    }

    /** Set the given states (null entries are skipped) and propagate them. */
    public static void setRenderStates(Spatial spatial, RenderState[] states) {
        if (states != null) {
            for (RenderState state : states) {
                if (state != null) {
                    spatial.setRenderState(state);
                }
            }
        }
        // Run even with no states, so the subtree picks up the states already set.
        spatial.updateRenderState();
    }

    /** Refresh the render states of the whole 3D scene. */
    public static void msgUpdateRenderStates() {
        MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
        Node root = panel != null ? panel.getSceneRoot() : null;
        if (root != null) {
            msgUpdateRenderStates(root);
        }
    }

    /**
     * Give each 3D node of the subtree the material of its state (disabled, selected, not
     * assembled, not connected; else its base material and its own states), blending while it is
     * transparent, and propagate the states.
     */
    public static void msgUpdateRenderStates(Spatial spatial) {
        if (spatial == null) {
            return;
        }
        applyStates(spatial);
        // Propagated once for the whole subtree, after every node has its states.
        spatial.updateRenderState();
    }

    private static void applyStates(Spatial spatial) {
        if (spatial instanceof MsgNode) {
            MsgNode node = (MsgNode) spatial;
            // The order sets the priority: disabled over selected over not assembled over not
            // connected. Only a normal node gets its own material and states.
            if (node.isDisabled()) {
                MsgMaterials.setMaterial(node, MsgMaterials.Material.Disabled);
            } else if (node.isSelected()) {
                MsgMaterials.setMaterial(node, MsgMaterials.Material.Selected);
            } else if (!node.assembled()) {
                MsgMaterials.setMaterial(node, MsgMaterials.Material.Unassembled);
            } else if (!node.isConnected()) {
                MsgMaterials.setMaterial(node, MsgMaterials.Material.Unconnected);
            } else {
                if (node.getBaseMaterialKey() != null) {
                    MsgMaterials.setMaterial(node, node.getBaseMaterialKey());
                } else if (node.getColor() != null) {
                    MsgMaterials.setColor(node, node.getColor());
                } else {
                    // Removed so a state material from an earlier pass does not stay once the node
                    // is normal again.
                    node.clearRenderState(RenderState.RS_MATERIAL);
                }
                if (node instanceof MsgSimulationElement) {
                    RenderState[] states = ((MsgSimulationElement) node).getRenderStates();
                    if (states != null) {
                        for (RenderState state : states) {
                            if (state != null) {
                                node.setRenderState(state);
                            }
                        }
                    }
                }
            }
            // Done in every state, so a disabled or selected node that is transparent still
            // blends.
            RenderState blend = transparencyBlends.get(node);
            // One blend state per node, reused on later updates. If none can be made, nothing is
            // recorded and the next update tries again.
            if (node.isTransparent() && blend == null) {
                blend = MsgMaterials.makeBlendState();
                if (blend != null) {
                    transparencyBlends.put(node, blend);
                    node.setRenderState(blend);
                }
            } else if (!node.isTransparent() && blend != null) {
                transparencyBlends.remove(node);
                // A blend state put there by something else is left in place.
                if (node.getRenderState(RenderState.RS_BLEND) == blend) {
                    node.clearRenderState(RenderState.RS_BLEND);
                }
            }
        }
        for (Spatial child : children(spatial)) {
            applyStates(child);
        }
    }

    // ------------------------------------------------------------------ bounds

    /** Rebuild the model bounds of a subtree and then its world bounds. */
    public static void rebuidBounds(Spatial spatial) {
        if (spatial == null) {
            return;
        }
        rebuildModelBounds(spatial);
        // Model bounds come first, then current world transforms, so the world bounds use both.
        spatial.updateWorldVectors();
        rebuildWorldBounds(spatial);
    }

    private static void rebuildModelBounds(Spatial spatial) {
        if (spatial instanceof Geometry) {
            Geometry geometry = (Geometry) spatial;
            if (geometry.getModelBound() == null) {
                // A geometry without a model bound gets a box, so there is something to fit.
                geometry.setModelBound(new BoundingBox());
            }
            geometry.updateModelBound();
        }
        for (Spatial child : children(spatial)) {
            rebuildModelBounds(child);
        }
    }

    private static void rebuildWorldBounds(Spatial spatial) {
        for (Spatial child : children(spatial)) {
            // A child's world transform depends on its parent's, so it is refreshed after the
            // parent's.
            child.updateWorldVectors();
            rebuildWorldBounds(child);
        }
        // After the children, so the merged bound uses their new bounds.
        spatial.updateWorldBound();
    }

    /** The radius of a sphere around the model's bounds (NaN without bounds). */
    public static float calculateModelFitRadius(Node root) {
        // The root must not be null.
        return radiusOf(root.getWorldBound());
    }

    /** The bounds of the 3D nodes selected in the active canvas, as a sphere; null for none. */
    public static BoundingSphere getSelectionFitBound() {
        MsgCanvasInfo info = activeInfo();
        Node root = info != null ? info.getSimRoot() : null;
        if (root == null) {
            return null;
        }
        List<BoundingVolume> bounds = new ArrayList<BoundingVolume>();
        collectSelectedBounds(root, bounds);
        BoundingVolume merged = null;
        for (BoundingVolume bound : bounds) {
            // The first bound is cloned, so merging never changes a node's own world bound.
            merged = merged == null ? bound.clone(null) : merged.mergeLocal(bound);
        }
        if (merged == null) {
            return null;
        }
        float radius = radiusOf(merged);
        // A bound without a radius gives a zero-sized sphere.
        return new BoundingSphere(Float.isNaN(radius) ? 0f : radius, merged.getCenter().clone());
    }

    private static void collectSelectedBounds(Spatial spatial, List<BoundingVolume> bounds) {
        if (spatial instanceof MsgNode && ((MsgNode) spatial).isSelected() && spatial.getWorldBound() != null) {
            bounds.add(spatial.getWorldBound());
            // A selected node's bound already holds its subtree, so nothing below it is added
            // twice.
            return;
        }
        for (Spatial child : children(spatial)) {
            collectSelectedBounds(child, bounds);
        }
    }

    /**
     * The box holding the model at every moment of the animation: the model is posed at evenly
     * spaced times between the animation's start and end, then put back at the current time.
     */
    public static BoundingBox calculateAnimationFitBoundVolume(Node root, MsgAnimationController controller) {
        List<MsgController> controllers = new ArrayList<MsgController>();
        findControllers(root, controllers);
        BoundingBox result = new BoundingBox();
        boolean empty = true;
        float start = controller.getStartTime();
        float end = controller.getEndTime();
        float current = controller.getTimeIndex();
        // 21 samples including both ends: start 0 and end 10 give 0, 0.5, ..., 10.
        for (int i = 0; i <= ANIMATION_SAMPLES; i++) {
            poseAt(root, controllers, start + (end - start) * i / ANIMATION_SAMPLES);
            BoundingVolume bound = root.getWorldBound();
            if (bound != null) {
                if (empty) {
                    // Starts from a point at the first sampled bound, so the box grows only from
                    // sampled bounds. With no bound at any sample, the box comes back as
                    // constructed.
                    result.setCenter(bound.getCenter().clone());
                    result.xExtent = result.yExtent = result.zExtent = 0f;
                    empty = false;
                }
                result.mergeLocal(bound);
            }
        }
        // Put back at the time read before sampling; otherwise every controller stays at the end
        // time.
        poseAt(root, controllers, current);
        return result;
    }

    private static void poseAt(Node root, List<MsgController> controllers, float time) {
        for (MsgController c : controllers) {
            // A zero step moves no time; it only poses the objects at the time set.
            c.setCurTime(time);
            c.update(0f);
        }
        // Pushes the new local transforms into world transforms and bounds before the bound is
        // read.
        root.updateGeometricState(0f, true);
    }

    private static void findControllers(Spatial spatial, List<MsgController> controllers) {
        for (Controller c : spatial.getControllers()) {
            if (c instanceof MsgController) {
                controllers.add((MsgController) c);
            }
        }
        for (Spatial child : children(spatial)) {
            findControllers(child, controllers);
        }
    }

    /**
     * Store the radius and center of the model (of its whole animation when asked and there is
     * one) as the canvas's scene radius and center.
     */
    public static void setSceneRadius(MsgCanvasInfo info, boolean animation) {
        Node root = info != null ? info.getSimRoot() : null;
        if (root == null) {
            return;
        }
        MsgAnimationController controller = info.getAnimationController();
        BoundingVolume bound = animation && controller != null
                ? calculateAnimationFitBoundVolume(root, controller) : root.getWorldBound();
        float radius = radiusOf(bound);
        // A missing or empty bound keeps the stored values.
        if (Float.isNaN(radius) || radius <= 0f) {
            return;
        }
        info.setPersistedValue(MsgCanvasInfo.SCENE_RADIUS, Float.toString(radius));
        // Stored in the form Vector3f.toString gives, which readers must parse.
        info.setPersistedValue(MsgCanvasInfo.SCENE_CENTER, bound.getCenter().toString());
    }

    // ------------------------------------------------------------------ helpers

    private static float radiusOf(BoundingVolume bound) {
        if (bound instanceof BoundingSphere) {
            return ((BoundingSphere) bound).getRadius();
        }
        if (bound instanceof BoundingBox) {
            BoundingBox box = (BoundingBox) bound;
            // Half the box's diagonal: extents 3, 4 and 0 give 5.
            return FastMath.sqrt(box.xExtent * box.xExtent + box.yExtent * box.yExtent + box.zExtent * box.zExtent);
        }
        if (bound != null) {
            // For any other volume, a sphere at its center is grown to hold it.
            BoundingSphere sphere = new BoundingSphere(0f, bound.getCenter().clone());
            sphere.mergeLocal(bound);
            return sphere.getRadius();
        }
        return Float.NaN;
    }

    private static List<Spatial> children(Spatial spatial) {
        if (spatial instanceof Node && ((Node) spatial).getChildren() != null) {
            // A copy, so the tree can change during a walk without breaking it.
            return new ArrayList<Spatial>(((Node) spatial).getChildren());
        }
        return new ArrayList<Spatial>();
    }

    private static MsgCanvasInfo activeInfo() {
        MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
        return panel != null ? panel.getCanvasInfo() : null;
    }
}
