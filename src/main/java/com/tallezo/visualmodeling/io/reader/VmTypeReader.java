package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

/**
 * Reads the "type" entry: the kind of a submodel (model, block, connector, ...) or the type of a
 * probe (connection cut or port tap).
 */
public class VmTypeReader extends VmDagReader {

    public VmTypeReader() {
        super();
    }

    protected WmiModel load(String name, Dag dag, WmiModel parent) throws WmiNoReadAccessException,
                                                                          WmiNoWriteAccessException, IOException {
        // A missing entry, or one whose data is null, leaves the parent unchanged and adds no
        // error.
        String type = (dag != null) ? dag.getData() : null;
        if (type == null) {
            return parent;
        }
        if (parent instanceof VmSubmodel) {
            // Submodel kinds are stored as the string read, without checking it against a known
            // set.
            parent.addAttribute(VmSubmodel.TYPE_KEY, type);
        } else if (parent instanceof VmProbeModel) {
            try {
                // valueOf accepts only the exact constant name, so any other spelling is reported
                // as an error and no probe type is set.
                parent.addAttribute(VmProbeModel.PROBE_TYPE_KEY, VmProbeModel.ProbeType.valueOf(type));
            } catch (IllegalArgumentException e) {
                addError(parent, "Unknown probe type: %1", new String[] { type });
            }
        }
        return parent;
    }
}
