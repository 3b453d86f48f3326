package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

/**
 * This reader is responsible for loading the model stored
 * in the diagram canvas. This information can then be added
 * as a child of the actual diagram
 */
public class VmDiagramReader extends VmDagReader{

    @Override
    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        // Nested content is redirected to the submodel's diagram canvas by returning that canvas
        // as the new parent.
        if (parent instanceof VmSubmodel) {
            return ((VmSubmodel)parent).getDiagramCanvas();
        } else {
            // For non-submodel parents the tag has no effect, and content stays with the original
            // parent.
            return parent;
        }
    }
}
