// Stand-in for the framework's drawing model with children and a data array (for a container,
// its origin and its size).
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;

import java.awt.geom.Rectangle2D;

public abstract class G2DAbstractCompositeModel extends WmiAbstractArrayCompositeModel implements G2DModel, G2DDataModel {
    protected GfxArray gdata;

    public G2DAbstractCompositeModel(WmiMathDocumentModel document) {
        super(document);
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new G2DDefaultAttributeSet();
    }

    public GfxArray getDataArrayForRead() throws WmiNoReadAccessException {
        verifyReadLock();
        return ((G2DAbstractCompositeModel) current()).gdata;
    }

    /** A changeable copy of the data, to hand back with setDataArray. */
    public GfxMutableArray getDataArrayForWrite() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        GfxArray data = getDataArrayForRead();
        return data != null ? GfxArrayFactory.createMutableInstance(data) : GfxArrayFactory.createEmptySingleStructureArrayF();
    }

    public void setDataArray(GfxArray data) throws WmiNoWriteAccessException {
        createPendingModel();
        ((G2DAbstractCompositeModel) target()).gdata = data;
    }

    /** The origin (entry 0) and size (entry 1) of the data; empty without data. */
    public Rectangle2D getBounds2D() throws WmiNoReadAccessException {
        GfxArray data = getDataArrayForRead();
        if (data == null || data.getValueCount(0) < 2) {
            return new Rectangle2D.Float();
        }
        return new Rectangle2D.Float(data.getXValueF(0), data.getYValueF(0), data.getXValueF(1), data.getYValueF(1));
    }

    public void prepareForEditCommit() throws WmiNoUpdateAccessException {
        super.prepareForEditCommit();
        if (pending != null && pending != this) {
            gdata = ((G2DAbstractCompositeModel) pending).gdata;
        }
    }
}
