// Stand-in for the worksheet's outline colour selector: here only the trigger type its colour
// swatches open their popups with.
package com.tallezo.worksheet.controller.graphics2d;

import java.awt.event.ActionListener;

public class G2DOutlineSelector {
    /** Opens the colour popup of a swatch button when the button is pressed. */
    public interface ColorPickTrigger extends ActionListener {
    }
}
