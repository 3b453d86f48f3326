/*
 * Renders a shape element whose geometry comes from a document attachment, and places it in the
 * scene. It reads the image, scale, color, initial position, angle and rotation-type parameters
 * from the icon model into the MsgStlShape node. The node is placed either at its own offset or
 * relative to the frame of a connected driver view. layoutView is the refresh path: it records the
 * previous scale, image and color, re-reads the parameters, rebuilds geometry only when the image
 * name changes, and then positions the node. Driver position and rotation are cached in fields so
 * positionAndOrientSTL can place the node again without asking the driver. Position and angle
 * edits are written back to the model's InitPos and InitAng parameters, not to the node.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgColoredNode;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.graphics.MsgStlShape;

public class MsgStlShapeView extends MsgVisualizationView implements MsgPositionedView, MsgRotatableView {
    private static final long serialVersionUID = -2451398689137104299L;

    private float stlScale = 1.0f;
    private String imageName;
    protected Vector3f stlTranslation = new Vector3f(0, 0, 0);
    protected float[] stlRotationAngles = new float[] { 0, 0, 0 };
    /**
     * Rotation sequence handed to composeRotation together with stlRotationAngles to build the
     * shape's own rotation.
     */
    protected MsgViewUtil.RotationType stlRotateType = new MsgViewUtil.RotationType(1, 2, 3);

    private MsgConstructView driverView = null; // this is the view that defines
                                                // the insertion point/port
    private String driverPort; // this is the port that connects to the STL
                               // element.
    private Vector3f driverPosition = new Vector3f();
    /**
     * Copy of the driver port rotation, filled with set() in layoutView before the driver
     * quaternion is changed in place.
     */
    private Quaternion driverRotation = new Quaternion();

    public MsgStlShapeView(VmIconModel model, MsgConstructDocView docView) throws WmiNoReadAccessException {
        super(model, docView);
        // buildGeometry only attaches an image if imageName is already set, because it matches
        // attachments by that name.
        buildGeometry();

        setTransparency();
        node.getRenderStates();

        // The ball radius comes from the shared canvas settings rather than from the model, so
        // every shape on the canvas uses the same value.
        float ballRadius = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo().getBallRadius();
        node.setBallRadius(ballRadius);
    }

    /**
     * Parameter names are matched case-insensitively, and a later duplicate overwrites an earlier
     * one. A parameter with a null name logs and returns before any value is applied, so the node
     * keeps its previous settings.
     */
    @Override
    protected void retrieveModelParameters() throws WmiNoReadAccessException {
        Dag scaleDag = null, colorDag = null, imageDag = null;
        VmSubmodel.VmModelParameter positionParam = null, angleParam = null;
        Dag rotateDag = null;
        for (VmSubmodel.VmModelParameter param : ((VmIconModel) getModel()).getParameters()) {
            if (param.getName() == null) {
                WmiErrorLog.log(new NullPointerException());
                return;
            }
            if (param.getName().equalsIgnoreCase("image")) {
                imageDag = param.getValue();
            } else if (param.getName().equalsIgnoreCase("scale")) {
                scaleDag = param.getValue();
            } else if (param.getName().equalsIgnoreCase("color")) {
                colorDag = param.getValue();
            } else if (param.getName().equalsIgnoreCase("InitPos")) {
                positionParam = param;
            } else if (param.getName().equalsIgnoreCase("InitAng")) {
                angleParam = param;
            } else if (param.getName().equalsIgnoreCase("RotType")) {
                rotateDag = param.getValue();
            }
        }

        if (scaleDag != null) {
            ((MsgStlShape) node).setStlScale(MsgViewUtil.safeParseFloatEvalf(scaleDag));
        }
        // Color is applied only when the value is an integer, so a symbolic or real color leaves
        // the old index in place.
        if (colorDag != null && DagUtil.isInt(colorDag)) {
            ((MsgStlShape) node).setColorIndex(DagUtil.parseInt(colorDag));
        }

        // imageName is replaced only when the parameter has data, so a missing image keeps the
        // previous name.
        if (imageDag != null && imageDag.getData() != null) {
            imageName = imageDag.getData();
        }

        if (positionParam != null) {
            float[] pos = MsgViewUtil.getParamTriple(positionParam);
            ((MsgStlShape) node).setStlTranslation(pos[0], pos[1], pos[2]);
        }

        if (angleParam != null) {
            float[] ang = MsgViewUtil.getParamTriple(angleParam);
            ((MsgStlShape) node).setStlRotationAngles(ang);
        }

        if (rotateDag != null) {
            // The rotation type arrives as a triple and is parsed into a RotationType before it is
            // handed to the node.
            MsgViewUtil.RotationType rt = MsgViewUtil.parseRotType(MsgViewUtil.getDagTriple((rotateDag)));
            ((MsgStlShape) node).setStlRotationType(rt);
        }
    }

    @Override
    public void buildGeometry() {
        VmAttachment image = null;
        VmDocumentModel docModel = (VmDocumentModel) getModel().getDocument();
        for (int i = 0; i < docModel.numAttachments(); i++) {
            VmAttachment attach = docModel.getAttachment(i);
            if (attach != null && imageName != null
                    && imageName.equalsIgnoreCase(attach.getName() + "." + attach.getExtension())) {
                ((MsgStlShape) node).updateImage(attach);
            }
        }
    }

    private void retrieveAttachedViewsAndPorts() throws WmiNoReadAccessException {
        // Both fields are cleared first so that an unconnected frame_a leaves them null instead of
        // keeping an old driver.
        driverView = null;
        driverPort = null;

        PortView portView = MsgViewUtil.retrieveAttachedViewAndPort(this, ".frame_a");
        if (portView != null) {
            driverView = portView.getView();
            driverPort = portView.getPort();
        }
    }

    @Override
    public void layoutView() throws WmiNoReadAccessException {
        // record some parameters
        float lastScale = stlScale;
        String lastImage = imageName;
        int lastColor = ((MsgColoredNode) node).getColorIndex();

        retrieveModelParameters();

        // A changed color index requires the render states to be fetched again so the new color
        // takes effect.
        if (lastColor != ((MsgColoredNode) node).getColorIndex()) {
            node.getRenderStates(); // reset the color
        }

        // rebuild geometry if image name changed.
        if (imageName != null && !imageName.equalsIgnoreCase(lastImage)) {
            // The old image geometry is dropped first so buildGeometry does not stack a second
            // image on the node. No rebuild happens while there is no image name.
            node.detachAllChildren();
            buildGeometry();
        }

        if (lastScale != stlScale) {
            // Rescales the child named after the node plus "-image" rather than the whole node.
            node.getChild(node.getName() + "-image").setLocalScale(stlScale);
        }

        updateDisabledState();
        this.checkConnectedState();
        // With no connection, the node is placed at its own offset and rotation. lastPosition then
        // refers to the same vector as stlTranslation, not a copy.
        if (!node.isConnected()) { // no connection point, force no positioning
                                   // or rotation.
            driverView = null;
            lastPosition = this.stlTranslation;
            lastRotation = (MsgViewUtil.composeRotation(stlRotationAngles, stlRotateType)).clone();
            node.setLocalTranslation(lastPosition);
            node.setLocalRotation(lastRotation);
        } else {
            retrieveAttachedViewsAndPorts();

            float[] pos = null;
            if ((driverPort != null) && (driverView != null)) {
                pos = driverView.getCachedPosition(driverPort);
            }

            // The cached array holds translation in 0-2 and quaternion x, y, z, w in 3-6. If the
            // driver has no cached position, the node keeps its previous transform.
            if (pos != null) {
                Quaternion driverRot = new Quaternion(pos[3], pos[4], pos[5], pos[6]);

                // caching driver position and rotation...
                driverRotation.set(driverRot);

                // stlRot is the same object as driverRot, and multLocal changes it in place.
                // driverRotation must be copied above, before this step.
                Quaternion stlRot = driverRot;
                stlRot.multLocal(MsgViewUtil.composeRotation(stlRotationAngles, stlRotateType));
                node.setLocalRotation(stlRot);
                lastRotation = stlRot.clone();

                Vector3f driverPos = new Vector3f(pos[0], pos[1], pos[2]);

                // caching driver position and rotation...
                driverPosition.set(driverPos);

                // The offset is turned into the driver's frame before it is added; for example,
                // with a driver turned 90° about z, an offset of (1,0,0) adds (0,1,0) to the
                // driver position.
                driverPos.addLocal(driverRotation.toRotationMatrix().mult(stlTranslation));
                node.setLocalTranslation(driverPos); // adjust to driver's
                                                     // position as well.
                lastPosition = stlTranslation;
            }
        }

        // Bounds and render state are refreshed after the transform is set so picking and drawing
        // see the new placement.
        node.updateWorldBound();
        node.updateRenderState();

        this.modelName = ((VmIconModel) getModel()).getModelName();
        this.name = getFullyQualifiedName();
        // Converts the qualified name to dotted form, so "a::b" becomes "a.b".
        this.name = name.replaceAll("::", "\\.");
    }

    /**
     * Re-places the node from cached values only; it does not read the model or the driver, so
     * layoutView must have filled driverPosition and driverRotation first.
     */
    public void positionAndOrientSTL() {
        if (driverView == null) // just use base values..
        {
            lastPosition = stlTranslation;
            Quaternion stlRot = MsgViewUtil.composeRotation(stlRotationAngles, stlRotateType);
            lastRotation.set(stlRot);
            node.setLocalTranslation(lastPosition);
            node.setLocalRotation(lastRotation);
        } else // use values + driver values
        {
            Vector3f pos = new Vector3f(driverPosition);
            // As in layoutView, the offset is turned into the driver's frame before it is added.
            pos.addLocal(driverRotation.toRotationMatrix().mult(stlTranslation));
            node.setLocalTranslation(pos);
            lastPosition = stlTranslation;

            Quaternion stlRot = new Quaternion(driverRotation);
            stlRot.multLocal(MsgViewUtil.composeRotation(stlRotationAngles, stlRotateType));
            node.setLocalRotation(stlRot);
            lastRotation.set(stlRot);
        }
    }

    @Override
    public String[] getPorts(Ray pickRay) {
        // The single port name uses the same ".frame_a" suffix that retrieveAttachedViewsAndPorts
        // searches for.
        return new String[] { node.getName() + ".frame_a" };
    }

    public String getImageName() {
        return imageName;
    }

    @Override
    public String[] getPortNames() {
        return new String[] { node.getName() + ".frame_a" };
    }

    @Override
    public Vector3f getPortTranslation(Ray pickRay) {
        return new Vector3f(0, 0, 0);
    }

    /**
     * isDelta chooses between an absolute and a relative update of InitPos. The node moves on the
     * next layoutView, when retrieveModelParameters reads the new value.
     */
    public void updatePosition(Vector3f translation, boolean isDelta) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        if (!isDelta) {
            MsgViewUtil.updateModel3FloatParameter(getModel(), translation, "InitPos");
        } else {
            MsgViewUtil.relativeUpdateModel3FloatParameter(getModel(), translation, "InitPos");
        }
    }

    public float[] getAngles() {
        // Returns the live array, so callers that change it change this view's angles.
        return stlRotationAngles;
    }

    public MsgViewUtil.RotationType getRotationType() {
        return stlRotateType;
    }

    public void updateRotation(Vector3f angles, boolean isDelta) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        if (!isDelta) {
            MsgViewUtil.updateModel3FloatParameter(getModel(), angles, "InitAng");
        } else {
            MsgViewUtil.relativeUpdateModel3FloatParameter(getModel(), angles, "InitAng");
        }
    }

    @Override
    public boolean isDefinedParametrically() {
        return false;
    }

    /**
     * @return the driverView
     */
    public MsgConstructView getDriverView() {
        return driverView;
    }

    /**
     * @param driverView
     *            the driverView to set
     */
    public void setDriverView(MsgConstructView driverView) {
        this.driverView = driverView;
    }

    /**
     * @return a copy of the driver position
     */
    public Vector3f getDriverPosition() {
        return new Vector3f(driverPosition);
    }

    /**
     * @param position
     *            the position to set
     */
    public void setDriverPosition(Vector3f position) {
        // Copies into the existing vector rather than keeping the caller's reference.
        this.driverPosition.set(position);
    }

    @Override
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        return new MsgStlShape(((VmIconModel) getModel()).getComponentName());
    }

    public Vector3f getStlTranslation() {
        return stlTranslation;
    }

    public float[] getStlRotationAngles() {
        return stlRotationAngles;
    }

    public void setStlTranslation(float x, float y, float z) {
        stlTranslation.set(x, y, z);
    }

    /**
     * Stores the caller's array itself, so later edits to it are seen here.
     */
    public void setStlRotationAngles(float[] newAngles) {
        stlRotationAngles = newAngles;
    }

    @Override
    public boolean isVIZVisualization() {
        return false;
    }

}
