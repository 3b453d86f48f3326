/*
 * Copies the Dag's raw data onto the parent as an attribute keyed by the source string, so the
 * attribute name comes from the caller. A null parent or null source adds nothing.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

public class VmProbeNameReader extends VmDagReader {

        @Override
        protected WmiModel load(String source, Dag dag, WmiModel parent)
                throws WmiNoReadAccessException, WmiNoWriteAccessException,
                IOException {
            if (parent != null && source != null) {
                parent.addAttribute(source, dag.getData());
            }
            return parent;
        }   

}
