/*
 * Reads a submodel's enumeration. A non-empty type 30 sequence yields a list of key/value entries.
 * Any other value, including an empty sequence, instead sets the submodel's type attribute to
 * "enumeration".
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
 * This class is responsible for parsing and creating the attribute 
 * for VmSubmodel entities whose enumeration attribute is stored in 
 * the DAG
 * 
 */
public class VmEnumerationReader extends VmDagReader {

    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (parent instanceof VmSubmodel) {
            List keys = null;
            
            int length = data.getLength();
            // Both tests must pass to take the list path. Either failing falls through to the else
            // branch.
            if (length > 0 && data.getType() == 30) {
                keys = new ArrayList();
                for (int i=0; i<length; i++) {
                    Dag child = data.getChild(i);
                    // Only type 20 children count: the data of child 0 is the key and the data of
                    // child 1 is the value. For example, two such children plus one of another
                    // type give two entries.
                    if (child.getType() == 20) {
                        String key = child.getChild(0).getData();
                        String value = child.getChild(1).getData();
                        keys.add(new VmSubmodel.VmValueEnumeration(key, value));
                    }
                }
                // If no child qualified, neither attribute is set.
                if (keys.size() > 0) {
                    parent.addAttribute("enumeration", keys);
                }
            } else {
                parent.addAttribute("type", "enumeration");
            }
        }
        return parent;
    }
}
