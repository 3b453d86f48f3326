/*
 * Stores the raw text of a type 8 value as a submodel's encapsulated attribute and always returns
 * the parent, so later tags keep targeting the same submodel.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

/**
 * This class reads the value of the encapsulated attribute of VmSubmodel objects
 */

public class VmEncapsulatedReader extends VmDagReader  {

    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        // A type 7 value is not accepted here, and other parents are skipped.
        if (parent instanceof VmSubmodel && data.getType() == 8) {
            parent.addAttribute("encapsulated", data.getData());
        }
        return parent;
    }
}
