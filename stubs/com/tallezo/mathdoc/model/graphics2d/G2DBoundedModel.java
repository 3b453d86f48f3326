// Stand-in for the framework's drawing model with a bounding box; its data array holds the
// corner (x, y) and the size (width, height).
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;

import java.awt.geom.Rectangle2D;

public class G2DBoundedModel extends G2DAbstractModel {
    private Rectangle2D.Float _bounds = new Rectangle2D.Float();

    public G2DBoundedModel(WmiMathDocumentModel document, GfxArray data) {
        super(document, data);
        updateBounds(data);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.G2D_SHAPE;
    }

    /** Sets the bounds from a data array of corner and size. */
    public void updateBounds(GfxArray data) {
        if (data != null && data.getValueCount(0) >= 2) {
            _bounds = new Rectangle2D.Float(data.getXValueF(0), data.getYValueF(0), data.getXValueF(1), data.getYValueF(1));
        }
    }

    public void setDataArray(GfxArray data) throws WmiNoWriteAccessException {
        super.setDataArray(data);
        ((G2DBoundedModel) target()).updateBounds(data);
    }

    public Rectangle2D getBounds2D() throws WmiNoReadAccessException {
        verifyReadLock();
        return (Rectangle2D) ((G2DBoundedModel) current())._bounds.clone();
    }

    public void prepareForEditCommit() throws com.tallezo.mathdoc.exception.WmiNoUpdateAccessException {
        super.prepareForEditCommit();
        updateBounds(gdata);
    }
}
