package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmRectangleModel;

import java.io.IOException;

/**
 * Reads rectangle structures
 *
 */
public class VmRectangleReader extends VmDagReader {
    /**
     * Each rectangle is appended to its composite parent, and the new model is returned so later
     * entries load into it.
     */
    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent)
            throws WmiNoReadAccessException, WmiNoWriteAccessException,
            IOException {
        WmiModel model = null;
        // we expect a composite model as model argument
        if (parent instanceof WmiCompositeModel) {
            // create model and parse w/r/t it
            model = new VmRectangleModel(parent.getDocument(), null);
            ((WmiCompositeModel) parent).appendChild(model);
            return model;
        } else {
            // this indicates we dont have composite model currently
            throw new IOException("Cannot insert a rectangle into a non-composite model");
        }
    }
}
