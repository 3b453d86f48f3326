// Stand-in for the worksheet's drag and drop of palette buttons into worksheets; it shares the
// palette button data flavor (PALETTE_BUTTON_FLAVOR) with the framework's manager.
package com.tallezo.worksheet.controller.view.palettes;

import com.tallezo.mathdoc.controller.view.palettes.WmiPaletteButtonDnDManager;

public class WmiWorksheetPaletteButtonDnDManager extends WmiPaletteButtonDnDManager {
    public WmiWorksheetPaletteButtonDnDManager() {
        super(new PaletteButtonDragListener());
    }
}
