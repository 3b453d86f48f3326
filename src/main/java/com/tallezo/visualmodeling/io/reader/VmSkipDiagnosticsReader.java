/*
 * Stores the raw data of a type-8 Dag as the submodel's "skipDiagnostics" attribute, kept as a
 * string without interpretation. Non-submodel parents and other Dag types leave the model
 * unchanged.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

public class VmSkipDiagnosticsReader extends VmDagReader {

    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (parent instanceof VmSubmodel && 
                dag.getType() == 8) {
                
                parent.addAttribute("skipDiagnostics", dag.getData());
            }
            return parent;
    }

}
