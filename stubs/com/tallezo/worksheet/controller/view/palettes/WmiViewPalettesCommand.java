// Stand-in for the worksheet's base of the commands of the palettes' context menu.
package com.tallezo.worksheet.controller.view.palettes;

import com.tallezo.mathdoc.controller.WmiCommand;

public abstract class WmiViewPalettesCommand extends WmiCommand {
    private static final long serialVersionUID = 1L;

    protected WmiViewPalettesCommand(String commandKey) {
        super(commandKey);
    }

    protected String getResourcePath() {
        return "com.tallezo.worksheet.controller.view.palettes.resources.Palettes";
    }
}
