package com.tallezo.visualmodeling.msg.view;

import com.jme.bounding.BoundingBox;
import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.MsgMultibodyAttribute;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.graphics.MsgRigidFrame;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;

/**
 * View of a rigid body frame, drawn as an edge from frame_a toward frame_b. The offset comes from
 * the InitPos vector and the frame's rotation. This frame is never parametric.
 */
public class MsgRigidBodyFrameView extends MsgJointView {
    private static final long serialVersionUID = -4034343992797497032L;
    private MsgPosition offset;
    private Vector3f end2 = null;

    public MsgRigidBodyFrameView(VmIconModel model, MsgConstructDocView documentView)
            throws WmiNoReadAccessException {
        super(model, documentView);

        // A bounding volume must be set before updateWorldBound, or the node has no bounds to pick
        // against.
        node.setModelBound(new BoundingBox());
        node.updateWorldBound();
        node.setBaseMaterialKey(MsgMaterials.Material.Gray);
        float ballRadius = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo().getBallRadius();
        node.setBallRadius(ballRadius);

    }

    @Override
    protected void init() throws WmiNoReadAccessException {
        // nothing to do.
    }

    @Override
    protected void updateSelectedState(boolean s) {
        node.setSelected(s);
        MsgSceneUtils.msgUpdateRenderStates(node);
        node.updateRenderState();
    }

    /**
     * Recalculate the geometry for the view
     */
    @Override
    public void layoutView() throws WmiNoReadAccessException {

        // check to see if we are assembled
        node.setAssembled(isAssembled());

        MsgPosition position = getCachedPosition();
        // The last position and rotation are compared before they are overwritten; a change forces
        // a world-bound update.
        boolean modified = !position.getV().equals(lastPosition) || !position.getQ().equals(lastRotation);
        lastPosition = position.getV();
        lastRotation = position.getQ();

        // update the location of the node
        node.setLocalTranslation(lastPosition.clone());

        Vector3f pos = null;
        Vector3f start = null;
        // Null when no cached frame_b position exists. In that case the model offset decides the
        // edge direction.
        float[] endPos = getCachedPosition(".frame_b");
        offset = this.getOffsetFromModel();
        if (endPos == null) {
            if (offset == null)
                offset = new MsgPosition();

            pos = offset.getV();
            /* store the values in the attribute set for the document */
            VmDocumentAttributeSet vmSet = (VmDocumentAttributeSet) ((VmDocumentModel) getDocumentView().getModel())
                    .getAttributesForRead();
            if (vmSet != null) {
                MsgMultibodyAttribute mb = vmSet.getMultibodyAttribute();
                if (mb == null) {
                    mb = new MsgMultibodyAttribute();
                    vmSet.setMultbodyAttribute(mb);
                }
                // Layout: x, y, z of the translation followed by the quaternion x, y, z, w.
                mb.setPosition(this.getFullyQualifiedName(), new float[] { offset.getV().x, offset.getV().y,
                        offset.getV().z, offset.getQ().x, offset.getQ().y, offset.getQ().z, offset.getQ().w });
            }

            modified = true;
        } else {
            Vector3f t2 = new Vector3f(endPos[0], endPos[1], endPos[2]);
            // A moved end point also counts as a change, on top of the earlier comparison.
            modified = modified || !t2.equals(end2);

            end2 = t2;
            // if the frame position fields are set
            // use them to set the direction the edge should go
            pos = end2.subtract(lastPosition);
        }

        if (pos == null) {
            modified = true;
            pos = new Vector3f(0, 0, 1);
        }
        float length = pos.length();

        Quaternion rot = new Quaternion();
        /*
         * check to see if the right hand rule would lead to a nasty rounding
         * error
         */
        if (pos.x == 0 && pos.z == 0) {
            rot.lookAt(pos, new Vector3f(1, 0, 0));
        } else {
            rot.lookAt(pos, new Vector3f(0, 1, 0));
        }
        
        // The unit-length edge along local Z is stretched to the distance between the ends. The
        // port at (0,0,1) therefore lands on frame_b.
        Vector3f scale = new Vector3f(1, 1, length);

        node.setLocalRotation(rot);
        node.setLocalScale(scale);

        updateDisabledState();
        checkConnectedState();
        if (modified) {
            node.updateWorldBound();
        }

        // set some display properties
        modelName = ((VmIconModel) getModel()).getModelName();
        name = getFullyQualifiedName();
        // "::" separators are turned into dots for display.
        name = name.replaceAll("::", "\\.");
    }

