// Stand-in for the help window's "forward" command: the next topic of the history.
package com.tallezo.worksheet.help.menu;

import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.worksheet.help.WmiHelpManager;

import java.awt.event.ActionEvent;

public class WmiWorksheetHelpViewForward extends WmiWorksheetHelpWindowCommand {
    private static final long serialVersionUID = 1L;

    public WmiWorksheetHelpViewForward() {
        super("HelpView.Forward");
    }

    public boolean isEnabled(WmiView view) {
        return super.isEnabled(view) && WmiHelpManager.getInstance().canGoForward();
    }

    public void doCommand(ActionEvent e) {
        WmiHelpManager.getInstance().forward(getHelpWindow(e));
    }
}
