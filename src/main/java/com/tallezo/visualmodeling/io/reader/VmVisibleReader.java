package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmLineModel;

import java.io.IOException;

/**
 * Reads the "visible" entry of a graphic or a component. The value is kept as a dag, since it
 * can be a condition on parameters rather than a plain true or false.
 */
public class VmVisibleReader extends VmDagReader {

    public VmVisibleReader() {
        super();
    }

    protected WmiModel load(String name, Dag dag, WmiModel parent) throws WmiNoReadAccessException,
                                                                          WmiNoWriteAccessException, IOException {
        if (dag != null) {
            WmiAttributeSet attrs = parent.getAttributes();
            // Lines and icons keep visibility under different setters. Any other attribute set
            // ignores the entry without an error.
            if (attrs instanceof VmLineModel.VmLineAttributeSet) {
                ((VmLineModel.VmLineAttributeSet) attrs).setVisibility(dag);
                // Passing the set back through setAttributes makes the change take effect whether
                // or not getAttributes returned a copy.
                parent.setAttributes(attrs);
            } else if (attrs instanceof VmIconModel.VmIconAttributeSet) {
                ((VmIconModel.VmIconAttributeSet) attrs).setVisible(dag);
                parent.setAttributes(attrs);
            }
        }
        return parent;
    }
}
