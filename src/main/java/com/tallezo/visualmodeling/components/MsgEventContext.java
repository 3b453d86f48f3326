/*
 * Holds the canvas info, pick hit list and mouse ray of one synthesized mouse event, and handlers
 * reach it as the event source. The hit list is null for drag events, which skip picking.
 */
package com.tallezo.visualmodeling.components;

import com.jme.math.Ray;
import com.jme.scene.Node;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.util.List;

public class MsgEventContext {

    private MsgCanvasInfo canvasInfo;
    private List<Node> hitList;
    private Ray ray; 
    public MsgEventContext(MsgCanvasInfo info, List<Node> hitList, Ray ray){
        this.canvasInfo = info;
        this.hitList = hitList;
        this.ray = ray;
    }
    public MsgCanvasInfo getCanvasInfo() {
        return canvasInfo;
    }
    public List<Node> getNodeList() {
        return hitList;
    }
    public Ray getMouseRay() {
        return ray;
    }
}
