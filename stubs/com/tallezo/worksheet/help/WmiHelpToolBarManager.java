// Stand-in for the worksheet's help tool bar manager: builds the help window's tool bar into
// its tool bar panel.
package com.tallezo.worksheet.help;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.worksheet.components.WmiWorksheetToolBarFactory;
import com.tallezo.worksheet.components.WmiWorksheetWindow;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

public class WmiHelpToolBarManager {
    public static final String[] HELP_TOOLBAR_ITEMS = { "HelpView.Back", "HelpView.Forward" };

    protected WmiWorksheetWindow currentWindow;
    protected JPanel contextPanel;
    protected WmiMathDocumentView currentView;
    protected Component commonToolBar;

    public WmiHelpToolBarManager(WmiWorksheetWindow currentWindow, JPanel toolbarContainer) {
        this.currentWindow = currentWindow;
        this.contextPanel = toolbarContainer;
        if (currentWindow instanceof WmiHelpWindow) {
            WmiView view = ((WmiHelpWindow) currentWindow).getActiveView();
            currentView = view != null ? view.getDocumentView() : null;
        }
        createWorksheetToolBars();
        if (commonToolBar != null) {
            contextPanel.setLayout(new BorderLayout());
            contextPanel.add(commonToolBar, BorderLayout.CENTER);
        }
    }

    /** Makes the tool bars of the help window. */
    protected void createWorksheetToolBars() {
        commonToolBar = WmiWorksheetToolBarFactory.createToolBar(HELP_TOOLBAR_ITEMS, 1, currentView, contextPanel.getTopLevelAncestor());
    }
}
