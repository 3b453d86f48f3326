// Stand-in for the worksheet's tool bar factory: builds a tool bar with a button for each named
// command ("-" for a separator).
package com.tallezo.worksheet.components;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

public class WmiWorksheetToolBarFactory {

    private WmiWorksheetToolBarFactory() {
    }

    /**
     * @param items command names, "-" for a separator
     * @param iconSize 1 for small icons, 2 for large
     * @param view the view the commands act on
     * @param window the window holding the tool bar
     */
    public static JToolBar createToolBar(String[] items, int iconSize, WmiView view, Container window) {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (String item : items) {
            if ("-".equals(item)) {
                toolBar.addSeparator();
                continue;
            }
            WmiCommand command = WmiCommand.getCommandProxy(item);
            AbstractButton button = command != null ? command.createButton(iconSize, -1) : null;
            if (button != null) {
                toolBar.add(button);
            }
        }
        return toolBar;
    }
}
