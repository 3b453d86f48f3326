// Stand-in for the help window's history menu: the topics shown so far; choosing one shows it.
package com.tallezo.worksheet.help.menu;

import com.tallezo.worksheet.help.WmiHelpManager;
import com.tallezo.worksheet.help.WmiHelpWindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class WmiWorksheetHelpHistoryMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    private final WmiHelpWindow helpWindow;

    public WmiWorksheetHelpHistoryMenu(WmiHelpWindow helpWindow) {
        super("History");
        this.helpWindow = helpWindow;
        addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                rebuild();
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    private void rebuild() {
        removeAll();
        List<String> history = WmiHelpManager.getInstance().getHistory();
        for (int i = history.size() - 1; i >= 0; i--) {
            final int index = i;
            JMenuItem item = new JMenuItem(history.get(i));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    WmiHelpManager.getInstance().showHistoryEntry(helpWindow, index);
                }
            });
            add(item);
        }
        setEnabled(true);
    }
}
