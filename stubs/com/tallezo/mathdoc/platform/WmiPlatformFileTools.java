// Stand-in for the framework's platform file helpers: numbers the titles of new, unsaved windows.
package com.tallezo.mathdoc.platform;

public class WmiPlatformFileTools {

    private static int _untitledCount = 0;

    private WmiPlatformFileTools() {
    }

    /** "Untitled (1)", "Untitled (2)", ... one number per call. */
    public static synchronized String getNextUnamedWindowTitle() {
        _untitledCount++;
        return "Untitled (" + _untitledCount + ")";
    }
}
