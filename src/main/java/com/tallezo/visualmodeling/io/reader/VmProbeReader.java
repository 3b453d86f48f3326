/*
 * Builds probe models from a Dag. A type-30 list is walked recursively, and each type-18 entry
 * becomes one VmProbeModel whose attributes are loaded from its second child. The probe is
 * appended to a diagram that is not inside a submodel; otherwise it is registered with the
 * document under a context key. Canvas parents get no probes.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

/**
 * Reads probe build commands
 *
 */
public class VmProbeReader extends VmDagReader {
    /**
     * Key passed to the document's addProbe when a probe has no context.
     */
    public static final String UNRESOLVED_PROBES_CONTEXT = "_UNRESOLVED_";

    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent)
            throws WmiNoReadAccessException, WmiNoWriteAccessException,
            IOException {
        if (dag.getType() == 30) {
            // we have a list of lists, build each one
            int len = dag.getLength();
            // The recursive calls' results are ignored, so a list returns the original parent.
            for (int i = 0; i < len; i++) 
                load(source, dag.getChild(i), parent);
        }  else if (dag.getType() == 18) {
            VmDiagramModel diagram = null;
            VmSubmodel submodel = null;
            // A root-level parent, neither diagram nor canvas, leaves diagram null, so its probe
            // also goes to addProbe; the document must be a VmDocumentModel for the cast below.
            if (parent instanceof VmDiagramModel) {
                diagram = (VmDiagramModel)parent;
                WmiCompositeModel pModel = diagram.getParent();
                if (pModel instanceof VmSubmodel) {
                    submodel = (VmSubmodel)pModel;
                }
            } else if (parent instanceof VmCanvasModel) {
                // don't build unresolved probes
                return parent;
            } 
            // else root level still


            VmDocumentModel doc = (VmDocumentModel)parent.getDocument();
            // create probes   
            VmProbeModel probe = new VmProbeModel(doc, null);

            // load attributes
            Dag attList = dag.getChild(1);
            // Attributes are read only from a non-empty type-29 second child, and each entry goes
            // to loadModel with the new probe as target.
            if (attList.getType() == 29 && attList.getLength() > 0) {
                int len = attList.getLength();
                for (int i = 0; i < len; i++) {
                    loadModel(attList.getChild(i), probe);
                }
            }
            
            // fix up the name
            if (((VmProbeModel.ProbeAttributeSet)probe.getAttributesForRead()).getProbeName() == null) {
                // A probe still unnamed after its attributes load takes the document's next
                // default name.
                probe.setProbeName(doc.getNextDefaultProbeName());
            }

            // leaving just the relative context
            String context = probe.getContext();
            if (context != null) {
                int sepIndex = context.indexOf("::");
                // Replaces every "::" with ".", so "A::B::C" becomes "A.B.C"; only the local key
                // changes, and the probe keeps its stored context.
                while (sepIndex >= 0) {
                    context = context.substring(0, sepIndex) + "." + context.substring(sepIndex + 2);
                    sepIndex = context.indexOf("::");
                }
            } else {
                context = UNRESOLVED_PROBES_CONTEXT;
                // Without a context the key stays UNRESOLVED_PROBES_CONTEXT, even though the
                // probe's own context is set to the enclosing submodel's name.
                if (submodel != null) {
                    probe.setContext(submodel.getModelName());
                }
            }

            // add it to the diagram if we are not inside a submodel
            if (diagram != null && submodel == null) {
                diagram.appendChild(probe);
            } else { 
                // otherwise, we are inside a submodel and will
                // be taken care of as part of the subswitchboard
                doc.addProbe(context, probe);
            }

            parent = probe;
        }   
        return parent;
    }

}
