package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.io.IOException;

/**
 * Reads the "variable" entry of a probe: the name of the probed variable, written for probes
 * that carry no probe info.
 */
public class VmVariableReader extends VmDagReader {

    public VmVariableReader() {
        super();
    }

    protected WmiModel load(String name, Dag dag, WmiModel parent) throws WmiNoReadAccessException,
                                                                          WmiNoWriteAccessException, IOException {
        // Only probes take a variable. For any other parent, a missing entry or null data, the
        // entry is ignored and the parent is returned as it was.
        if (parent instanceof VmProbeModel && dag != null) {
            String variable = dag.getData();
            if (variable != null) {
                ((VmProbeModel) parent).setProbeVariable(variable);
            }
        }
        return parent;
    }
}
