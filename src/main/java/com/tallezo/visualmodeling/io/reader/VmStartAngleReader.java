/*
 * Parses an oval's start angle as a double into its oval attribute set and writes the set back.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmOvalModel;

import java.io.IOException;

public class VmStartAngleReader extends VmDagReader {

    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        // The cast sits outside the try, so only failures while parsing or storing are swallowed;
        // a parse failure leaves the start angle unchanged.
        if (parent instanceof VmOvalModel) {
            VmOvalModel.VmOvalAttributeSet attributes = (VmOvalModel.VmOvalAttributeSet)parent.getAttributes();
            try {
                double value = DagUtil.parseDouble(dag);
                attributes.setStartAngle(value);
                parent.setAttributes(attributes);
            } catch (Exception ex) {
                // ignore
            }
        }
        return parent;
    }

}
