package com.tallezo.visualmodeling.msg.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgBox;
import com.tallezo.visualmodeling.msg.graphics.MsgColoredNode;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

/**
 * The <code>MsgBoxView</code> defines the view/controller for
 * visualizing a 3D box element.
 */
public class MsgBoxView extends MsgVisualizationView {
    
    private static final long serialVersionUID = -3578336003268190220L;
    
    // View and port references for orienting and positioning
    private MsgConstructView viewA;
    private MsgConstructView viewB;
    private MsgConstructView viewC;
    private String portNameA;
    private String portNameB;
    private String portNameC;
    /**
     * Position arrays default to seven zeros so geometry can be built before any attached port has
     * been resolved.
     */
    private float[] posA = { 0, 0, 0, 0, 0, 0, 0 };
    private float[] posB = { 0, 0, 0, 0, 0, 0, 0 };
    private float[] posC = { 0, 0, 0, 0, 0, 0, 0 };
    /**
     * True only when all three frames are attached with non-empty port names and every cached
     * position converted to an array.
     */
    private boolean validData = false;
    
    // Cached geometry parameters
    private float[] lastPosA = { 0, 0, 0, 0, 0, 0, 0 };
    private float[] lastPosB = { 0, 0, 0, 0, 0, 0, 0 };
    private float[] lastPosC = { 0, 0, 0, 0, 0, 0, 0 };
    private float height  = 0f;
    private float width   = 0f;
    private float lastHeight  = 0f;
    private float lastWidth   = 0f;

    /**
     * Constructs a <code>MsgBox</code> icon view in the specified
     * editor.
     * 
     * @param model  <code>VmIconModel</code>
     *   reference to the icon model for this view
     * @param parent <code>MsgConstructDocView</code>
     *   reference to the parent editor
     * 
     * @throws WmiNoReadAccessException  if the icon model cannot be
     *   read from the MathDoc
     */
    public MsgBoxView(VmIconModel model, MsgConstructDocView parent) throws WmiNoReadAccessException {
        super(model, parent);
    }

    /**
     * Extracts the icon model parameters (color, height and width)
     * needed during layout and 3D synchronization.
     *
     * @throws WmiNoReadAccessException if there is no read
     *    access to the Model
     */
    protected void retrieveModelParameters() throws WmiNoReadAccessException {
        Dag colorDag = null, heightDag = null, widthDag = null;
        for (VmSubmodel.VmModelParameter p : ((VmIconModel) getModel()).getParameters()) {
            if ( p.getName().equalsIgnoreCase("color") ) {
                colorDag = p.getValue();
            } else if ( p.getName().equalsIgnoreCase("height" ) ) {
                heightDag = p.getValue();
            } else if ( p.getName().equalsIgnoreCase("width" ) ) {
                widthDag = p.getValue();
            }
        }
        if (heightDag != null) {
            // Only overwritten when the parameter is present, so a missing height or width keeps
            // the previous value.
            height = MsgViewUtil.safeParseFloatEvalf(heightDag);
        }
        if (widthDag != null) {
            width = MsgViewUtil.safeParseFloatEvalf(widthDag);
        }
        // The colour index is applied only when the colour value is an integer; other colour
        // values leave the node colour unchanged.
        if ((colorDag != null) && (DagUtil.isInt(colorDag))) {
            ((MsgColoredNode)node).setColorIndex(DagUtil.parseInt(colorDag));
        }
    }

