/*
 * Overrides only the storing step of the parameter reader, so parsed parameter definitions are
 * attached to a submodel under the "constants" attribute.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.List;

/**
 * Class for reading of the definition(s) of constants for a submodel.
 */
public class VmConstantsReader extends VmParametersReader {

    /**
     * Constructor.
     */
    public VmConstantsReader() {
        super();
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.io.reader.VmParametersReader#storeParameters(com.tallezo.mathdoc.model.WmiModel, java.util.List)
     */
    protected void storeParameters(WmiModel modelToDecorate, List<VmSubmodel.VmModelParameter> params) throws WmiNoWriteAccessException, WmiNoReadAccessException {
        // A null list, or a target that is not a submodel, is skipped without error and leaves the
        // model's attributes unchanged.
        if ((params != null) && (modelToDecorate instanceof VmSubmodel)) {
            modelToDecorate.addAttribute("constants", params);
        }
    }
    
}
