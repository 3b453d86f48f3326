// Stand-in for the framework's factory of the palette button look: a flat button that shows a
// border only while the pointer is over it.
package com.tallezo.mathdoc.platform;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class WmiPaletteButtonUIFactory {

    private WmiPaletteButtonUIFactory() {
    }

    public static ButtonUI createUI() {
        return new FlatButtonUI();
    }

    static class FlatButtonUI extends BasicButtonUI {

        public void installUI(JComponent c) {
            super.installUI(c);
            AbstractButton button = (AbstractButton) c;
            button.setRolloverEnabled(true);
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.getModel().addChangeListener(e -> button.setBorderPainted(button.getModel().isRollover()));
        }
    }
}
