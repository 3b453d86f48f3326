package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

/**
 * This class parses and creates an element to hold the value 
 * of the defaultComponentName attribute for a VmSubmodel object
 */
public class VmDefaultComponentNameReader extends VmDagReader {

    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        // The value is accepted when the parent is a VmSubmodel and the type is 8, or for type 7
        // regardless of the parent's kind. Any other value is ignored.
        if ((parent instanceof VmSubmodel && data.getType() == 8) || data.getType() == 7) {
            parent.addAttribute("defaultComponentName", data.getData());
        }
        // The parent is returned so later siblings attach to the same model.
        return parent;
    }
}
