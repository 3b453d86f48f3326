// Stand-in for the framework's palette manager base class; the program's palette manager keeps
// its own state.
package com.tallezo.mathdoc.controller.view.palettes;

public class WmiPaletteManager {

    public WmiPaletteManager() {
    }
}
