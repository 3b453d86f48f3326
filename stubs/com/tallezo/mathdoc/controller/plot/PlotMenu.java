// Stand-in for the framework's plot menu: a "Plot" menu whose entries are sub menus built from
// the plot bundle.
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiMenu;

public class PlotMenu extends WmiMenu {

    private static final long serialVersionUID = 1L;

    private static final String RESOURCES = "com.tallezo.mathdoc.controller.plot.resources.Plot";

    public PlotMenu() {
        super("Plot", RESOURCES);
        buildMenu();
    }
}
