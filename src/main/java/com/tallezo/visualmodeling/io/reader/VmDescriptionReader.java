package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

/**
 * This class is responsible for creating the attribute for a 
 * VmSubmodel which holds the model's description
 */
public class VmDescriptionReader extends VmDagReader {
    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        // A type 8 value counts only for a VmSubmodel, while a type 7 value is stored on any
        // parent model.
        if ((parent instanceof VmSubmodel && data.getType() == 8) || data.getType() == 7) {
            parent.addAttribute("description", data.getData());
        }
        // Returning the parent means this attribute never introduces a new level in the model
        // hierarchy.
        return parent;
    }
}
