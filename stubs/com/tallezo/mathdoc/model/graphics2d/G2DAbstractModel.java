// Stand-in for the framework's drawing model whose geometry is a graphics data array; the array
// is changed through the pending copy and restored by undo like the attributes.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;

import java.awt.geom.Rectangle2D;

public abstract class G2DAbstractModel extends WmiAbstractModel implements G2DModel, G2DDataModel {
    protected GfxArray gdata;

    public G2DAbstractModel(WmiMathDocumentModel document, GfxArray data) {
        super(document);
        gdata = data;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new G2DDefaultAttributeSet();
    }

    public GfxArray getDataArrayForRead() throws WmiNoReadAccessException {
        verifyReadLock();
        return ((G2DAbstractModel) current()).gdata;
    }

    /** A changeable copy of the data, to hand back with setDataArray. */
    public GfxMutableArray getDataArrayForWrite() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        GfxArray data = getDataArrayForRead();
        return data != null ? GfxArrayFactory.createMutableInstance(data) : GfxArrayFactory.createEmptySingleStructureArrayF();
    }

    public void setDataArray(GfxArray data) throws WmiNoWriteAccessException {
        createPendingModel();
        ((G2DAbstractModel) target()).gdata = data;
    }

    /** The bounds of the data points. */
    public Rectangle2D getBounds2D() throws WmiNoReadAccessException {
        return G2DLineModel.computePolylineBounds(getDataArrayForRead());
    }

    public void prepareForEditCommit() throws WmiNoUpdateAccessException {
        super.prepareForEditCommit();
        if (pending != null && pending != this) {
            gdata = ((G2DAbstractModel) pending).gdata;
        }
    }

    public WmiUndoableEdit createUndoableEdit() {
        return new G2DModelEdit(this);
    }

    protected void recordPreupdate(WmiUndoableEdit edit) {
        if (edit instanceof G2DModelEdit) {
            ((G2DModelEdit) edit).setPreupdateProperties(parent, attributes);
        }
    }

    protected void recordPostupdate(WmiUndoableEdit edit) {
        if (edit instanceof G2DModelEdit) {
            ((G2DModelEdit) edit).setPostupdateProperties(parent, attributes);
        }
    }

    /** Undo and redo of a change of a drawing model: its parent, attributes and data. */
    public static class G2DModelEdit implements WmiUndoableEdit {
        private final WmiAbstractModel _model;
        private WmiCompositeModel _oldParent, _newParent;
        private WmiAttributeSet _oldAttributes, _newAttributes;
        private GfxArray _oldData, _newData;

        public G2DModelEdit(WmiAbstractModel model) {
            _model = model;
        }

        public WmiAbstractModel getModel() {
            return _model;
        }

        protected void setPreupdateProperties(WmiCompositeModel parent, WmiAttributeSet attributes) {
            _oldParent = parent;
            _oldAttributes = attributes;
            _oldData = _model instanceof G2DAbstractModel ? ((G2DAbstractModel) _model).gdata : null;
        }

        protected void setPostupdateProperties(WmiCompositeModel parent, WmiAttributeSet attributes) {
            _newParent = parent;
            _newAttributes = attributes;
            _newData = _model instanceof G2DAbstractModel ? ((G2DAbstractModel) _model).gdata : null;
        }

        private void apply(WmiCompositeModel parent, WmiAttributeSet attributes, GfxArray data) {
            G2DAbstractModel m = (G2DAbstractModel) _model;
            m.parent = parent;
            m.attributes = attributes;
            m.gdata = data;
            if (m instanceof G2DBoundedModel) {
                ((G2DBoundedModel) m).updateBounds(data);
            }
            m.notifyUpdated();
        }

        public void undo() throws WmiNoUpdateAccessException {
            apply(_oldParent, _oldAttributes, _oldData);
        }

        public void redo() throws WmiNoUpdateAccessException {
            apply(_newParent, _newAttributes, _newData);
        }

        public String getPresentationName() {
            return _model.toString();
        }
    }
}
