package com.tallezo.visualmodeling.msg.view;

import static org.junit.Assert.assertEquals;

import com.jme.scene.Spatial;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * A CAD shape placed in the 3D construct view without an image shows the STL attachment named
 * later by its image parameter, offset by its InitPos.
 */
public class StlShapeViewTest {

    @Test
    public void imageNamedAfterPlacementIsLoadedAtItsInitialPosition() throws Throwable {
        RunningProgram.start();
        final WmiMathDocumentView doc = WmiMathDocumentView.getActiveDocumentView();
        final List<String> seen = new ArrayList<String>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmDocumentModel model = (VmDocumentModel) doc.getModel();
                WmiModelLock.writeLock(model, true);
                try {
                    VmIconModel icon = new VmIconModel(model);
                    VmIconModel.VmIconAttributeSet atts = new VmIconModel.VmIconAttributeSet();
                    List<VmSubmodel.VmModelParameter> params = new ArrayList<VmSubmodel.VmModelParameter>();
                    params.add(new VmSubmodel.VmModelParameter("InitPos", null, DagUtil.createListDag(new Dag[] {
                        DagUtil.createIntDag(1), DagUtil.createIntDag(0), DagUtil.createIntDag(0)}), null));
                    MsgConstructDocView construct = placeCad(model, "part", icon, atts, "CAD1", params);

                    params = new ArrayList<VmSubmodel.VmModelParameter>(params);
                    params.add(new VmSubmodel.VmModelParameter("image", null, DagUtil.createStringDag("part.stl"), null));
                    atts.setParameters(params);
                    icon.setAttributes(atts);
                    construct.layoutView();

                    MsgConstructView shape = (MsgConstructView) construct.getRootPAView().getChild(0);
                    shape.getNode().updateGeometricState(0, true);
                    for (int i = 0; i < shape.getNode().getQuantity(); i++) {
                        Spatial child = shape.getNode().getChild(i);
                        seen.add(child.getName() + " " + child.getWorldTranslation());
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.writeUnlock(model);
                }
            }
        });
        assertEquals("[CAD1-image com.jme.math.Vector3f [X=1.0, Y=0.0, Z=0.0]]", seen.toString());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    /** A CAD shape with an image and no scale parameter shows the STL mesh at its own size. */
    @Test
    public void imageWithoutScaleIsShownAtItsOwnSize() throws Throwable {
        RunningProgram.start();
        final WmiMathDocumentView doc = WmiMathDocumentView.getActiveDocumentView();
        final List<String> seen = new ArrayList<String>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmDocumentModel model = (VmDocumentModel) doc.getModel();
                WmiModelLock.writeLock(model, true);
                try {
                    VmIconModel icon = new VmIconModel(model);
                    VmIconModel.VmIconAttributeSet atts = new VmIconModel.VmIconAttributeSet();
                    List<VmSubmodel.VmModelParameter> params = new ArrayList<VmSubmodel.VmModelParameter>();
                    params.add(new VmSubmodel.VmModelParameter("image", null, DagUtil.createStringDag("wheel.stl"), null));
                    MsgConstructDocView construct = placeCad(model, "wheel", icon, atts, "CAD2", params);

                    for (int i = 0; i < construct.getRootPAView().getChildCount(); i++) {
                        MsgConstructView shape = (MsgConstructView) construct.getRootPAView().getChild(i);
                        for (int j = 0; shape.getModel() == icon && j < shape.getNode().getQuantity(); j++) {
                            Spatial child = shape.getNode().getChild(j);
                            seen.add(child.getName() + " " + child.getLocalScale());
                        }
                    }
                    // the other case of this class takes the first component of the document
                    ((VmSubmodel) model.getChild(0)).getDiagramCanvas().removeChild(icon);
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.writeUnlock(model);
                }
            }
        });
        assertEquals("[CAD2-image com.jme.math.Vector3f [X=1.0, Y=1.0, Z=1.0]]", seen.toString());
    }

    // Attaches a one-triangle STL file under the name, places the CAD component with the parameters
    // on the diagram and lays out a construct view of the model.
    private static MsgConstructDocView placeCad(VmDocumentModel model, String attachment, VmIconModel icon,
            VmIconModel.VmIconAttributeSet atts, String name, List<VmSubmodel.VmModelParameter> params) throws Exception {
        String stl = "solid t\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid t\n";
        model.attachDocument(attachment, "stl", stl.getBytes("UTF-8"));
        atts.setModelName("DFP.Mech.Visualization.CAD");
        atts.setComponentName(name);
        atts.setParameters(params);
        icon.setAttributes(atts);
        ((VmSubmodel) model.getChild(0)).getDiagramCanvas().appendChild(icon);
        MsgConstructDocView construct = new MsgConstructDocView(model, null);
        construct.updateViewTree(new HashSet<MsgConstructView>(), new HashSet<MsgConnection>());
        construct.layoutView();
        return construct;
    }
}
