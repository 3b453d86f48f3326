// Stand-in for the framework's polyline drawing model.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;

import java.awt.geom.Rectangle2D;

public class G2DLineModel extends G2DAbstractModel {
    public G2DLineModel(WmiMathDocumentModel document, GfxArray data) {
        super(document, data);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.G2D_LINE;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new G2DDefaultLineAttributeSet();
    }

    /** Attributes of another kind (such as a drawing tool's) are copied into a set of the line's own kind. */
    public void setAttributes(WmiAttributeSet attributes) throws WmiNoWriteAccessException {
        WmiAttributeSet own = createCompatibleAttributeSet();
        if (attributes != null && !own.getClass().isInstance(attributes)) {
            own.addAttributes(attributes);
            attributes = own;
        }
        super.setAttributes(attributes);
    }

    /** The smallest rectangle holding every point of the array; empty for no points. */
    public static Rectangle2D computePolylineBounds(GfxArray data) {
        Rectangle2D.Float r = new Rectangle2D.Float();
        int n = data != null ? data.getValueCount(0) : 0;
        for (int i = 0; i < n; i++) {
            float x = data.getXValueF(0, i);
            float y = data.getYValueF(0, i);
            if (i == 0) {
                r.setRect(x, y, 0, 0);
            } else {
                r.add(x, y);
            }
        }
        return r;
    }
}
