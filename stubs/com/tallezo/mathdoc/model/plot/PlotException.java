// Stand-in for the framework's exception for a plot structure that cannot be shown.
package com.tallezo.mathdoc.model.plot;

public class PlotException extends Exception {
    public PlotException(String message) {
        super(message);
    }
}
