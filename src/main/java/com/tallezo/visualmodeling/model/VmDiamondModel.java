/*
 * Diamond-shaped bounded graphics model that reports the diamond tag, applies affine transforms
 * through the model factory, and copies itself by cloning, then giving the clone its own pending
 * reference and this model's data array.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DBoundedModel;

import java.awt.geom.AffineTransform;

/**
 * Model representing a Modelica bounding diamond.
 *
 */
public class VmDiamondModel extends G2DBoundedModel implements VmScalableModel
{
    public VmDiamondModel(WmiMathDocumentModel document,
        GfxArray graphicsDataArray)
    {
        super(document, graphicsDataArray);
    }

    public WmiModelTag getTag()
    {
        return VmModelTag.VM_DIAMOND_TAG;
    }

    public void applyTransform(AffineTransform transform)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmModelFactory.transformBoundedModel(transform, this);
    }

    public VmScalableModel createCopy()
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmDiamondModel model = null;

        try
        {
            model = (VmDiamondModel)this.clone();
            // After cloning, this field would still name this model's pending value; pointing it
            // at the copy makes the copy its own pending state.
            model.pending = model;

            // create a data array to contain duplicated data
            GfxArray originalArray = this.getDataArrayForWrite();
            model.setDataArray(originalArray);
        }
        catch (CloneNotSupportedException e)
        {
            WmiErrorLog.log(e);
        }

        // Null when cloning fails, after the failure has been logged.
        return model;
    }
}
