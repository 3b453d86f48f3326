// Stand-in for the framework's scrollable tool bar: a JToolBar whose tools sit in toolBarPnl;
// when it is scrollable and too narrow for them, arrow buttons scroll the tools sideways.
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

public class WmiScrollableToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;

    private static final int SCROLL_STEP = 40;

    /** The panel holding the tools. */
    protected JPanel toolBarPnl = new JPanel();

    /** The tool buttons by command name; updateButtonTools keeps them in step with their commands. */
    protected Map<String, AbstractButton> commandMap = new HashMap<String, AbstractButton>();

    /** The document view the tools act on. */
    protected WmiMathDocumentView currentView;

    private final JViewport _viewport;
    private final JButton _scrollLeft;
    private final JButton _scrollRight;

    /**
     * @param orientation SwingConstants.VERTICAL for a vertical tool bar, any other value horizontal
     */
    public WmiScrollableToolBar(int orientation, boolean floatable, WmiMathDocumentView view, boolean scrollable) {
        super(orientation == SwingConstants.VERTICAL ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
        setFloatable(floatable);
        currentView = view;
        toolBarPnl.setLayout(new ScrollableToolBarLayout(this));
        toolBarPnl.setOpaque(false);
        setLayout(new BorderLayout());
        if (scrollable) {
            _viewport = new JViewport();
            _viewport.setOpaque(false);
            _viewport.setView(toolBarPnl);
            _scrollLeft = createScrollButton(SwingConstants.WEST, -SCROLL_STEP);
            _scrollRight = createScrollButton(SwingConstants.EAST, SCROLL_STEP);
            add(_scrollLeft, BorderLayout.WEST);
            add(_viewport, BorderLayout.CENTER);
            add(_scrollRight, BorderLayout.EAST);
            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    updateScrollButtons();
                }
            });
        } else {
            _viewport = null;
            _scrollLeft = null;
            _scrollRight = null;
            add(toolBarPnl, BorderLayout.CENTER);
        }
    }

    private JButton createScrollButton(int direction, final int step) {
        JButton button = new javax.swing.plaf.basic.BasicArrowButton(direction);
        button.setFocusable(false);
        button.setVisible(false);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scrollBy(step);
            }
        });
        return button;
    }

    private void scrollBy(int step) {
        Point position = _viewport.getViewPosition();
        int max = Math.max(0, toolBarPnl.getPreferredSize().width - _viewport.getWidth());
        position.x = Math.max(0, Math.min(max, position.x + step));
        _viewport.setViewPosition(position);
        updateScrollButtons();
    }

    // The arrows are shown only while the tools are wider than the tool bar.
    private void updateScrollButtons() {
        if (_viewport == null) {
            return;
        }
        int toolsWidth = toolBarPnl.getPreferredSize().width;
        int available = getWidth() - getInsets().left - getInsets().right;
        boolean needed = toolsWidth > available;
        if (!needed) {
            _viewport.setViewPosition(new Point(0, 0));
        }
        _scrollLeft.setVisible(needed);
        _scrollRight.setVisible(needed);
        revalidate();
    }

    /** Adds the tools to toolBarPnl; called by resetTools. */
    protected void buildTools() {
    }

    /** Removes all tools and builds them again. */
    public void resetTools() {
        toolBarPnl.removeAll();
        commandMap.clear();
        buildTools();
        toolBarPnl.revalidate();
        updateScrollButtons();
        repaint();
    }

    /** Enables (and selects) each tool button as its command says for the view. */
    public void updateButtonTools(WmiMathDocumentView view) {
        currentView = view;
        for (Map.Entry<String, AbstractButton> entry : commandMap.entrySet()) {
            WmiCommand command = WmiCommand.getCommandInstance(entry.getKey());
            if (command != null) {
                AbstractButton button = entry.getValue();
                button.setEnabled(command.isEnabled(view));
                if (button.getModel() instanceof javax.swing.JToggleButton.ToggleButtonModel) {
                    button.setSelected(command.isSelected(view));
                }
            }
        }
    }

    /** Lets go of the view and the tools' commands. */
    public void releaseResources() {
        commandMap.clear();
        currentView = null;
    }

    /** Pixels between two tools. */
    public int getButtonSpacing() {
        return 2;
    }

    /** 1 for small tool bar icons, 2 for large ones. */
    public int getToolBarIconSize() {
        return 1;
    }

    /**
     * Lays the tools out in one row, spaced by the tool bar's button spacing and centred
     * vertically.
     */
    public static class ScrollableToolBarLayout extends WmiLayoutManagerAdapter {

        private final WmiScrollableToolBar _toolBar;

        public ScrollableToolBarLayout(WmiScrollableToolBar toolBar) {
            _toolBar = toolBar;
        }

        public Dimension preferredLayoutSize(Container parent) {
            int spacing = _toolBar.getButtonSpacing();
            Insets insets = parent.getInsets();
            int width = spacing;
            int height = 0;
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    Dimension size = c.getPreferredSize();
                    width += size.width + spacing;
                    height = Math.max(height, size.height);
                }
            }
            return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
        }

        public void layoutContainer(Container parent) {
            synchronized (parent.getTreeLock()) {
                int spacing = _toolBar.getButtonSpacing();
                Insets insets = parent.getInsets();
                int height = parent.getHeight() - insets.top - insets.bottom;
                int x = insets.left + spacing;
                for (Component c : parent.getComponents()) {
                    if (c.isVisible()) {
                        Dimension size = c.getPreferredSize();
                        int h = Math.min(size.height, Math.max(height, 0));
                        c.setBounds(x, insets.top + (height - h) / 2, size.width, h);
                        x += size.width + spacing;
                    }
                }
            }
        }
    }
}
