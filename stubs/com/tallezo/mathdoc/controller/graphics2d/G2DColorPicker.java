// Stand-in for the framework's colour picker: a popup of colour swatches that reports the chosen
// colour (packed RGB, -1 for none) to its source.
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class G2DColorPicker {

    /** The colour index meaning "no colour". */
    public static final int NO_COLOR = -1;

    private static final int[] SWATCHES = {
        0x000000, 0x404040, 0x808080, 0xC0C0C0, 0xFFFFFF, 0x800000, 0xFF0000, 0xFF8080,
        0x804000, 0xFF8000, 0xFFC080, 0x808000, 0xFFFF00, 0xFFFF80, 0x008000, 0x00FF00,
        0x80FF80, 0x008080, 0x00FFFF, 0x80FFFF, 0x000080, 0x0000FF, 0x8080FF, 0x800080,
        0xFF00FF, 0xFF80FF, 0x400080, 0x8000FF, 0xC080FF, 0x004040, 0x408080, 0x80C0C0
    };

    private final ColorPickerSource _source;
    private final boolean _showMore;
    private final boolean _allowNone;
    private final boolean _showTips;
    private JPopupMenu _popup;

    /**
     * @param showMore whether a button opens the full colour chooser
     * @param allowNone whether "no colour" can be chosen
     */
    public G2DColorPicker(ColorPickerSource source, boolean showMore, boolean allowNone) {
        this(source, showMore, allowNone, true);
    }

    /**
     * @param showTips whether the swatches show their RGB value as a tool tip
     */
    public G2DColorPicker(ColorPickerSource source, boolean showMore, boolean allowNone, boolean showTips) {
        _source = source;
        _showMore = showMore;
        _allowNone = allowNone;
        _showTips = showTips;
    }

    private JPopupMenu createPopup() {
        JPopupMenu popup = new JPopupMenu();
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        JPanel grid = new JPanel(new GridLayout(0, 8, 2, 2));
        grid.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        int current = _source != null ? _source.getColorIndex() : NO_COLOR;
        for (final int rgb : SWATCHES) {
            JButton swatch = new JButton();
            swatch.setPreferredSize(new Dimension(16, 16));
            swatch.setBackground(new Color(rgb));
            swatch.setOpaque(true);
            boolean chosen = current != NO_COLOR && (current & 0xFFFFFF) == rgb;
            swatch.setBorder(BorderFactory.createLineBorder(chosen ? Color.BLUE : Color.GRAY, chosen ? 2 : 1));
            if (_showTips) {
                swatch.setToolTipText(String.format("#%06X", rgb));
            }
            swatch.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    choose(rgb);
                }
            });
            grid.add(swatch);
        }
        content.add(grid);
        if (_allowNone) {
            JButton none = new JButton(label("ColorPicker.None", "None"));
            none.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    choose(NO_COLOR);
                }
            });
            content.add(none);
        }
        if (_showMore) {
            JButton more = new JButton(label("ColorPicker.More", "More..."));
            more.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int start = _source != null ? _source.getColorIndex() : 0;
                    Component parent = _source != null ? _source.getComponent() : null;
                    hide();
                    Color chosen = JColorChooser.showDialog(parent, null, new Color(start == NO_COLOR ? 0 : start));
                    if (chosen != null) {
                        choose(chosen.getRGB() & 0xFFFFFF);
                    }
                }
            });
            content.add(more);
        }
        popup.add(content);
        return popup;
    }

    // A label of the drawing bundle, or the given text when the bundle has none.
    private static String label(String key, String text) {
        WmiResourcePackage resources = WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.controller.graphics2d.resources.G2D");
        String value = resources != null ? resources.getStringForKey(key) : null;
        return value != null ? value : text;
    }

    private void choose(int colorIndex) {
        hide();
        if (_source != null) {
            _source.setColorIndex(colorIndex);
        }
    }

    private void hide() {
        if (_popup != null) {
            _popup.setVisible(false);
        }
    }

    /**
     * Shows the picker just below the invoking component.
     */
    public void displayPopup(Component invoker) {
        if (invoker == null) {
            return;
        }
        _popup = createPopup();
        _popup.show(invoker, 0, invoker.getHeight());
    }

    /**
     * Shows the picker at a point on the screen, over the given component.
     */
    public void displayPopup(Component invoker, Point screenPoint, Component parent) {
        Component anchor = invoker != null ? invoker : parent;
        if (anchor == null || screenPoint == null) {
            return;
        }
        _popup = createPopup();
        Point p = new Point(screenPoint);
        SwingUtilities.convertPointFromScreen(p, anchor);
        _popup.show(anchor, p.x, p.y);
    }

    /**
     * What a colour picker edits: its current colour and where the chosen one goes.
     */
    public interface ColorPickerSource {

        int getColorIndex();

        void setColorIndex(int colorIndex);

        Component getComponent();
    }
}
