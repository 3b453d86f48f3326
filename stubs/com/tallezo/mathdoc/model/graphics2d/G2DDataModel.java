// Stand-in for the framework's drawing model whose geometry is a graphics data array.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArray;

public interface G2DDataModel {
    GfxArray getDataArrayForRead() throws WmiNoReadAccessException;

    void setDataArray(GfxArray data) throws WmiNoWriteAccessException;
}
