// Stand-in for the framework's resize handle on a bounds frame: how a drag moves each edge.
package com.tallezo.mathdoc.view.graphics2d.highlighter;

public class G2DBoundsHotspot extends G2DHotspot {
    private final int _dx;
    private final int _dy;
    private final int _dw;
    private final int _dh;

    /** Factors applied to a drag (x, y, width, height): e.g. the top-left handle is (1, 1, -1, -1). */
    public G2DBoundsHotspot(int dx, int dy, int dw, int dh) {
        _dx = dx;
        _dy = dy;
        _dw = dw;
        _dh = dh;
    }

    public int getDeltaX() {
        return _dx;
    }

    public int getDeltaY() {
        return _dy;
    }

    public int getDeltaWidth() {
        return _dw;
    }

    public int getDeltaHeight() {
        return _dh;
    }
}
