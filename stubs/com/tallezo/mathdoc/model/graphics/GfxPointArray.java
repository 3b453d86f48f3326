// Stand-in for the framework's array implementation: one structure of float points.
package com.tallezo.mathdoc.model.graphics;

import java.util.Arrays;

class GfxPointArray implements GfxMutableArray {
    private float[] _x;
    private float[] _y;
    private int _count;
    private final boolean _closed;

    GfxPointArray(float[] xs, float[] ys, int count, boolean closed) {
        _x = Arrays.copyOf(xs, Math.max(count, 4));
        _y = Arrays.copyOf(ys, Math.max(count, 4));
        _count = count;
        _closed = closed;
    }

    public int getDimensionCount() {
        return 2;
    }

    public int getValueCount(int structure) {
        return structure == 0 ? _count : 0;
    }

    public float[][] getStructureFvv(int structure) {
        return new float[][] {Arrays.copyOf(_x, _count), Arrays.copyOf(_y, _count)};
    }

    public double[] getPoint2Dv(int index) {
        return new double[] {_x[index], _y[index]};
    }

    public float getXValueF(int index) {
        return _x[index];
    }

    public float getXValueF(int structure, int index) {
        return _x[index];
    }

    public float getYValueF(int index) {
        return _y[index];
    }

    public float getYValueF(int structure, int index) {
        return _y[index];
    }

    public boolean isClosed() {
        return _closed;
    }

    public GfxArray commitToArray() {
        return new GfxPointArray(_x, _y, _count, _closed);
    }

    public void appendValue2D(double x, double y) {
        appendValue2F((float) x, (float) y);
    }

    public void appendValue2F(float x, float y) {
        if (_count == _x.length) {
            _x = Arrays.copyOf(_x, _count * 2);
            _y = Arrays.copyOf(_y, _count * 2);
        }
        _x[_count] = x;
        _y[_count] = y;
        _count++;
    }

    public void setValue2D(int index, double x, double y) {
        setValue2F(index, (float) x, (float) y);
    }

    public void setValue2F(int index, float x, float y) {
        if (index < 0 || index >= _count) {
            throw new IndexOutOfBoundsException("point " + index + " of " + _count);
        }
        _x[index] = x;
        _y[index] = y;
    }

    public boolean equals(Object other) {
        if (!(other instanceof GfxPointArray)) {
            return false;
        }
        GfxPointArray a = (GfxPointArray) other;
        return _count == a._count && _closed == a._closed
                && Arrays.equals(Arrays.copyOf(_x, _count), Arrays.copyOf(a._x, _count))
                && Arrays.equals(Arrays.copyOf(_y, _count), Arrays.copyOf(a._y, _count));
    }

    public int hashCode() {
        return Arrays.hashCode(Arrays.copyOf(_x, _count)) * 31 + Arrays.hashCode(Arrays.copyOf(_y, _count));
    }
}
