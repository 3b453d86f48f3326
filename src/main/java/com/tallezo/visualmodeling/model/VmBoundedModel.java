/*
 * Base for bounded 2D models whose undo edits recompute the bounds from the graphics data after
 * the inherited undo or redo has restored that data.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.model.WmiAbstractModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAbstractModel;
import com.tallezo.mathdoc.model.graphics2d.G2DBoundedModel;

public abstract class VmBoundedModel extends G2DBoundedModel {
    public VmBoundedModel(WmiMathDocumentModel doc, GfxArray data) {
        super(doc, data);
    }

    public WmiUndoableEdit createUndoableEdit() {
        return new VmBoundedModelEdit(this);
    }
    
    protected static class VmBoundedModelEdit extends G2DAbstractModel.G2DModelEdit {
        protected VmBoundedModelEdit(WmiAbstractModel source) {
            super(source);
        }
        
        public void undo() throws WmiNoUpdateAccessException {
            // super.undo restores gdata first, and only then can updateBounds derive bounds that
            // match the restored data; reversing the order would leave stale bounds.
            super.undo();
            VmBoundedModel model = (VmBoundedModel)getModel();
            model.updateBounds(model.gdata);
        }

        public void redo() throws WmiNoUpdateAccessException {
            super.redo();
            VmBoundedModel model = (VmBoundedModel)getModel();
            model.updateBounds(model.gdata);
        }
    }
}
