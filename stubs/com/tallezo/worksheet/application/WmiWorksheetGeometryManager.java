// Stand-in for the worksheet's window geometry manager: the default size of a worksheet window,
// centred on the screen.
package com.tallezo.worksheet.application;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

public class WmiWorksheetGeometryManager {

    public WmiWorksheetGeometryManager() {
    }

    /** Two thirds of the screen, centred. */
    public Rectangle getDefaultWindowBounds() {
        Rectangle screen = GraphicsEnvironment.isHeadless() ? new Rectangle(0, 0, 1024, 768)
                : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int width = screen.width * 2 / 3;
        int height = screen.height * 2 / 3;
        return new Rectangle(screen.x + (screen.width - width) / 2, screen.y + (screen.height - height) / 2, width, height);
    }
}
