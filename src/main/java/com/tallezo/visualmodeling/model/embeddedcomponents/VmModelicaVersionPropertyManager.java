/*
 * Exposes the Modelica version directory name as a read-only string DAG, with any text before its
 * first digit removed; set and reset requests return false.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

public class VmModelicaVersionPropertyManager implements WmiPropertyManager {

    public boolean setProperty(Object value) {
        return false;
    }

    public boolean resetProperty() {
        return false;
    }

    public Object getProperty() {
        String version = VmModelicaLibrary.getModelicaVersionDirectory();
        
        // Cuts at the first digit, so a name such as v3.2 yields 3.2; if no character is a digit
        // the loop never breaks and the name is returned whole.
        for (int i=0; i<version.length(); i++) {
            char c = version.charAt(i);
            if (Character.isDigit(c)) {
                version = version.substring(i);
                break;
            }
        }
        
        return DagUtil.createStringDag(version);
    }

}
