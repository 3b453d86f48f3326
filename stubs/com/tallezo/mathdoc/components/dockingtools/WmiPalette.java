// Stand-in for the framework's palette: a collapsible group with a title bar (click to expand or
// collapse, drag to reorder when draggable) above its content, docked in a palette stack.
package com.tallezo.mathdoc.components.dockingtools;

import com.tallezo.mathdoc.components.WmiDockPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.PanelUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicPanelUI;

public class WmiPalette extends JPanel implements WmiDockable {

    private static final long serialVersionUID = 1L;

    /** Height of the title bar. */
    protected static final int TITLE_HEIGHT = 20;

    private final String _resourceName;
    private final JLabel _titleLabel = new JLabel();
    private final BasicArrowButton _arrow = new BasicArrowButton(BasicArrowButton.EAST);
    private JPanel _upperPanel;
    private JComponent _content;
    private boolean _expanded = true;
    private boolean _tinted = false;
    private boolean _dragged = false;

    public WmiPalette(String resourceName, String title) {
        _resourceName = resourceName;
        setLayout(new BorderLayout());
        setOpaque(false);
        _titleLabel.setText(title);
        _arrow.setFocusable(false);
        _arrow.setBorder(BorderFactory.createEmptyBorder());
        _arrow.setOpaque(false);
        _arrow.setContentAreaFilled(false);
        _arrow.addActionListener(e -> setExpanded(!isExpanded()));
        _upperPanel = createUpperPanel();
        add(_upperPanel, BorderLayout.NORTH);
        installTitleListener(_upperPanel);
        _content = new JPanel();
        add(_content, BorderLayout.CENTER);
    }

    public void updateUI() {
        PanelUI ui = createUI();
        if (ui != null) {
            setUI(ui);
        } else {
            super.updateUI();
        }
    }

    /** The look of the palette; by default a PaletteGroupPanelUI. */
    protected PanelUI createUI() {
        return new PaletteGroupPanelUI();
    }

    /** The title bar: the expand arrow and the title; subclasses may add to it (grid columns from 2). */
    protected JPanel createUpperPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(10, TITLE_HEIGHT));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 4, 0, 2);
        panel.add(_arrow, c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 2, 0, 2);
        panel.add(_titleLabel, c);
        return panel;
    }

    // Clicking the title bar toggles the palette; dragging it moves a draggable palette in its stack.
    private void installTitleListener(JPanel upperPanel) {
        MouseAdapter listener = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    setExpanded(!isExpanded());
                }
            }

            public void mouseEntered(MouseEvent e) {
                _tinted = true;
                repaint();
            }

            public void mouseExited(MouseEvent e) {
                _tinted = false;
                repaint();
            }

            public void mouseDragged(MouseEvent e) {
                if (isDraggable()) {
                    _dragged = true;
                    moveTo(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), getParent()).y);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (_dragged) {
                    _dragged = false;
                    dragAndDropEnded(false);
                }
            }
        };
        upperPanel.addMouseListener(listener);
        upperPanel.addMouseMotionListener(listener);
    }

    // Puts the palette before the sibling under y in its parent.
    private void moveTo(int y) {
        Container parent = getParent();
        if (parent == null) {
            return;
        }
        int target = parent.getComponentCount() - 1;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component sibling = parent.getComponent(i);
            if (y < sibling.getY() + sibling.getHeight()) {
                target = i;
                break;
            }
        }
        int current = parent.getComponentZOrder(this);
        if (target != current) {
            parent.setComponentZOrder(this, target);
            parent.revalidate();
            parent.repaint();
        }
    }

    protected boolean isDraggable() {
        return false;
    }

    /** Called when the user has finished dragging the palette. */
    public void dragAndDropEnded(boolean cancelled) {
    }

    public void dock(WmiDockPanel dockPanel, int location) {
        dockPanel.dock(this, location);
    }

    public String getResourceName() {
        return _resourceName;
    }

    public String getTitle() {
        return _titleLabel.getText();
    }

    public void setTitle(String title) {
        _titleLabel.setText(title);
    }

    public void setTitleColor(Color color) {
        _titleLabel.setForeground(color);
    }

    protected void setContent(JComponent content) {
        if (_content != null) {
            remove(_content);
        }
        _content = content;
        add(content, BorderLayout.CENTER);
        content.setVisible(_expanded);
        revalidate();
    }

    public JComponent getContent() {
        return _content;
    }

    public boolean isExpanded() {
        return _expanded;
    }

    public void setExpanded(boolean expanded) {
        setExpanded(expanded, true);
    }

    public void setExpanded(boolean expanded, boolean doPaint) {
        _expanded = expanded;
        _arrow.setDirection(expanded ? BasicArrowButton.SOUTH : BasicArrowButton.EAST);
        if (_content != null) {
            _content.setVisible(expanded);
        }
        revalidate();
        if (doPaint) {
            repaint();
        }
    }

    boolean isTinted() {
        return _tinted;
    }

    /**
     * Paints a palette: the background of its whole area, and whether it is open (expanded) or
     * tinted (the pointer is over its title).
     */
    public static class PaletteGroupPanelUI extends BasicPanelUI {

        public PaletteGroupPanelUI() {
        }

        public void paint(Graphics g, JComponent c) {
            boolean open = true;
            boolean tinted = false;
            if (c instanceof WmiPalette) {
                open = ((WmiPalette) c).isExpanded();
                tinted = ((WmiPalette) c).isTinted();
            }
            paint(g, c.getSize(), c.getBackground(), open, tinted);
        }

        public void paint(Graphics g, Dimension size, Color background, boolean open, boolean tinted) {
            g.setColor(tinted ? background.darker() : background);
            g.fillRect(0, 0, size.width, size.height);
            g.setColor(background.darker());
            g.drawRect(0, 0, size.width - 1, size.height - 1);
            if (open) {
                g.drawLine(0, TITLE_HEIGHT, size.width, TITLE_HEIGHT);
            }
        }
    }
}
