// Stand-in for the framework's graphics data array that can be changed.
package com.tallezo.mathdoc.model.graphics;

public interface GfxMutableArray extends GfxArray {
    void appendValue2D(double x, double y);

    void appendValue2F(float x, float y);

    void setValue2D(int index, double x, double y);

    void setValue2F(int index, float x, float y);
}
