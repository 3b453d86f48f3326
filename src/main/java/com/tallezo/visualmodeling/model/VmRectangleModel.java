/*
 * Holds a rectangle shape in a diagram as a bounded model that can be transformed by an affine
 * transform and copied.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;

import java.awt.geom.AffineTransform;

public class VmRectangleModel extends VmBoundedModel implements VmScalableModel {

    public VmRectangleModel(WmiMathDocumentModel model, GfxArray dataArray) {
        super(model, dataArray);
    }

    public WmiModelTag getTag() {
        return VmModelTag.VM_RECTANGLE_TAG;
    }

    public void applyTransform(AffineTransform transform) throws WmiNoReadAccessException, WmiNoWriteAccessException{
        VmModelFactory.transformBoundedModel(transform, this);
    }

    /**
     * Returns null after logging if cloning fails. The copy becomes its own pending model and is
     * given the original's data array for write through setDataArray.
     */
    public VmScalableModel createCopy() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmRectangleModel rect = null;
        try {
            rect = (VmRectangleModel) clone();
            rect.pending = rect;
            GfxArray dataArray = this.getDataArrayForWrite();
            rect.setDataArray(dataArray);
        }
        catch (CloneNotSupportedException e) {
            WmiErrorLog.log(e);
        }

        return rect;
    }

}
