// Stand-in for the framework's drawing attributes: fill, outline and line.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiAttributeSet;

public interface G2DAttributeSet extends WmiAttributeSet {
    G2DPaintValue getFill();

    void setFill(G2DPaintValue fill);

    G2DPaintValue getOutline();

    void setOutline(G2DPaintValue outline);

    float getLineThickness();

    void setLineThickness(float thickness);

    void setLineStyle(int style);
}
