// Stand-in for the framework's attributes of a plot, kept by name.
package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiGenericAttributeSet;

public class PlotAttributeSet extends WmiGenericAttributeSet {
    public static final String GRIDLINE_VISIBILITY_KEY = "gridlines";

    public PlotAttributeSet() {
    }
}