    @Override
    public String[] getPorts(Ray r) {

        String portName = node.getName() + ".frame_a";
        Vector3f p1 = new Vector3f(0, 0, 0);
        Vector3f p2 = new Vector3f(0, 0, 1);

        MsgViewUtil.updatePortPosition(p1, node);
        MsgViewUtil.updatePortPosition(p2, node);

        // Whichever end point is closer to the ray wins. A tie keeps frame_a.
        float d = r.distanceSquared(p1);
        if (r.distanceSquared(p2) < d) {
            portName = node.getName() + ".frame_b";
        }

        return new String[] { portName };
    }

    @Override
    public String[] getPortNames() {
        return new String[] { node.getName() + ".frame_a", node.getName() + ".frame_b" };
    }

    /**
     * Returns the translation for port identified by the passed in ray. If the
     * identified port is frame_a, then the origin (0,0,0) for the edge is
     * returned. Otherwise the endpoint of the edge is returned. The returned
     * value is the translation in local space.
     */
    @Override
    public Vector3f getPortTranslation(Ray r) {
        String port = this.getPorts(r)[0];
        if (port.endsWith("a")) {
            return new Vector3f(0, 0, 0);
        } else {
            return new Vector3f(0, 0, 1);
        }
    }

    /**
     * Returns the transformation that END1 would use to describe the location
     * of END2
     */
    @Override
    public MsgPosition forwardSolveA(MsgPosition frameA) throws WmiNoReadAccessException {
        // getOffsetFromModel is assumed to be non-null here. It returns parametricDelta when
        // InitPos has NaN parts or there is no rotation.
        MsgPosition pos = getOffsetFromModel();

        // This inverts forwardSolveB: the offset rotation is removed first, then the offset is
        // rotated into world space and subtracted.
        Quaternion rot = frameA.getQ().mult(pos.getQ().inverse());
        Vector3f trans = rot.mult(pos.getV());

        Vector3f frameBTrans = frameA.getV().subtract(trans);

        return new MsgPosition(frameBTrans, rot);
    }

    @Override
    public MsgPosition forwardSolveB(MsgPosition frameB) throws WmiNoReadAccessException {
        MsgPosition pos = this.getOffsetFromModel();

        Vector3f trans = frameB.getQ().mult(pos.getV());

        Vector3f frameBTrans = frameB.getV().add(trans);
        Quaternion rot = frameB.getQ().mult(pos.getQ());

        return new MsgPosition(frameBTrans, rot);
    }

    /**
     * Not implemented; this frame does no inverse solve.
     */
    @Override
    public void inverseSolve(MsgPosition a, MsgPosition b) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        /* do nothing */
    }

    @Override
    public boolean modelChangedSinceLayout() throws WmiNoReadAccessException {
        MsgPosition newPos = getOffsetFromModel();
        // A null offset means no layout has run yet. Any offset read from the model then counts as
        // a change.
        return offset == null ? newPos != null : !offset.equals(newPos);
    }

    /**
     * The parametric offset is kept in frame_a's own axes, as forwardSolveA and forwardSolveB turn
     * it by frame_a's rotation.
     */
    @Override
    public void updateCachedOffset() throws WmiNoReadAccessException {
        super.updateCachedOffset();
        if (parametricDelta != null) {
            Quaternion toFrameA = getCachedPositionAsPosition(".frame_a").getQ().inverse();
            parametricDelta = new MsgPosition(toFrameA.mult(parametricDelta.getV()), parametricDelta.getQ());
        }
    }

    private MsgPosition getOffsetFromModel() throws WmiNoReadAccessException {
        /* read in the definition of the joint from the model */
        VmIconModel vm = (VmIconModel) getModel();

        for (VmSubmodel.VmModelParameter parameter : vm.getParameters()) {
            if ("InitPos".equals(parameter.getName())) {
                Vector3f initialPosition = new Vector3f();

                MsgViewUtil.getLengthVectorFromParameter(parameter, initialPosition);
                Quaternion initRot = MsgViewUtil.getRotationForRBFOrFF(this);

                if (Float.isNaN(initialPosition.x) || Float.isNaN(initialPosition.y) || Float.isNaN(initialPosition.z)
                        || initRot == null) {
                    // NaN parts or a missing rotation fall back to the parametric offset.
                    return this.parametricDelta;
                }
                return new MsgPosition(initialPosition, initRot);
            }
        }

        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, this,
                "MsgRigidBodyFrameView.getOffsetFromModel(): could not locate InitPos parameter");
        // Without an InitPos parameter the frame uses the identity offset.
        return new MsgPosition();
    }

    @Override
    public boolean isDefinedParametrically() {
        return false;
    }

    @Override
    protected void getParameters() throws WmiNoReadAccessException {
    }

    @Override
    protected boolean updateGeometry() throws WmiNoReadAccessException {
        return false;
    }

    @Override
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        VmIconModel iconModel = (VmIconModel) getModel();
        return new MsgRigidFrame(iconModel.getComponentName());
    }

}
