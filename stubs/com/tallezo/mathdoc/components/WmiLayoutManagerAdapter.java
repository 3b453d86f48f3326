// Stand-in for the framework's layout manager adapter: empty LayoutManager methods for
// subclasses to override; the sizes cover the children where they are placed.
package com.tallezo.mathdoc.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

public class WmiLayoutManagerAdapter implements LayoutManager {

    public WmiLayoutManagerAdapter() {
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    /** The extent of the children as they are placed, plus the container's insets. */
    public Dimension preferredLayoutSize(Container parent) {
        Rectangle bounds = new Rectangle();
        for (Component child : parent.getComponents()) {
            if (child.isVisible()) {
                bounds.add(child.getBounds());
            }
        }
        Insets insets = parent.getInsets();
        return new Dimension(bounds.x + bounds.width + insets.left + insets.right,
                bounds.y + bounds.height + insets.top + insets.bottom);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
    }
}
