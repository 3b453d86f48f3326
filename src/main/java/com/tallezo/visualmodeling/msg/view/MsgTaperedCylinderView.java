/*
 * Draws a tapered cylinder between the frames attached to frame_a and frame_b. Each layout
 * re-reads the radius and color parameters, finds the two attached views and takes their cached
 * port positions as the cylinder's ends. Geometry is rebuilt only when the data is invalid, when
 * no cylinder exists yet, or when the ends or radii differ from those of the last build. After
 * each rebuild the values used are cached so rebuildRequired can compare against them.
 */
package com.tallezo.visualmodeling.msg.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.graphics.MsgTaperedCylinder;

public class MsgTaperedCylinderView extends MsgVisualizationView {

    private static final long serialVersionUID = -3578336003268190220L;

    private float radius1;

    private float radius2;

    private MsgConstructView viewA;

    private MsgConstructView viewB;

    private String portNameA;

    private String portNameB;

    /**
     * Seven-element position arrays; rebuildRequired compares only the translation entries 0-2.
     */
    private float[] posA = { 0, 0, 0, 0, 0, 0, 0 };

    private float[] posB = { 0, 0, 0, 0, 0, 0, 0 };

    /**
     * True only when both attached views and ports were found and both positions came back
     * non-null in the current layout.
     */
    private boolean validData = false;

    private float[] lastPosA = { 0, 0, 0, 0, 0, 0, 0 };

    private float[] lastPosB = { 0, 0, 0, 0, 0, 0, 0 };

    private float lastRadius1 = 0.0f;

    private float lastRadius2 = 0.0f;

    public MsgTaperedCylinderView(VmIconModel model, MsgConstructDocView docView) throws WmiNoReadAccessException {
        super(model, docView);
    }

    @Override
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        return new MsgTaperedCylinder(((VmIconModel) getModel()).getComponentName(), null);
    }

    @Override
    protected void retrieveModelParameters() throws WmiNoReadAccessException {
        Dag colorDag = null;
        Dag radiusDag = null;
        Dag radius2Dag = null;

        for (VmSubmodel.VmModelParameter param : ((VmIconModel) getModel()).getParameters()) {
            if (param.getName().equalsIgnoreCase("color")) {
                colorDag = param.getValue();
            } else if (param.getName().equalsIgnoreCase("radius")) {
                radiusDag = param.getValue();
            } else if (param.getName().equalsIgnoreCase("radius2")) {
                radius2Dag = param.getValue();
            }
        }

        if (radiusDag != null) {
            radius1 = MsgViewUtil.safeParseFloatEvalf(radiusDag);
        }
        if (radius2Dag != null) {
            radius2 = MsgViewUtil.safeParseFloatEvalf(radius2Dag);
        }
        if (colorDag != null && DagUtil.isInt(colorDag)) {
            ((MsgTaperedCylinder) node).setColorIndex(DagUtil.parseInt(colorDag));
        }
    }

    @Override
    public void layoutView() throws WmiNoReadAccessException {
        // The superclass layout runs first, before this view re-reads its own parameters and ends.
        super.layoutView();

        validData = false;

        retrieveModelParameters();
        retrieveAttachedViewsAndPorts();

        // Needs both views and two non-empty port names. Otherwise posA and posB keep their
        // previous arrays and validData stays false.
        if (viewA != null && viewB != null && portNameA != null && portNameA.length() > 0 && portNameB != null
                && portNameB.length() > 0) {
            posA = (viewA.getCachedPositionAsPosition(portNameA)).getV().toArray(null);
            posB = (viewB.getCachedPositionAsPosition(portNameB)).getV().toArray(null);

            // Set a flag to verify that we retrieved valid data from the
            // selected view & port
            validData = true;

            if (posA == null) {
                validData = false;
            }
            if (posB == null) {
                validData = false;
            }
        }

        // Invalid data also triggers a rebuild, with !validData passed as the first argument.
        if (!validData || rebuildRequired() || !((MsgTaperedCylinder) node).isCylinderPresent()) {
            ((MsgTaperedCylinder) node).updateCylinderGeometry(!validData, posA, posB, radius1, radius2);

            // Cache the data we just used to build the geometry.
            cacheGeometryParameters();
        }// else do nothing, geometry remains as is

        node.updateRenderState();
    }

    private void retrieveAttachedViewsAndPorts() throws WmiNoReadAccessException {
        viewA = null;
        viewB = null;
        portNameA = null;
        portNameB = null;

        // These locals shadow the fields, so the fields must be reached through this.
        PortView viewA = MsgViewUtil.retrieveAttachedViewAndPort(this, ".frame_a");
        if (viewA != null) {
            this.viewA = viewA.getView();
            this.portNameA = viewA.getPort();
        }

        PortView viewB = MsgViewUtil.retrieveAttachedViewAndPort(this, ".frame_b");
        if (viewB != null) {
            this.viewB = viewB.getView();
            this.portNameB = viewB.getPort();
        }
    }

    private void cacheGeometryParameters() {
        // Clones keep the cached ends separate from the arrays held in posA and posB.
        lastPosA = posA != null ? posA.clone() : null;
        lastPosB = posB != null ? posB.clone() : null;

        lastRadius1 = radius1;
        lastRadius2 = radius2;
    }

    /**
     * Null checks run in order A then B. A null current end means no rebuild, while a null cached
     * end means a rebuild. For example, a cached posA of (0,0,1) against a current (0,0,0) returns
     * true at the first loop pass.
     */
    private boolean rebuildRequired() {

        if (posA == null) {
            return false; // Havent initialized the value yet
        }

        if (lastPosA == null) {
            return true; // This means we havent used the new provided value
                        // yet
        }

        if (posB == null) {
            return false; // Havent initialized the value yet
        }

        if (lastPosB == null) {
            return true; // This means we havent used the new provided value
                        // yet
        }

        for (int i = 0; i < 3; i++) {
            if (lastPosA[i] != posA[i]) {
                return true;
            }
            if (lastPosB[i] != posB[i]) {
                return true;
            }
        }

        if (lastRadius1 != radius1) {
            return true;
        }

        if (lastRadius2 != radius2) {
            return true;
        }

        return false;
    }

}
