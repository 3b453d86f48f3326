/*
 * Sets an icon's protected flag from the Dag's data. Any non-null string other than exactly
 * "false" counts as protected, so "true" and "False" both give true, while null gives false.
 * Non-icon parents are ignored.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.io.IOException;

public class VmProtectedReader extends VmDagReader {
    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent)
            throws WmiNoReadAccessException, WmiNoWriteAccessException,
            IOException {
        if (parent instanceof VmIconModel) {
            boolean isProtected = false;
            String data = dag.getData();
            if (data != null && !data.equals("false")) {
                isProtected = true;
            }
            ((VmIconModel)parent).setProtected(isProtected);
        }
        return parent;
    }
    
}
