// Stand-in for the framework's float comparison with a small tolerance.
package com.tallezo.util;

public class FloatCompare {

    private static final float TOLERANCE = 1e-6f;

    public static boolean equal(float a, float b) {
        return a == b || Math.abs(a - b) <= TOLERANCE * Math.max(1f, Math.max(Math.abs(a), Math.abs(b)));
    }
}
