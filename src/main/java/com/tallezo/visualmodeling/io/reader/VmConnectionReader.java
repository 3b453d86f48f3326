package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;

/**
 * Class for reading the connection from a dag.  Although the
 * connection data is in the input dag, that will be passed to the
 * connection model to read - this will only create the connection
 * model as suitably before it.
 *
 */
public class VmConnectionReader extends VmDagReader {

    /**
     * Constructor.
     */
    public VmConnectionReader() {
        super();
    }


    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.io.reader.VmDagReader#load(java.lang.String, com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiModel)
     */
    protected WmiModel load(String propertyName, Dag element, WmiModel modelToDecorate) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        
        // Only a composite parent can hold the new connection. The connection is returned so that
        // later readers fill in its data; any other target passes through unchanged.
        if (modelToDecorate instanceof WmiCompositeModel) {
            VmConnectionModel conn = new VmConnectionModel(modelToDecorate.getDocument(), null);
            WmiCompositeModel parent = (WmiCompositeModel) modelToDecorate; 
            
            parent.appendChild(conn);
            modelToDecorate = conn;
        }
        
        return modelToDecorate;
    }
    
}
