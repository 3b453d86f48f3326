// Stand-in for the worksheet's context manager: a context manager that also tells a status bar
// listener when the context changes and offers an "explore" command in its menus.
package com.tallezo.worksheet.components;

import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.components.WmiStatusBarContextListener;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import javax.swing.JMenu;

public class WmiWorksheetContextManager extends WmiContextManager {

    private WmiStatusBarContextListener _statusBarListener;

    public WmiWorksheetContextManager() {
    }

    public void setStatusBarContextListener(WmiStatusBarContextListener listener) {
        _statusBarListener = listener;
    }

    /** The command that explores the object in context, or null. */
    protected WmiCommand getExploreCommand() {
        return null;
    }

    protected void addCommonMenuElements(JMenu menu, boolean userMenu) {
        WmiCommand explore = getExploreCommand();
        if (menu != null && explore != null) {
            explore.createMenuItem(menu, menu.getItemCount());
        }
    }

    public void notifyWorksheetChange(WmiMathDocumentView view) {
        super.notifyWorksheetChange(view);
        if (_statusBarListener != null) {
            _statusBarListener.notifyContextStatusChange();
        }
    }
}
