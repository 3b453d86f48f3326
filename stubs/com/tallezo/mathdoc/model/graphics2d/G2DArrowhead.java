// Stand-in for the framework's arrowhead at a line end: a shape handle and its settings.
package com.tallezo.mathdoc.model.graphics2d;

public class G2DArrowhead {
    private final int _handle;
    private final G2DArrowheadAttributes _attributes;

    public G2DArrowhead(int handle, G2DArrowheadAttributes attributes) {
        _handle = handle;
        _attributes = attributes;
    }

    public int getHandle() {
        return _handle;
    }

    public G2DArrowheadAttributes getAttributes() {
        return _attributes;
    }
}
