/*
 * Starts a polygon. Under a composite parent it creates an empty VmPolygonModel, appends it as a
 * child and returns it, so the polygon rather than the container is handed back to the caller.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmPolygonModel;

public class VmPolygonReader extends VmDagReader {

    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        
        WmiModel model = null;

        // A non-composite parent is returned unchanged and no polygon is created.
        if (parent instanceof WmiCompositeModel) {
            
            // create model and parse w/r/t it
            model = new VmPolygonModel(parent.getDocument(), null);
            ((WmiCompositeModel)parent).appendChild(model);
            parent = model;
        }
    
        return parent;
    }

}
