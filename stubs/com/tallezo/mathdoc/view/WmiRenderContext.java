// Stand-in for the framework's render context: the running offset of the parent being drawn, the
// active drawing layer and how text is drawn.
package com.tallezo.mathdoc.view;

import java.util.ArrayDeque;
import java.util.Deque;

public class WmiRenderContext {
    /** Layer 1 paints backgrounds and decorations, layer 2 the contents. */
    private int _activeLayer = 2;
    private int _x;
    private int _y;
    private final Deque<int[]> _stack = new ArrayDeque<int[]>();
    private boolean _glyphVectors = true;

    public WmiRenderContext(WmiMathDocumentView docView) {
    }

    public int getHorizontalOffset() {
        return _x;
    }

    public int getVerticalOffset() {
        return _y;
    }

    public void push(int dx, int dy) {
        _stack.push(new int[] {_x, _y});
        _x += dx;
        _y += dy;
    }

    public void pop() {
        int[] p = _stack.pop();
        _x = p[0];
        _y = p[1];
    }

    public void setActiveLayer(int layer) {
        _activeLayer = layer;
    }

    public boolean isLayerActive(int layer) {
        return _activeLayer == layer;
    }

    public void setScreenDraw(boolean screen) {
    }

    public void drawStringsWithGlyphVectors(boolean glyphVectors) {
        _glyphVectors = glyphVectors;
    }

    public boolean isGlyphVectorDrawing() {
        return _glyphVectors;
    }

    public void setCloneGCForClip(boolean clone) {
    }

}
