/*
 * Shows a fixed frame as a gray ball node placed from its InitPos parameter and rotation, and
 * writes edits back to InitPos and InitAng. layoutView prefers a cached frame_b position, then the
 * parameter values, then the origin. getPositionFromParams builds a MsgFixedFramePosition that is
 * flagged parametric when InitPos is missing or has a NaN component, or no rotation is available.
 * The only port is frame_b, at the node's origin.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.graphics.MsgFixedFrame;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

import java.util.List;

public class MsgFixedFrameView extends MsgConstructView implements MsgPositionedView {

    private static final long serialVersionUID = -5715416684025636495L;

    private MsgViewUtil.RotationType rotationType;
    /**
     * Set in layoutView and read by isDefinedParametrically, so layoutView has to run before that
     * method is used.
     */
    private MsgFixedFramePosition fixedFramePosition;
    public MsgFixedFrameView(VmIconModel model, MsgConstructDocView document) throws WmiNoReadAccessException {
        super(model, document);
        MsgMaterials.setMaterial(node, MsgMaterials.Material.Gray);
        node.buildGeometry(null);
        // Ball radius comes from the canvas so the frame matches the other balls drawn there.
        float ballRadius = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo().getBallRadius();
        node.setBallRadius(ballRadius);
    }

    
    
    public String[] getPorts(Ray mouseRay) {
        return new String[] { node.getName()+".frame_b"};  // there are never any other possibilities
    }
    
    public void layoutView() throws WmiNoReadAccessException {
        // Cached array holds translation in indices 0–2 and the quaternion in 3–6.
        float[] cached = getCachedPosition(".frame_b");
        Vector3f translation = null; 
        if (cached != null) {
            translation = new Vector3f(cached[0], cached[1], cached[2]);
        }
        fixedFramePosition = getPositionFromParams();
        rotationType = fixedFramePosition.getType();
        // With a cached position the cached translation is kept as is.
        if (translation != null) {
            
        } else if (!this.isDefinedParametrically()){
            translation = fixedFramePosition.getV();
        } else {
            translation = new Vector3f();
        }
        lastPosition = translation.clone();
        // Rotation order differs from translation: parameter rotation first when not parametric,
        // then the cache, then identity.
        if (!this.isDefinedParametrically()) {
            lastRotation = this.fixedFramePosition.getQ().clone();
            
        } else if (cached != null) {
            lastRotation = new Quaternion(cached[3], cached[4], cached[5], cached[6]);
        } else {
            lastRotation = new Quaternion();
        }
        
        node.setLocalTranslation(translation);
        // Cloned so later changes to lastRotation do not move the node.
        node.setLocalRotation(lastRotation.clone());
        MsgSceneUtils.msgUpdateRenderStates(node);
        super.layoutView();
    }

    
    public String[] getPortNames() {
        return new String[] {node.getName()+".frame_b"};  // there are never any other possibilities
    }
    
    public Vector3f getPortTranslation(Ray mouseRay) {
        // Frame_b is the node itself, so its offset is always zero.
        return new Vector3f(0,0,0);
    }

    /**
     * When relative is false, newPos replaces InitPos. When it is true, newPos is applied relative to
     * the current value.
     */
    public void updatePosition(Vector3f newPos, boolean relative) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (!relative) {
            MsgViewUtil.updateModel3FloatParameter(this.getModel(), newPos, "InitPos");
        } else {
            MsgViewUtil.relativeUpdateModel3FloatParameter(this.getModel(), newPos, "InitPos");
        }

    }

    public MsgViewUtil.RotationType getRotationType() {
        return rotationType;
    }
    
    /**
     * Same absolute or relative choice as updatePosition, applied to InitAng.
     */
    public void updateRotation(Vector3f newRot, boolean relative) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (!relative) {
            MsgViewUtil.updateModel3FloatParameter(this.getModel(), newRot, "InitAng");
        } else {
            MsgViewUtil.relativeUpdateModel3FloatParameter(this.getModel(), newRot, "InitAng");
        }
    }

    public MsgFixedFramePosition getPositionFromParams() throws WmiNoReadAccessException {
        boolean parametric = false;
        // Rotation type is fixed at (1,2,3) whatever the parameters say.
        MsgViewUtil.RotationType type = new MsgViewUtil.RotationType(1, 2, 3);
        Vector3f vect = null;
        Quaternion q = null;
        List<VmSubmodel.VmModelParameter> params = ((VmIconModel)getModel()).getParameters();
        for (VmSubmodel.VmModelParameter param : params) {
            if ("InitPos".equals(param.getName())) {
                vect = new Vector3f();
                MsgViewUtil.getLengthVectorFromParameter(param, vect);
                // Any NaN component marks the frame parametric.
                if (Float.isNaN(vect.x) || Float.isNaN(vect.y) || Float.isNaN(vect.z)) {
                    parametric = true;
                }
            }
        }
        // No rotation available also marks the frame parametric and falls back to identity.
        q = MsgViewUtil.getRotationForRBFOrFF(this);
        if (q == null) {
            parametric = true;
            q = new Quaternion();
            
        }
        // A missing InitPos parameter marks the frame parametric and places it at the origin.
        if (vect == null) {
            parametric = true;
            vect = new Vector3f();
        }
        
        return new MsgFixedFramePosition(vect, q, parametric, type);
    }

    public boolean isDefinedParametrically() {
        return fixedFramePosition.isDefinedParametically();
    }



    protected MsgSimulationElement createCompatibleNode()
            throws WmiNoReadAccessException {
        VmIconModel model = (VmIconModel)getModel();
        return new MsgFixedFrame(model.getComponentName(), (VmDocumentModel)model.getDocument());
    }



    protected String getDefalutPortName() {
        return ".frame_b";
    }



    public String getFirstPort() {
        return ".frame_b";
    }

    /**
     * a class for dealing with fixed frames that are defined by their origins
     *
     */
    public static class MsgFixedFramePosition extends MsgPosition {
        /**
         * True when the position or rotation could not be read as numbers.
         */
        private boolean parametric;
        private MsgViewUtil.RotationType type;
        public MsgFixedFramePosition(Vector3f vect, Quaternion quat, boolean isParametric, MsgViewUtil.RotationType type) {
            super(vect, quat);
            parametric = isParametric;
            this.type = type;
        }

        public MsgViewUtil.RotationType getType() {
            return type;
        }
        
        public boolean isDefinedParametically() {
            return parametric;
        }
    }
}
