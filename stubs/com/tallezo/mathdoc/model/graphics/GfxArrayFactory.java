// Stand-in for the framework's factory of graphics data arrays.
package com.tallezo.mathdoc.model.graphics;

public class GfxArrayFactory {
    public static GfxMutableArray createEmptySingleStructureArrayF() {
        return new GfxPointArray(new float[0], new float[0], 0, false);
    }

    /** One structure from {xs, ys}. */
    public static GfxMutableArray createSingleStructureArray(float[][] data, boolean closed) {
        return new GfxPointArray(data[0], data[1], Math.min(data[0].length, data[1].length), closed);
    }

    public static GfxMutableArray createSingleStructureArrayF(float[][] data, boolean closed) {
        return createSingleStructureArray(data, closed);
    }

    /** A changeable copy of the first structure of the array. */
    public static GfxMutableArray createMutableInstance(GfxArray array) {
        float[][] data = array.getStructureFvv(0);
        return new GfxPointArray(data[0], data[1], data[0].length, array.isClosed());
    }
}
