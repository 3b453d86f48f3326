/*
 * A scene graph node that carries interaction and display state for the model view: selection,
 * assembly, connection, transparency and disabled flags, plus a base material key, a mouse handler
 * and its view. Changes to selection and connection are passed on to MsgViewUtil along with this
 * node; the other setters only store values.
 */
package com.tallezo.visualmodeling.msg.components;

import com.jme.scene.Node;
import com.tallezo.visualmodeling.components.MsgInteractiveNode;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

import java.awt.Color;

import javax.swing.event.MouseInputAdapter;

/**
 * <code>MsgNode</code> provides the basic structure that defines a node in the geometry
 * hierarchy.
 * 
 *
 */
public class MsgNode extends Node implements MsgInteractiveNode {
    private static final long serialVersionUID = 7791574896917765459L;
    

    /**
     * Fixed string values for other classes to share; this class itself never reads them.
     */
    public final static String SIM_NODE = "MsimNode";
    
    public final static String WORLD_AXIS_VISIBILITY = "WorldAxisVisibility";
    public final static String GRID_VISIBILITY = "GridlineVisibility";

    public final static String CAMERA_MAP = "CameraMap";

    public final static String GRAVITY_VECTOR = "Gravity";

    public final static String DIRECTIONAL_LIGHT = "DirLight";
    public final static String MSG_LIGHT = "MsgLight";
    public final static String HEAD_LIGHT = "HeadLight";
    public static final String ACTIVE_CAM = "ActiveCamera";
    public final static String FORCE_VISIBLE = "ForceVisible";
    public final static String BALLS_AND_STICKS_VISIBLE = "ImpliedVisible";
    public final static String GEOMETRY_VISIBLE = "ExplictVisible";
    public final static String TRACE_VISIBLE = "TraceVisible";
    
    public final static String PLAYBACK_RATE = "PlaybackRate";
    public final static String RADIUS = "Radius";
    
    public final static String PERSPECTIVE_PAN_TRACK = "PanTrack";
    
    /**
     * The defaults describe a normal part: assembled and connected, and not selected, transparent
     * or disabled.
     */
    private boolean selected = false;
    private boolean assembled = true;
    private boolean connected = true;
    private boolean transparent = false;
    private boolean disabled = false;
    /**
     * Protected so subclasses can assign the handler directly, without going through
     * setMouseHandler.
     */
    protected MouseInputAdapter controller;
    
    private MsgConstructView view;
    /**
     * Stays null until setBaseMaterialKey is called; nothing in this class applies it to the node.
     */
    private MsgMaterials.Material baseMaterial = null;
    
    
    /**
     * For subclasses; it passes no name on to Node.
     */
    protected MsgNode() {
        
    }
    
    
    public MsgNode(String name) {
        super(name);
    }
    
    
    public boolean assembled() {
        return assembled;
    }


    public void setAssembled(boolean assembled) {
        this.assembled = assembled;
    }

    
    public boolean isDisabled() {
        return disabled;
    }


    /**
     * Only stores the flag; unlike setSelected, it does not touch the subgraph.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }


    public boolean isSelected() {
        return selected;
    }

    
    public void setSelected(boolean selected) {
        this.selected = selected;
        // The field is updated first and MsgViewUtil then receives this node and the new flag, so
        // any call to isSelected made during that step already sees the new value.
        MsgViewUtil.setSubGraphSelectedState(this, true, selected);
    }

    
    public boolean isConnected() {
        return connected;
    }


    public void setConnected(boolean connected) {
        this.connected = connected;
        // Same order as setSelected: the flag is stored first, then passed to MsgViewUtil for the
        // subgraph.
        MsgViewUtil.setSubGraphConnectedState(this, true, connected);
    }


    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean isTransparent) {
        // Only records the flag; no blend or material state is changed here.
        transparent = isTransparent;
    }
    
    /**
     * Sets the enumerated material used as the default for this part.
     * @param material  Material key
     */
    public void setBaseMaterialKey(MsgMaterials.Material material) {
        baseMaterial = material;
    }
    
    public MsgMaterials.Material getBaseMaterialKey() {
        return baseMaterial;
    }
    
    
    public Color getColor() {
        // Always null in this class, so callers must handle a node that has no color.
        return null;
    }


    /**
     * Returns the mouse handler of this node.
     * 
     * @return  the mouse handler, or null if none is set.
     */
    public MouseInputAdapter getMouseHandler() {
        return controller;
    }


    public void setMouseHandler(final MouseInputAdapter controller) {
        this.controller = controller;
    }


    public MsgConstructView getView() {
        return view;
    }


    public void setView(MsgConstructView view) {
        this.view = view;
    }
}
