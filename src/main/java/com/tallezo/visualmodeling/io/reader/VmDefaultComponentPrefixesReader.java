package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

/**
 * This class parses and creates an element to hold the value 
 * of the defaultComponentPrefixes attribute for a VmSubmodel object
 */
public class VmDefaultComponentPrefixesReader extends VmDagReader {

    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        // This has the same acceptance rule as the other simple attribute readers: type 8 only on
        // a VmSubmodel, and type 7 on any parent.
        if ((parent instanceof VmSubmodel && data.getType() == 8) || data.getType() == 7) {
            parent.addAttribute("defaultComponentPrefixes", data.getData());
        }
        // No child model is created, so nested content loads under the parent.
        return parent;
    }
}
