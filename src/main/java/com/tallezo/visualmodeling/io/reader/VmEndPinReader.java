/*
 * Records the pin name at which a connection ends, taken from a type 7 value. For any other parent
 * the value is ignored.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;

import java.io.IOException;

/**
 * This class process the EndPin attribute parsing and contains the logic
 * necessary to construct a representative model entity
 * 
 *
 */
public class VmEndPinReader extends VmDagReader{

    @Override
    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (parent instanceof VmConnectionModel) {
            // For a connection, any other value type aborts the load with an IOException, which
            // loadModel does not catch.
            if (data.getType() != 7) {
                throw new IOException("Expecting a string for the end pin");
            }
            VmConnectionModel conn = ((VmConnectionModel) parent);
            conn.setEndPinName(data.getData());
            
        }
        
        return parent;
    }
}
