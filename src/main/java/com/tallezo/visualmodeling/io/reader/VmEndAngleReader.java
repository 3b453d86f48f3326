/*
 * Parses a number for an oval's end angle and writes it into the oval's attribute set. Any other
 * parent is returned unchanged, and so is an oval whose value cannot be parsed.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmOvalModel;

import java.io.IOException;

public class VmEndAngleReader extends VmDagReader {

    @Override
    protected WmiModel load(String name, Dag data, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (parent instanceof VmOvalModel) {
            VmOvalModel.VmOvalAttributeSet ovalSet = (VmOvalModel.VmOvalAttributeSet) ((VmOvalModel) parent).getAttributes();
            // Every exception from parsing or storing is swallowed. The previous end angle stays
            // in place, and no load error is recorded.
            try {
                double val = DagUtil.parseDouble(data);
                ovalSet.setEndAngle(val);
                ((VmOvalModel) parent).setAttributes(ovalSet);
            } catch (Exception e) {
                // values which cannot be parsed as numbers are ignored
            }
        }
        return parent;
    }
}
