/*
 * Reads an active flag from a dag element and stores it on the attribute set of a connection, icon
 * or probe model. The same model is returned. Only an element whose type code is 8 is read; a null
 * element or any other type leaves the model untouched.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.io.IOException;

/**
 * Class for reading the "active" attribute for a model.  Applies to
 * connections, icon models and probe models.
 *
 */
public class VmActiveReader extends VmDagReader {

    /**
     * Constructor.
     */
    public VmActiveReader() {
        super();
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.io.reader.VmDagReader#load(java.lang.String, com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiModel)
     */
    protected WmiModel load(String propertyName, Dag element, WmiModel modelToDecorate) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if ((element != null) && (element.getType() == 8)) {
            String data = element.getData();
            // A missing data string counts as active. Otherwise only a case-insensitive match of
            // "true" (for example "TRUE") gives true, so "yes" or "1" give false.
            boolean flag = (data == null) ? true : (data.compareToIgnoreCase("true") == 0);
            WmiAttributeSet attrs = modelToDecorate.getAttributes();
            if (attrs instanceof VmConnectionModel.ConnectionAttributeSet) {                
                ((VmConnectionModel.ConnectionAttributeSet) attrs).setActive(flag);
            } else if (attrs instanceof VmIconModel.VmIconAttributeSet) {
                ((VmIconModel.VmIconAttributeSet) attrs).setActive(flag);
            } else if (attrs instanceof VmProbeModel.ProbeAttributeSet) {
                ((VmProbeModel.ProbeAttributeSet) attrs).setActive(flag);
            }
            // The attribute set is written back even when it matched none of the three types, so
            // the model then simply receives its own attributes again.
            modelToDecorate.setAttributes(attrs);
        }
        return modelToDecorate;
    }

}
