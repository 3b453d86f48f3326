/*
 * Gives a composite model its own float rectangle of extents, edited through the pending-model
 * scheme. setBounds2D stores a new rectangle on the pending copy, and getBounds2D reads the
 * pending copy while usePending is true. prepareForEditCommit then copies the pending rectangle
 * into this model. UndoableBoundsEdit snapshots the rectangle before and after an edit so that
 * undo and redo can swap them back.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiUndoableEdit;

import java.awt.geom.Rectangle2D;

public abstract class VmAbstractBoundedCompositeModel extends
        VmAbstractCompositeModel {

    /**
     * Until set, the extents are a 100 by 100 square at the origin.
     */
    private Rectangle2D.Float _extents = new Rectangle2D.Float(0.0f, 0.0f, 100.0f, 100.0f);

    public VmAbstractBoundedCompositeModel(WmiMathDocumentModel doc) {
        super(doc);
    }
    
    public Rectangle2D getBounds2D() 
        throws WmiNoReadAccessException
    {
        // The stored rectangle object itself is returned, not a copy, so changing it changes the
        // model's extents.
        Rectangle2D.Float bounds = _extents;
        if(usePending() && (pending != null)) {
            bounds = ((VmAbstractBoundedCompositeModel)pending)._extents;
        }

        return bounds;
    }

    public void setBounds2D(Rectangle2D bounds) 
        throws WmiNoWriteAccessException 
    {
        // createPendingModel has to run first so that pending exists. If pending is not a bounded
        // composite, the new bounds are not stored anywhere.
        createPendingModel();
        // The bounds are converted to floats in a new rectangle, so later changes to the caller's
        // object do not reach the model.
        if(pending instanceof VmAbstractBoundedCompositeModel) {
            ((VmAbstractBoundedCompositeModel)pending)._extents = 
                new Rectangle2D.Float(
                        (float)bounds.getMinX(), 
                        (float)bounds.getMinY(), 
                        (float)bounds.getWidth(), 
                        (float)bounds.getHeight());
        }
    }

    public WmiModelTag getTag() {
        return null;
    }
    
    public WmiUndoableEdit createUndoableEdit() {
        return new UndoableBoundsEdit(this);
    }

    public void prepareForEditCommit() 
        throws WmiNoUpdateAccessException 
    {
        super.prepareForEditCommit();

        // When the model is its own pending copy, there is nothing to copy over.
        if(pending != this) {
            if(pending instanceof VmAbstractBoundedCompositeModel) {

                VmAbstractBoundedCompositeModel bounded = (VmAbstractBoundedCompositeModel)pending;

                if(bounded._extents != _extents) {
                    // The pending copy's rectangle object is adopted as it is, not copied.
                    _extents = bounded._extents;
                }
            }
        }
    }

    /**
     * Returns true only when the superclass equality holds, the other object is also a bounded
     * composite, and its extents are non-null and equal to these.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        boolean result = super.equals(other);

        if(result) {
            if(other instanceof VmAbstractBoundedCompositeModel) {
                VmAbstractBoundedCompositeModel o = (VmAbstractBoundedCompositeModel)other;

                result = (o._extents != null) && (o._extents.equals(_extents));
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Holds references to the extents rectangles rather than copies. This is enough to restore
     * them because setBounds2D always installs a new rectangle and never mutates the old one.
     */
    protected static class UndoableBoundsEdit 
        extends WmiAbstractArrayCompositeModel.WmiUndoableCompositeModelEdit
    {
        private Rectangle2D.Float _oldExtents;
        private Rectangle2D.Float _newExtents;
        VmAbstractBoundedCompositeModel _model;

        protected UndoableBoundsEdit(VmAbstractBoundedCompositeModel source) {
            super(source);
            _model = source;
        }

        protected void applyPostupdateValues() 
            throws WmiNoUpdateAccessException 
        {
            super.applyPostupdateValues();
            _model._extents = _newExtents;
        }

        protected void applyPreupdateValues() 
            throws WmiNoUpdateAccessException 
        {
            super.applyPreupdateValues();
            _model._extents = _oldExtents;
        }

        protected void setPostupdateProperties() {
            super.setPostupdateProperties();
            _newExtents = _model._extents;
        }

        protected void setPreupdateProperties() {
            super.setPreupdateProperties();
            _oldExtents = _model._extents;
        }
    }
}
