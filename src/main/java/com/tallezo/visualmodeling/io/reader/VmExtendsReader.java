/*
 * Stores the names that a submodel extends, as a list of strings in child order. For any other
 * parent, or a value that is not a non-empty type 30 sequence, no attribute is added.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class parses the extends attribute and stores the 
 * list of extended names in the VmSubmodel
 */

public class VmExtendsReader extends VmDagReader {

    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (parent instanceof VmSubmodel) {
            List extendsList = null;
            int length = data.getLength();
            // For an empty sequence or any other type, extendsList stays null, so the extends
            // attribute is not set at all.
            if (length > 0 && data.getType() == 30) {
                extendsList = new ArrayList();
                for (int i=0; i<length; i++) {
                    Dag child = data.getChild(i);
                    String element = child.getData();
                    // Children with null data are dropped, and duplicates are kept. If no child
                    // has data, an empty list is still stored.
                    if (element != null) {
                        extendsList.add(element);
                    }
                }
            }
            if (extendsList != null) {
                parent.addAttribute("extends", extendsList);
            }
        }
        return parent;
    }
}
