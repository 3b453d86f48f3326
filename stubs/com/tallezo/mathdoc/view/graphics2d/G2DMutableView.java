// Stand-in for the framework's interface of 2-D views that can be changed by dragging before the
// change is committed to the model.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;

public interface G2DMutableView extends G2DView {
    void setPendingData(GfxArray data);

    G2DSpatialState getPendingSpatialState();

    void setPendingSpatialState(G2DSpatialState state);

    void commit() throws WmiNoWriteAccessException;
}
