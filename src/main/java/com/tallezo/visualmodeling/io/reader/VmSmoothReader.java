/*
 * Sets a line's smoothness from the raw data string of a type-8 Dag.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmLineModel;

import java.io.IOException;

public class VmSmoothReader extends VmDagReader {
    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent)
            throws WmiNoReadAccessException, WmiNoWriteAccessException,
            IOException {
        // The parent must be non-null here because its attributes are fetched without a type
        // check; a set that is not a line attribute set is still written back unchanged.
        if (dag.getType() == 8) {
            String smooth = dag.getData();
            WmiAttributeSet base = parent.getAttributes();
            if (base instanceof VmLineModel.VmLineAttributeSet) {
                ((VmLineModel.VmLineAttributeSet)base).setSmoothness(smooth);
            }
            parent.setAttributes(base);
        }
        return parent;
    }

}
