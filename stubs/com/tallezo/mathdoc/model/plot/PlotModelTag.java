// Stand-in for the framework's tags of plot models.
package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiModelTag;

public class PlotModelTag extends WmiModelTag {
    public static final WmiModelTag PLOT_2D = new PlotModelTag("Plot2D");

    protected PlotModelTag(String name) {
        super(name);
    }
}
