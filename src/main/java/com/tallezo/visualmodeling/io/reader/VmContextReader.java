/*
 * Copies the data string of a dag element onto a probe model as its context name. Any other kind
 * of model is returned untouched.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.io.IOException;

/**
 * Class for reading the context name for a probe model.
 *
 */
public class VmContextReader extends VmDagReader {
    
    /**
     * Constructor.
     */
    public VmContextReader() {
        super();
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.io.reader.VmDagReader#load(java.lang.String, com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiModel)
     */
    protected WmiModel load(String propertyName, Dag element, WmiModel modelToDecorate) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (modelToDecorate instanceof VmProbeModel) {
            // The element's type is not checked here, so whatever getData returns, including null,
            // is passed straight to setContext.
            String nodeContextVal = element.getData();
            ((VmProbeModel) modelToDecorate).setContext(nodeContextVal);
        }
        
        // The same model is returned, so the reading target does not change.
        return modelToDecorate;
    }
}
