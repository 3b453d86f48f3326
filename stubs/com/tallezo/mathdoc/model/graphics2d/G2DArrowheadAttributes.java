// Stand-in for the framework's arrowhead settings: fill, rotation with the line, and line end.
package com.tallezo.mathdoc.model.graphics2d;

public class G2DArrowheadAttributes {
    private final int _fill;
    private final boolean _rotate;
    private final float _lineEnd;

    public G2DArrowheadAttributes(int fill, boolean rotate, float lineEnd) {
        _fill = fill;
        _rotate = rotate;
        _lineEnd = lineEnd;
    }

    public int getFill() {
        return _fill;
    }

    public boolean shouldRotate() {
        return _rotate;
    }

    public float getLineEnd() {
        return _lineEnd;
    }
}
