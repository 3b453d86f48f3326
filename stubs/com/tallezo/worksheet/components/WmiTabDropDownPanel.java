// Stand-in for the worksheet's tabbed document panel: a tool row (with a drop-down listing all
// tabs) above tabs that each show one component.
package com.tallezo.worksheet.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WmiTabDropDownPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JPanel _toolPanel = new JPanel();
    private final JTabbedPane _tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
    private boolean _selecting = false;

    /**
     * @param leading a component shown before the tabs' drop-down (may be null)
     * @param trailing a component shown after it (may be null)
     * @param dropDownIcon the drop-down button's icon, or null for a text arrow
     */
    public WmiTabDropDownPanel(Component leading, Component trailing, Icon dropDownIcon) {
        super(new BorderLayout());
        JPanel top = new JPanel(new BorderLayout());
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        if (leading != null) {
            controls.add(leading);
        }
        final JButton dropDown = dropDownIcon != null ? new JButton(dropDownIcon) : new JButton("\u25BE");
        dropDown.setFocusable(false);
        dropDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showTabList(dropDown);
            }
        });
        controls.add(dropDown);
        if (trailing != null) {
            controls.add(trailing);
        }
        top.add(_toolPanel, BorderLayout.CENTER);
        top.add(controls, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        add(_tabs, BorderLayout.CENTER);
        _tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!_selecting && _tabs.getSelectedIndex() >= 0) {
                    setIndex(_tabs.getSelectedIndex(), false, true);
                }
            }
        });
    }

    // A menu of all tab titles; choosing one selects that tab.
    private void showTabList(Component invoker) {
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < _tabs.getTabCount(); i++) {
            final int index = i;
            JMenuItem item = new JMenuItem(_tabs.getTitleAt(i));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setIndex(index, false, true);
                }
            });
            menu.add(item);
        }
        menu.show(invoker, 0, invoker.getHeight());
    }

    /** The panel above the tabs that the program puts its tools in. */
    public JPanel getToolPanel() {
        return _toolPanel;
    }

    /** Adds a tab at the end and returns its index. */
    public int addTab(String title, String tip, Component component) {
        _selecting = true;
        try {
            _tabs.addTab(title, null, component, tip);
        } finally {
            _selecting = false;
        }
        return _tabs.getTabCount() - 1;
    }

    public void removeTab(int index) {
        if (index >= 0 && index < _tabs.getTabCount()) {
            _selecting = true;
            try {
                _tabs.removeTabAt(index);
            } finally {
                _selecting = false;
            }
        }
    }

    public void setTitleAt(int index, String title, String tip) {
        _tabs.setTitleAt(index, title);
        _tabs.setToolTipTextAt(index, tip);
    }

    public int getSelectedIndex() {
        return _tabs.getSelectedIndex();
    }

    /** The component of the selected tab, or null when there are no tabs. */
    public Component getActiveDisplay() {
        return _tabs.getSelectedComponent();
    }

    public Component getTabComponent(int index) {
        return (index >= 0 && index < _tabs.getTabCount()) ? _tabs.getComponentAt(index) : null;
    }

    /** The index of the tab showing the component, or -1. */
    public int getTabIndex(Component component) {
        return component != null ? _tabs.indexOfComponent(component) : -1;
    }

    /** Selects the tab showing the component. */
    public void setIndex(Component component) {
        int index = getTabIndex(component);
        if (index >= 0) {
            setIndex(index, false, true);
        }
    }

    /**
     * Selects the tab at an index; every change of the selected tab, by the user too, comes
     * through here. The tabbed pane always scrolls the selected tab into view.
     */
    protected void setIndex(int index, boolean increment, boolean ensureVisible) {
        if (index < 0 || index >= _tabs.getTabCount()) {
            return;
        }
        _selecting = true;
        try {
            _tabs.setSelectedIndex(index);
        } finally {
            _selecting = false;
        }
    }
}
