/*
 * Records a submodel's "showPortLabels" attribute as the Dag's raw data string. It accepts Dag
 * type 8 or 7, and any other type or any non-submodel parent is ignored.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

public class VmShowPortLabelsReader extends VmDagReader {

    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (parent instanceof VmSubmodel && (dag.getType() == 8 || dag.getType() == 7)) {
            
            parent.addAttribute("showPortLabels", dag.getData());
        }

        return parent;
    }

}
