/*
 * Moves the reading target from a submodel to that submodel's icon canvas; the dag element and
 * property name are never inspected.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

/**
 * Class for reading the icon canvas model of a submodel.
 *
 */
public class VmCanvasReader extends VmDagReader {
    
    
    /**
     * Constructor.
     */
    public VmCanvasReader() {
        super();
    }


    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.io.reader.VmDagReader#load(java.lang.String, com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiModel)
     */
    protected WmiModel load(String propertyName, Dag element, WmiModel modelToDecorate) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (modelToDecorate instanceof VmSubmodel) {
            VmSubmodel submodel = (VmSubmodel) modelToDecorate;
            
            // The submodel's icon canvas replaces the submodel as the model handed back to the
            // caller to decorate. Any other model type is returned unchanged.
            modelToDecorate = submodel.getIconCanvas();
        }
        
        return modelToDecorate;
    }
}
