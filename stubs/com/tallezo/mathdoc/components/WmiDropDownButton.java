// Stand-in for the framework's drop-down tool bar button: a button with a small arrow at its
// right; pressing the arrow opens the button's menu.
package com.tallezo.mathdoc.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class WmiDropDownButton extends JButton {

    private static final long serialVersionUID = 1L;

    private static final int ARROW_WIDTH = 9;

    private static final Icon DROP_DOWN_ICON = new Icon() {
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(c.isEnabled() ? Color.DARK_GRAY : Color.GRAY);
            g.fillPolygon(new int[] { x, x + 6, x + 3 }, new int[] { y, y, y + 4 }, 3);
        }

        public int getIconWidth() {
            return 7;
        }

        public int getIconHeight() {
            return 4;
        }
    };

    private final JPopupMenu _menu = new JPopupMenu();

    public WmiDropDownButton() {
        setFocusable(false);
        setMargin(new Insets(2, 2, 2, 2 + ARROW_WIDTH));
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (isEnabled() && e.getX() >= getWidth() - ARROW_WIDTH - 2 && _menu.getComponentCount() > 0) {
                    getModel().setArmed(false);
                    getModel().setPressed(false);
                    _menu.show(WmiDropDownButton.this, 0, getHeight());
                    e.consume();
                }
            }
        });
    }

    public Icon getDropDownIcon() {
        return DROP_DOWN_ICON;
    }

    /** The menu that the arrow opens. */
    protected JPopupMenu getDropDownMenu() {
        return _menu;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Icon icon = getDropDownIcon();
        icon.paintIcon(this, g, getWidth() - ARROW_WIDTH - 1, (getHeight() - icon.getIconHeight()) / 2);
    }
}
