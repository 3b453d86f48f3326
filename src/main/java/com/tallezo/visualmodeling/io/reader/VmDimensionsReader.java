package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.io.IOException;

/**
 * This reader is responsible for parsing the DAG representing an VmIconModel's 
 * dims attribute and storing the resulting object within the model
 *
 */
public class VmDimensionsReader extends VmDagReader{

    /**
     * Stores the raw dims Dag on an icon model. Other parents ignore the value.
     */
    @Override
    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (parent instanceof VmIconModel) {
            // The attribute set is written back with setAttributes so the model sees the change.
            VmIconModel.VmIconAttributeSet attrSet = (VmIconModel.VmIconAttributeSet) ((VmIconModel)parent).getAttributes();
            attrSet.setDimensions(data);
            ((VmIconModel)parent).setAttributes(attrSet);
            
        }
        return parent;
    }
}
