// Stand-in for the framework's palette stack: the docking host that shows its palettes one
// above the other, full width, in a vertically scrolling panel.
package com.tallezo.mathdoc.components.dockingtools;

import com.tallezo.mathdoc.components.WmiDockPanel;
import com.tallezo.mathdoc.components.WmiLayoutManagerAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

public class WmiPaletteStackPanel extends JPanel implements WmiDockingHost {

    private static final long serialVersionUID = 1L;

    private PaletteStackContentPanel _content;

    /** A stack for the palettes of the dock panel. */
    public WmiPaletteStackPanel(WmiDockPanel dockPanel) {
        configurePanel();
    }

    /** Builds the panel: the palettes' scroll pane is its first child. */
    public void configurePanel() {
        setLayout(new BorderLayout());
        _content = new PaletteStackContentPanel();
        JScrollPane scroller = new JScrollPane(_content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(null);
        scroller.getVerticalScrollBar().setUnitIncrement(16);
        add(scroller, BorderLayout.CENTER);
    }

    public void dock(WmiDockable dockable) {
        _content.add((Component) dockable);
        _content.revalidate();
        _content.repaint();
    }

    public void undock(WmiDockable dockable) {
        _content.remove((Component) dockable);
        _content.revalidate();
        _content.repaint();
    }

    /** The docked palettes, top to bottom. */
    public Iterator getPaletteIterator() {
        List<WmiPalette> palettes = new ArrayList<WmiPalette>();
        for (Component c : _content.getComponents()) {
            if (c instanceof WmiPalette) {
                palettes.add((WmiPalette) c);
            }
        }
        return palettes.iterator();
    }

    /** The panel the palettes are stacked in: each as wide as the panel and as tall as it wants. */
    public static class PaletteStackContentPanel extends JPanel implements Scrollable {

        private static final long serialVersionUID = 1L;

        private static final int GAP = 2;

        public PaletteStackContentPanel() {
            super.setLayout(new WmiLayoutManagerAdapter() {
                public Dimension preferredLayoutSize(Container parent) {
                    Insets insets = parent.getInsets();
                    int width = 0;
                    int height = GAP;
                    for (Component c : parent.getComponents()) {
                        if (c.isVisible()) {
                            Dimension size = c.getPreferredSize();
                            width = Math.max(width, size.width);
                            height += size.height + GAP;
                        }
                    }
                    return new Dimension(width + insets.left + insets.right + 2 * GAP, height + insets.top + insets.bottom);
                }

                public void layoutContainer(Container parent) {
                    Insets insets = parent.getInsets();
                    int width = parent.getWidth() - insets.left - insets.right - 2 * GAP;
                    int y = insets.top + GAP;
                    for (Component c : parent.getComponents()) {
                        if (c.isVisible()) {
                            int height = c.getPreferredSize().height;
                            c.setBounds(insets.left + GAP, y, width, height);
                            y += height + GAP;
                        }
                    }
                }
            });
        }

        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return Math.max(visibleRect.height - 16, 16);
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
