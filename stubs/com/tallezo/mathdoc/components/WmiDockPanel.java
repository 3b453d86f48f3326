// Stand-in for the framework's dock panel: a central component with side panels around it, each
// side in a split pane whose divider the user can move; dockables are docked into the docking
// host at a location.
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.components.dockingtools.WmiDockException;
import com.tallezo.mathdoc.components.dockingtools.WmiDockable;
import com.tallezo.mathdoc.components.dockingtools.WmiDockingHost;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class WmiDockPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_SPLITTER_SIZE = 6;

    /** Locations: the centre, and the sides right, left, bottom and top. */
    private static final int CENTER = 1;
    private static final int RIGHT = 2;
    private static final int LEFT = 3;
    private static final int BOTTOM = 4;
    private static final int TOP = 5;

    private final Map<Integer, Component> _components = new HashMap<Integer, Component>();
    private final Map<Integer, JSplitPane> _splits = new HashMap<Integer, JSplitPane>();
    private final Map<Integer, Integer> _sizes = new HashMap<Integer, Integer>();
    private final Set<Integer> _collapsed = new HashSet<Integer>();
    private final Set<Integer> _pending = new HashSet<Integer>();
    private int[] _layoutOrder = { LEFT, RIGHT, TOP, BOTTOM, CENTER };
    private boolean _oneTouchExpandable = true;

    public WmiDockPanel() {
        super(new BorderLayout());
    }

    /** The order in which the locations are nested, outermost first (the centre last). */
    public void setLayoutOrder(int[] order) {
        _layoutOrder = order.clone();
        rebuild();
    }

    public void setCentral(Component component) {
        addAtLocation(CENTER, component);
    }

    public void addAtLocation(int location, Component component) {
        _components.put(location, component);
        rebuild();
    }

    public Component getFromLocation(int location) {
        return _components.get(location);
    }

    /** Docks the dockable into the docking host at the location. */
    public void dock(WmiDockable dockable, int location) {
        Component host = getFromLocation(location);
        if (!(host instanceof WmiDockingHost)) {
            throw new WmiDockException("No docking host at location " + location);
        }
        ((WmiDockingHost) host).dock(dockable);
    }

    /** Removes the dockable from the docking host holding it. */
    public void undock(WmiDockable dockable) {
        if (dockable instanceof Component) {
            Container host = SwingUtilities.getAncestorOfClass(WmiDockingHost.class, (Component) dockable);
            if (host != null) {
                ((WmiDockingHost) host).undock(dockable);
            }
        }
    }

    /** Hides (or shows again) the side at a location; the centre is always shown. */
    public void setCollapsed(int location, boolean collapsed) {
        if (location == CENTER || collapsed == _collapsed.contains(location)) {
            return;
        }
        if (collapsed) {
            _collapsed.add(location);
        } else {
            _collapsed.remove(location);
        }
        rebuild();
    }

    public void setOneTouchExpandable(boolean expandable) {
        _oneTouchExpandable = expandable;
        for (JSplitPane split : _splits.values()) {
            split.setOneTouchExpandable(expandable);
        }
    }

    /** The width (or height, for top and bottom) of the side at a location; 0 when it is hidden. */
    public int getDividerLocation(int location) {
        JSplitPane split = _splits.get(location);
        if (split == null) {
            return 0;
        }
        int total = isVertical(location) ? split.getHeight() : split.getWidth();
        if (total <= 0 || _pending.contains(location)) {
            Integer size = _sizes.get(location);
            return size != null ? size : 0;
        }
        int divider = split.getDividerLocation();
        if (location == LEFT || location == TOP) {
            return Math.max(divider, 0);
        }
        return Math.max(total - divider - split.getDividerSize(), 0);
    }

    /** Sets the width (or height) of the side at a location. */
    public void setDividerLocation(int location, int size) {
        _sizes.put(location, size);
        applySize(location);
    }

    private static boolean isVertical(int location) {
        return location == TOP || location == BOTTOM;
    }

    // Keeps the sizes the user gave the shown sides (by moving the dividers) across a rebuild.
    private void rememberSizes() {
        for (Map.Entry<Integer, JSplitPane> entry : _splits.entrySet()) {
            JSplitPane split = entry.getValue();
            if (split.getWidth() > 0 && split.getHeight() > 0) {
                _sizes.put(entry.getKey(), getDividerLocation(entry.getKey()));
            }
        }
    }

    private void applySize(int location) {
        JSplitPane split = _splits.get(location);
        Integer size = _sizes.get(location);
        if (split == null || size == null) {
            return;
        }
        Component side = _components.get(location);
        if (side instanceof JComponent) {
            Dimension pref = side.getPreferredSize();
            if (isVertical(location)) {
                pref.height = size;
            } else {
                pref.width = size;
            }
            ((JComponent) side).setPreferredSize(pref);
        }
        int total = isVertical(location) ? split.getHeight() : split.getWidth();
        if (location == LEFT || location == TOP) {
            split.setDividerLocation(size);
        } else if (total > 0) {
            _pending.remove(location);
            split.setDividerLocation(Math.max(total - size - split.getDividerSize(), 0));
        } else {
            // A right or bottom side is measured from the far edge: set once the split has a size.
            _pending.add(location);
        }
    }

    // Nests the shown sides around the centre in split panes, innermost last in the layout order.
    private void rebuild() {
        rememberSizes();
        removeAll();
        _splits.clear();
        Component inner = _components.get(CENTER);
        if (inner == null) {
            inner = new JPanel();
        }
        for (int i = _layoutOrder.length - 1; i >= 0; i--) {
            int location = _layoutOrder[i];
            Component side = _components.get(location);
            if (location == CENTER || side == null || _collapsed.contains(location)) {
                continue;
            }
            JSplitPane split;
            if (location == LEFT) {
                split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, side, inner);
                split.setResizeWeight(0);
            } else if (location == RIGHT) {
                split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, inner, side);
                split.setResizeWeight(1);
            } else if (location == TOP) {
                split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, side, inner);
                split.setResizeWeight(0);
            } else {
                split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, inner, side);
                split.setResizeWeight(1);
            }
            split.setBorder(null);
            split.setDividerSize(DEFAULT_SPLITTER_SIZE);
            split.setOneTouchExpandable(_oneTouchExpandable);
            final int splitLocation = location;
            split.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    if (_pending.contains(splitLocation)) {
                        applySize(splitLocation);
                    }
                }
            });
            _splits.put(location, split);
            inner = split;
        }
        add(inner, BorderLayout.CENTER);
        for (Integer location : _splits.keySet()) {
            applySize(location);
        }
        revalidate();
        repaint();
    }
}
