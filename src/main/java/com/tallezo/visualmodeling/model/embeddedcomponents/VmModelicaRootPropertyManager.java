/*
 * Exposes the Modelica library root directory as a read-only string DAG with every backslash
 * turned into a forward slash; set and reset requests return false and change nothing.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

public class VmModelicaRootPropertyManager implements WmiPropertyManager {

    public boolean setProperty(Object value) {
        return false;
    }

    public boolean resetProperty() {
        return false;
    }

    public Object getProperty() {
        String rootDir = VmModelicaLibrary.MODELICA_ROOT_DIR;
        
        // Each pass splices one slash over the first remaining backslash and searches again from
        // the start, so C:\lib\mo becomes C:/lib\mo and then C:/lib/mo before indexOf returns -1.
        int slashIndex = rootDir.indexOf("\\");
        while (slashIndex >= 0) {
            // replace backslashes with forward slashes
            rootDir = rootDir.substring(0, slashIndex) + "/" + rootDir.substring(slashIndex+1);
            slashIndex = rootDir.indexOf("\\");
        }
        
        return DagUtil.createStringDag(rootDir);
    }

}
