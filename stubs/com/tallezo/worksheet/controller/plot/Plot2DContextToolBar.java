// Stand-in for the worksheet's context tool bar of 2-D plots: plot style commands, then the
// transform commands.
package com.tallezo.worksheet.controller.plot;

import com.tallezo.worksheet.components.WmiContextToolBar;
import com.tallezo.worksheet.view.WmiWorksheetView;

public class Plot2DContextToolBar extends WmiContextToolBar {
    private static final long serialVersionUID = 1L;

    public Plot2DContextToolBar(int alignment, WmiWorksheetView view) {
        super(alignment, false, view);
    }

    /** The commands choosing the plot style. */
    protected String[] getPlotStyleCommands() {
        return new String[0];
    }

    /** The commands of the plot transform menu. */
    protected String[] getTransformCommands() {
        return new String[0];
    }

    /** Whether a space closes the tool bar. */
    protected boolean addSpace() {
        return true;
    }

    protected void buildTools() {
        for (String command : getPlotStyleCommands()) {
            addButtonTool(command);
        }
        String[] transforms = getTransformCommands();
        if (transforms.length > 0) {
            addSeparator();
            for (String command : transforms) {
                addButtonTool(command);
            }
        }
        if (addSpace()) {
            addSeparator();
        }
    }
}