    /**
     * Completely updates the internal parameters and 3D scene object
     * associated with this icon view.
     * 
     * @throws WmiNoReadAccessException  if the icon's parent model or local
     *   parameters are inaccessible right now
     */
    public void layoutView() throws WmiNoReadAccessException {
        super.layoutView();
        
        // Reset first so a layout that cannot resolve every frame marks the data invalid instead
        // of reusing the last result.
        validData = false;
        
        // Retrieve the model parameters
        retrieveModelParameters();
        retrieveAttachedViewsAndPorts();
        if ((viewA != null) && (viewB != null) && (viewC != null) && 
            (portNameA != null) && (portNameA.length() > 0) && 
            (portNameB != null) && (portNameB.length() > 0) && 
            (portNameC != null) && (portNameC.length() > 0)) {
            posA = viewA.getCachedPositionAsPosition(portNameA).getV().toArray(null);
            posB = viewB.getCachedPositionAsPosition(portNameB).getV().toArray(null);
            posC = viewC.getCachedPositionAsPosition(portNameC).getV().toArray(null);
            validData = true;
            if ((posA == null) || (posB == null) || (posC == null)) {
                validData = false;
            }
        }
        
        // Update the 3D geometry
        updateBoxGeometry();
        node.updateRenderState();
    }
    
    private void retrieveAttachedViewsAndPorts() throws WmiNoReadAccessException {
        // Cleared before lookup so a frame that is no longer attached does not keep a stale view
        // or port from the previous layout.
        viewA = null;
        viewB = null;
        viewC = null;
        portNameA = null;
        portNameB = null;
        portNameC = null;
        PortView pvA = MsgViewUtil.retrieveAttachedViewAndPort(this, ".frame_a");
        if (pvA != null) {
            viewA = pvA.getView();
            portNameA = pvA.getPort();
        }
        PortView pvB = MsgViewUtil.retrieveAttachedViewAndPort(this, ".frame_b");
        if (pvB != null) {
            viewB = pvB.getView();
            portNameB = pvB.getPort();
        }
        PortView pvC = MsgViewUtil.retrieveAttachedViewAndPort(this, ".frame_c");
        if (pvC != null) {
            viewC = pvC.getView();
            portNameC = pvC.getPort();
        }
    }
    
    private void updateBoxGeometry() {
        // A rebuild also happens whenever the data is invalid or the box is absent, regardless of
        // cached parameters.
        if (!validData || rebuildRequired() || !((MsgBox)node).isBoxPresent()) {
            ((MsgBox)node).updateBoxGeometry((!validData), posA, posB, posC, width, height);
            cacheGeometryParameters();
        }
    }

    /**
     * Cache the geometry variables whose values are used to build the current geometry
     */
    private void cacheGeometryParameters() {
        // Cloned so later reassignment or mutation of posA and posB cannot alter the cached values
        // used for comparison.
        lastPosA = posA.clone();
        lastPosB = posB.clone();
        lastPosC = (posC == null) ? null : posC.clone();
        lastHeight = height;
        lastWidth = width;
    }

    /**
     * Determines if the box requires rebuilding given the current geometry parameters
     *
     * @return <code>true</code> if the box geometry needs to be rebuilt due to a change in
     * its parameters since the last build, <code>false</code> otherwise
     */
    private boolean rebuildRequired() {
        // If the current posA is null then not rebuild required
        if (posA == null) return false;

        // If the new posA is valid but the last posA was invalid then we do require a rebuild
        // of the box
        if (lastPosA == null) return true;

        // If the current posB is null then not rebuild required
        // Note: at this point we know the current posA is not null
        if (posB == null) return false;

        // If the new posB is valid but the last posB was invalid then we do require a rebuild
        // of the box (note: at this point we know the current lastPosA is not null since
        // we've passed the previous test)
        if (lastPosB == null) return true;

        // Given that we have both position A and position B, now check them
        for (int index = 0; index < 3; index++) {
            if (lastPosA[index] != posA[index]) return true;
            if (lastPosB[index] != posB[index]) return true;
            if ((posC != null) && ((lastPosC == null) || (lastPosC[index] != posC[index]))) return true;
        }

        // Now check the other parameters
        if (lastHeight != height) return true;
        if (lastWidth != width) return true;

        // No need to rebuild the box
        return false;
    }

    /**
     * Creates the MsgBox scene node for this view
     *
     * @return the MsgBox node named after the component
     */
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        return new MsgBox(((VmIconModel) getModel()).getComponentName(), null);
    }
}
