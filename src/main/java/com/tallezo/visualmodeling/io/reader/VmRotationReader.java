/*
 * Stores an icon's rotation angle in its icon attribute set and writes the set back to the model.
 * Other parents or attribute set types are left alone.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.io.IOException;

public class VmRotationReader extends VmDagReader {
    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent)
            throws WmiNoReadAccessException, WmiNoWriteAccessException,
            IOException {
        if (parent instanceof VmIconModel) {
            WmiAttributeSet base = parent.getAttributes();
            if (base instanceof VmIconModel.VmIconAttributeSet) {
                VmIconModel.VmIconAttributeSet attributes = (VmIconModel.VmIconAttributeSet)base;
                try {
                    // The parsed double is truncated toward zero, so 90.7 becomes 90 and -45.5
                    // becomes -45; no rounding or range check happens here.
                    int angle = (int)DagUtil.parseDouble(dag);
                    attributes.setRotationAngle(angle);
                    parent.setAttributes(attributes);
                } catch (NumberFormatException ex) {
                    // A NumberFormatException from parsing reaches the caller as an IOException.
                    throw new IOException("expect rotation angle to be a multiple of 90 degrees");
                }
            }
        }
        return parent;
    }

}
