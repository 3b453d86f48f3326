// Stand-in for the framework's top model of one plot.
package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public interface PlotMainModel extends PlotModel {
    /** Sets the attribute on this plot and on every part of it. */
    void addAttributeAndPropagate(Object key, Object value) throws WmiNoWriteAccessException;
}
