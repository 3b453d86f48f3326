// Stand-in for the framework's factory of the tool bar button look: the same flat, border on
// rollover, look as the palette buttons.
package com.tallezo.mathdoc.platform;

import javax.swing.plaf.ButtonUI;

public class WmiToolBarButtonUIFactory {

    private WmiToolBarButtonUIFactory() {
    }

    public static ButtonUI createUI() {
        return new WmiPaletteButtonUIFactory.FlatButtonUI();
    }
}
