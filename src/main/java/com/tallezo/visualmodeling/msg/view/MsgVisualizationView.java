package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.view.VmDocumentView;

/**
 * MsgVisualizationView is the abstract superclass for all visualization
 * view classes.
 */
public abstract class MsgVisualizationView extends MsgConstructView {

    /**
     * Parameters are read right after the superclass constructor, so subclass fields set by
     * retrieveModelParameters are only those it assigns itself; field initializers in the subclass
     * run after this call and can overwrite them.
     */
    public MsgVisualizationView(WmiModel model, WmiMathDocumentView parent) throws WmiNoReadAccessException {
        super(model, parent);
        retrieveModelParameters();
    }

    protected abstract void retrieveModelParameters() throws WmiNoReadAccessException;

    public void setAssembled(boolean b) {
        // does nothing - no assembly state
    }

    @Override
    protected void buildGeometry() {
        // do nothing - visualzation components have no 3D geometry
    }

    public void setTransparency() {
        // opaque during playback, transparent otherwise
        if (VisualModelerFrameWindow.getCanvasPanel().getActiveDocument().getViewMode() == VmDocumentView.ViewMode3D.PLAYBACK) {
            node.setTransparent(false);
        } else {
            node.setTransparent(true);
        }
        // Render states are refreshed after the flag changes so the new transparency takes effect
        // on the node.
        MsgSceneUtils.msgUpdateRenderStates(node);
        node.updateRenderState();
    }

    public Vector3f getPortTranslation(Ray ray) {
        // visualization components cannot be connected to
        return new Vector3f(0, 0, 0);
    }

    public String[] getPorts(Ray ray) {
        // visualization components have no ports
        return new String[0];
    }

    public String[] getPortNames() {
        return new String[0];
    }

    public boolean isDefinedParametrically() {
        // visualization components have no position
        return false;
    }

    public boolean isVisualization() {
        return true;
    }

    public boolean isVIZVisualization() {
        return true;
    }

}
