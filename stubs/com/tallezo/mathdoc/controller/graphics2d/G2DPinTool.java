// Stand-in for the framework's pin tool button look: a tool bar button with a small arrow
// showing it opens a menu.
package com.tallezo.mathdoc.controller.graphics2d;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public class G2DPinTool {

    private G2DPinTool() {
    }

    public static class PinButtonUI extends BasicButtonUI {

        private static final int ARROW = 4;

        public PinButtonUI() {
        }

        public void paint(Graphics g, JComponent c) {
            super.paint(g, c);
            AbstractButton button = (AbstractButton) c;
            int x = c.getWidth() - ARROW * 2 - 1;
            int y = c.getHeight() - ARROW - 2;
            Polygon arrow = new Polygon(new int[] { x, x + ARROW * 2, x + ARROW }, new int[] { y, y, y + ARROW }, 3);
            Color old = g.getColor();
            g.setColor(button.isEnabled() ? c.getForeground() : Color.GRAY);
            g.fillPolygon(arrow);
            g.setColor(old);
        }
    }
}
