// Stand-in for the worksheet's palette: a palette of the worksheet's palette stack.
package com.tallezo.worksheet.controller.view.palettes;

import com.tallezo.mathdoc.components.dockingtools.WmiPalette;

public class WmiWorksheetPalette extends WmiPalette {
    private static final long serialVersionUID = 1L;

    public WmiWorksheetPalette(String resourceName, String title) {
        super(resourceName, title);
    }
}
