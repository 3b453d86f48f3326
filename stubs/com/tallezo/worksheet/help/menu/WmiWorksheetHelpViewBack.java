// Stand-in for the help window's "back" command: the previous topic of the history.
package com.tallezo.worksheet.help.menu;

import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.worksheet.help.WmiHelpManager;

import java.awt.event.ActionEvent;

public class WmiWorksheetHelpViewBack extends WmiWorksheetHelpWindowCommand {
    private static final long serialVersionUID = 1L;

    public WmiWorksheetHelpViewBack() {
        super("HelpView.Back");
    }

    public boolean isEnabled(WmiView view) {
        return super.isEnabled(view) && WmiHelpManager.getInstance().canGoBack();
    }

    public void doCommand(ActionEvent e) {
        WmiHelpManager.getInstance().back(getHelpWindow(e));
    }
}
