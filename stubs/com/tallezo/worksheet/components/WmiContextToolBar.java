// Stand-in for the worksheet's context tool bar: a JToolBar whose tools (buttons for commands,
// combo boxes, separators) sit in toolBarPnl and follow the state of the view in context.
package com.tallezo.worksheet.components;

import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class WmiContextToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;

    /** Whether the tool bars use the alternative (tinted) look; set with -DjackContextToolbarUI=true. */
    public static final boolean JACK_CONTEXT_TOOLBAR_UI = Boolean.getBoolean("jackContextToolbarUI");

    /** The panel holding the tools. */
    protected JPanel toolBarPnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 1));

    private final Map<String, AbstractButton> _buttons = new LinkedHashMap<String, AbstractButton>();

    /**
     * @param orientation SwingConstants.VERTICAL for a vertical tool bar, any other value horizontal
     * @param view the document view the tools start with (they follow the view in context later)
     */
    public WmiContextToolBar(int orientation, boolean floatable, WmiMathDocumentView view) {
        super(orientation == SwingConstants.VERTICAL ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
        setFloatable(floatable);
        toolBarPnl.setOpaque(false);
        resetTools();
    }

    /** Adds the tools; called by resetTools. */
    protected void buildTools() {
    }

    /** Removes all tools and builds them again. */
    public void resetTools() {
        toolBarPnl.removeAll();
        _buttons.clear();
        buildTools();
        if (toolBarPnl.getParent() != this) {
            add(toolBarPnl);
        }
        revalidate();
        repaint();
    }

    /** The command of that name for this tool bar. */
    protected WmiCommand getCommandProxy(String key) {
        return WmiCommand.getCommandProxy(key);
    }

    /** Adds a button for the named command ("-" adds a separator); returns it, or null. */
    public AbstractButton addButtonTool(String commandName) {
        if ("-".equals(commandName)) {
            addSeparator();
            return null;
        }
        WmiCommand command = getCommandProxy(commandName);
        if (command == null) {
            return null;
        }
        AbstractButton button = command.createButton(1, -1);
        if (button != null) {
            toolBarPnl.add(button);
            _buttons.put(commandName, button);
        }
        return button;
    }

    public void addComboBox(WmiComboBox comboBox) {
        toolBarPnl.add(comboBox);
    }

    public void addSeparator() {
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setPreferredSize(new Dimension(6, 20));
        toolBarPnl.add(separator);
    }

    /** Adds empty space of the given width. */
    public void addSeparator(int width) {
        toolBarPnl.add(Box.createHorizontalStrut(width));
    }

    /** Called when the tool bar is shown for a view. */
    public void enterContext(WmiView view) {
        resyncToView(view);
    }

    /** Enables (and selects) each button as its command says for the view. */
    public void resyncToView(WmiView view) {
        WmiMathDocumentView docView = view != null ? view.getDocumentView() : null;
        for (Map.Entry<String, AbstractButton> entry : _buttons.entrySet()) {
            WmiCommand command = getCommandProxy(entry.getKey());
            if (command != null) {
                AbstractButton button = entry.getValue();
                button.setEnabled(command.isEnabled(view));
                if (button instanceof JToggleButton) {
                    button.setSelected(command.isSelected(docView));
                }
            }
        }
    }
}
