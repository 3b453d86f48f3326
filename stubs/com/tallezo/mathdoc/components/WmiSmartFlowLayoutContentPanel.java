// Stand-in for the framework's wrapping flow panel: children are laid out left to right and
// wrap to new rows at the panel's width; within a row they line up on their baselines.
package com.tallezo.mathdoc.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class WmiSmartFlowLayoutContentPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final int _hgap;
    private final int _vgap;

    public WmiSmartFlowLayoutContentPanel(int hgap, int vgap) {
        _hgap = hgap;
        _vgap = vgap;
        super.setLayout(new SmartFlowLayout());
    }

    /** The distance from a child's top to the line it is aligned on; by default its own baseline, or its bottom. */
    protected int getBaseline(Component c) {
        Dimension size = c.getPreferredSize();
        int baseline = c.getBaseline(size.width, size.height);
        return baseline >= 0 ? baseline : size.height;
    }

    private class SmartFlowLayout extends WmiLayoutManagerAdapter {

        public Dimension preferredLayoutSize(Container parent) {
            return layout(parent, false);
        }

        public void layoutContainer(Container parent) {
            layout(parent, true);
        }

        // Places (when place is true) and measures the rows for the width the panel has, or
        // for its parent's width while it has none yet.
        private Dimension layout(Container parent, boolean place) {
            synchronized (parent.getTreeLock()) {
                Insets insets = parent.getInsets();
                int width = parent.getWidth();
                if (width <= 0 && parent.getParent() != null) {
                    width = parent.getParent().getWidth();
                }
                int available = width > 0 ? width - insets.left - insets.right - 2 * _hgap : Integer.MAX_VALUE;

                int y = insets.top + _vgap;
                int maxRowWidth = 0;
                List<Component> row = new ArrayList<Component>();
                int rowWidth = 0;
                for (Component c : parent.getComponents()) {
                    if (!c.isVisible()) {
                        continue;
                    }
                    int w = c.getPreferredSize().width;
                    if (!row.isEmpty() && rowWidth + _hgap + w > available) {
                        y += placeRow(row, insets.left + _hgap, y, place) + _vgap;
                        maxRowWidth = Math.max(maxRowWidth, rowWidth);
                        row.clear();
                        rowWidth = 0;
                    }
                    rowWidth += (row.isEmpty() ? 0 : _hgap) + w;
                    row.add(c);
                }
                if (!row.isEmpty()) {
                    y += placeRow(row, insets.left + _hgap, y, place) + _vgap;
                    maxRowWidth = Math.max(maxRowWidth, rowWidth);
                }
                int prefWidth = maxRowWidth + insets.left + insets.right + 2 * _hgap;
                return new Dimension(prefWidth, y + insets.bottom);
            }
        }

        // Lines the row up on the largest baseline and returns its height.
        private int placeRow(List<Component> row, int x, int y, boolean place) {
            int ascent = 0;
            int descent = 0;
            for (Component c : row) {
                int baseline = getBaseline(c);
                ascent = Math.max(ascent, baseline);
                descent = Math.max(descent, c.getPreferredSize().height - baseline);
            }
            if (place) {
                for (Component c : row) {
                    Dimension size = c.getPreferredSize();
                    c.setBounds(x, y + ascent - getBaseline(c), size.width, size.height);
                    x += size.width + _hgap;
                }
            }
            return ascent + descent;
        }
    }
}
