// Stand-in for the worksheet's base of the help window's commands: they act on the help window
// holding the active view.
package com.tallezo.worksheet.help.menu;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.worksheet.help.WmiHelpManager;
import com.tallezo.worksheet.help.WmiHelpWindow;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public abstract class WmiWorksheetHelpWindowCommand extends WmiCommand {
    private static final long serialVersionUID = 1L;

    public static final String RESOURCES = "com.tallezo.worksheet.help.menu.resources.HelpWindow";

    protected WmiWorksheetHelpWindowCommand(String name) {
        super(name);
    }

    /** The bundle of the help window's menus and commands. */
    public static String getResourcePathName() {
        return RESOURCES;
    }

    protected String getResourcePath() {
        return RESOURCES;
    }

    /** The help window of the event's view, else the help manager's window. */
    protected WmiHelpWindow getHelpWindow(ActionEvent e) {
        WmiMathDocumentView view = getDocumentView(e);
        Window window = view != null ? SwingUtilities.getWindowAncestor(view) : null;
        if (window instanceof WmiHelpWindow) {
            return (WmiHelpWindow) window;
        }
        return WmiHelpManager.getInstance().getSingleWindow();
    }

    public boolean isEnabled(WmiView view) {
        return WmiHelpManager.getInstance().getSingleWindow() != null;
    }
}
