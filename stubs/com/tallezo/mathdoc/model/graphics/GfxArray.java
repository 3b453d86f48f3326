// Stand-in for the framework's graphics data array: structures (polylines) of 2-D points.
package com.tallezo.mathdoc.model.graphics;

public interface GfxArray {
    int getDimensionCount();

    /** Number of points in the structure. */
    int getValueCount(int structure);

    /** The structure's points as {xs, ys}. */
    float[][] getStructureFvv(int structure);

    double[] getPoint2Dv(int index);

    float getXValueF(int index);

    float getXValueF(int structure, int index);

    float getYValueF(int index);

    float getYValueF(int structure, int index);

    boolean isClosed();

    /** An independent copy of this array. */
    GfxArray commitToArray();
}
