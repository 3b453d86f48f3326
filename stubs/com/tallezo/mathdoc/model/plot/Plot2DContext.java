// Stand-in for the framework's settings a 2-D plot is built with.
package com.tallezo.mathdoc.model.plot;

public class Plot2DContext {
    public Plot2DContext() {
    }
}
