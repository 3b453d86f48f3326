/*
 * Shows a cylinder between the ports attached to this visualization's frame_a and frame_b, taking
 * its radius and color index from the model parameters. Each layout resolves the two attached
 * views and ports and uses the translations of their cached positions as end points. The cylinder
 * geometry is rebuilt only when the data is incomplete, no cylinder exists yet, or an end point or
 * the radius differs from the values cached after the last rebuild.
 */
package com.tallezo.visualmodeling.msg.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgCylinder;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

public class MsgCylinderView extends MsgVisualizationView {
    private static final long serialVersionUID = -3578336003268190220L;
    
    /**
     * Resolved again on every layout; each stays null while its frame has no attachment.
     */
    private MsgConstructView viewA; 
    private MsgConstructView viewB;    
    private String portNameA;
    private String portNameB;
  
    /**
     * End points hold seven zeros until the first complete layout and then the translation of each
     * port. They keep their last values when an end is unattached.
     */
    private float[] posA = {0,0,0,0,0,0,0};
    private float[] posB = {0,0,0,0,0,0,0};
    private boolean validData = false;
    
    private float radius;
    
    /**
     * Snapshot taken after each rebuild and compared by rebuildRequired.
     */
    private float[] lastPosA = {0,0,0,0,0,0,0};
    private float[] lastPosB = {0,0,0,0,0,0,0};
    private float lastRadius = 0;
    
    public MsgCylinderView(VmIconModel model, MsgConstructDocView docView) throws WmiNoReadAccessException {
        super(model, docView);
    }

    protected void retrieveModelParameters() throws WmiNoReadAccessException {
      Dag colorDag = null;
      Dag radiusDag = null;
      // Names match case-insensitively, and a repeated name lets the later parameter win. A
      // missing radius keeps the previous value, and a non-integer color is ignored.
      for (VmSubmodel.VmModelParameter param : ((VmIconModel) getModel()).getParameters()) {
          if (param.getName().equalsIgnoreCase("color")) {
              colorDag = param.getValue();
          } else if (param.getName().equalsIgnoreCase("radius")) {
              radiusDag = param.getValue();
          } 
      }
      if (radiusDag != null) {
          radius = MsgViewUtil.safeParseFloatEvalf(radiusDag);
      }
      if (colorDag != null && DagUtil.isInt(colorDag)) {
          ((MsgCylinder)node).setColorIndex(DagUtil.parseInt(colorDag));
      }
   }

    public void layoutView() throws WmiNoReadAccessException{
        super.layoutView();
        validData = false;
        retrieveModelParameters();
        this.retrieveAttachedViewsAndPorts();
        // Both ends must be attached with non-empty port names; otherwise validData stays false,
        // and the previous end points are passed on together with the invalid flag.
        if(viewA != null && viewB != null && portNameA != null && portNameA.length() >0 && portNameB != null && portNameB.length() >0 ){
            posA = viewA.getCachedPositionAsPosition(portNameA).getV().toArray(null);
            posB = viewB.getCachedPositionAsPosition(portNameB).getV().toArray(null);
            validData = true;
            if(posA == null || posB == null){
                validData = false;
            }
        }

        if(!validData || !((MsgCylinder)node).isCylinderPresent() || rebuildRequired()) {
            ((MsgCylinder)node).updateCylinderGeometry(!validData, posA, posB, radius);
            // Caching only after a rebuild keeps the comparison against the geometry actually
            // built.
            cacheGeometryParameters();
        }
        node.updateRenderState();
    }
    
    private void retrieveAttachedViewsAndPorts() throws WmiNoReadAccessException {
        // Cleared first so that an end detached since the last layout does not keep its old view
        // and port.
        viewA = null; 
        viewB = null;    
        portNameA = null;
        portNameB = null;
        
        PortView endPoint = null;
        endPoint = MsgViewUtil.retrieveAttachedViewAndPort(this, ".frame_a");
        if (endPoint != null) {
           viewA = endPoint.getView();
           portNameA = endPoint.getPort();
        }
        endPoint = MsgViewUtil.retrieveAttachedViewAndPort(this, ".frame_b");
        if (endPoint != null) {
           viewB = endPoint.getView();
           portNameB = endPoint.getPort();
        }
    }
        
    private void cacheGeometryParameters() {
        // Copies rather than aliases, so the snapshot stays fixed even if the current arrays are
        // changed in place.
        lastPosA = posA.clone();
        lastPosB = posB.clone();
        lastRadius = radius;
    }

    private boolean rebuildRequired() { // true if the positions or the radius changed since the last rebuild
        if (posA == null) {
            return false;
        } else if (lastPosA == null) {
            return true;
        } else if (posB == null) {
            return false;
        } else if (lastPosB == null) {
            return true;
        } else {
            // Compares the three translation components of each end and the radius by exact float
            // equality; an end moving from x 0.5 to 0.6 forces a rebuild, while identical values
            // skip it.
            for(int i=0; i<3; i++) {
                if(lastPosA[i]!=posA[i])
                    return true;
                if(lastPosB[i]!=posB[i])
                    return true;
            }
            if(lastRadius!=radius)
                return true;
            return false;
        }
    }
    
    /**
     * Runs during MsgConstructView's field initialization, before this class's own fields are set,
     * so it uses only the model's component name; color and geometry are applied later in
     * layoutView.
     */
    @Override
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException {
        return new MsgCylinder(((VmIconModel)getModel()).getComponentName(), null);
    }

}
