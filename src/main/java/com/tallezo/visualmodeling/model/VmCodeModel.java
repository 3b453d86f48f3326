/*
 * Array composite model identified by the code tag, which reports itself visible in every case.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * Model for VmCode
 *
 */
public class VmCodeModel extends WmiAbstractArrayCompositeModel {

	
	public VmCodeModel(WmiMathDocumentModel document) {
		super(document);
	}

	/**
	 * Returns the code tag for every instance.
	 */
	@Override
	public WmiModelTag getTag() {
        return VmModelTag.VM_CODE_TAG;
	}

    public boolean isVisible() throws WmiNoReadAccessException {
        // Always visible.
        return true;
    }
}
