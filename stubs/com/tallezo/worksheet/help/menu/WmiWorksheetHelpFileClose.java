// Stand-in for the help window's "close" command.
package com.tallezo.worksheet.help.menu;

import com.tallezo.worksheet.help.WmiHelpWindow;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class WmiWorksheetHelpFileClose extends WmiWorksheetHelpWindowCommand {
    private static final long serialVersionUID = 1L;

    public WmiWorksheetHelpFileClose() {
        super("HelpFile.Close");
    }

    public void doCommand(ActionEvent e) {
        WmiHelpWindow window = getHelpWindow(e);
        JFrame frame = window != null ? window.getFrameWindow() : null;
        if (frame != null) {
            frame.setVisible(false);
        }
    }
}
