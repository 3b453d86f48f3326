// Stand-in for the worksheet's palette stack: the palette stack of a worksheet window.
package com.tallezo.worksheet.components.dockingtools;

import com.tallezo.mathdoc.components.WmiDockPanel;
import com.tallezo.mathdoc.components.dockingtools.WmiPaletteStackPanel;

public class WmiWorksheetPaletteStackPanel extends WmiPaletteStackPanel {

    private static final long serialVersionUID = 1L;

    public WmiWorksheetPaletteStackPanel(WmiDockPanel dockPanel) {
        super(dockPanel);
    }
}
