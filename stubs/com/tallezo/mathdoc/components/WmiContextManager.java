// Stand-in for the framework's context manager: finds the contextual menu for the model of the
// view in context, completes it with the common items and shows it as a pop-up.
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;

public class WmiContextManager {

    /** The menu built by the last buildMenu, or null. */
    protected WmiContextualMenu activeContextualMenu;

    /** The view whose model the menu is for. */
    protected WmiView contextView;

    public WmiContextManager() {
    }

    /** The resource bundle the contextual menus are read from. */
    protected String getContextResources() {
        return null;
    }

    /** The contextual menu for a model, or null when it has none. */
    protected WmiContextualMenu getMenuForModel(WmiModel model) {
        return null;
    }

    /** Adds the items that every contextual menu has. */
    protected void addCommonMenuElements(JMenu menu, boolean userMenu) {
    }

    /** Whether the context changed so that listeners must be told. */
    protected boolean updateContext() {
        return true;
    }

    /** Sets activeContextualMenu for the view in context; false when there is no menu. */
    protected boolean buildMenu() {
        activeContextualMenu = null;
        if (contextView != null) {
            activeContextualMenu = getMenuForModel(contextView.getModel());
        }
        if (activeContextualMenu != null) {
            activeContextualMenu.buildMenu();
            addCommonMenuElements(activeContextualMenu, true);
        }
        return activeContextualMenu != null;
    }

    /** Shows the contextual menu for the view at (x, y) of the invoker; false when the view has none. */
    public boolean showContextMenu(WmiView view, Component invoker, int x, int y) {
        contextView = view;
        if (!buildMenu() || activeContextualMenu.getMenuComponentCount() == 0 || invoker == null) {
            return false;
        }
        activeContextualMenu.getPopupMenu().show(invoker, x, y);
        return true;
    }

    /** Shows the contextual menu for the view where the mouse event happened, if the view has one. */
    public void popupRequestNotification(WmiView view, MouseEvent e) {
        showContextMenu(view, e.getComponent(), e.getX(), e.getY());
    }

    /** Called when the document in context changes (for example another document became active). */
    public void notifyWorksheetChange(WmiMathDocumentView view) {
        contextView = view;
        updateContext();
    }
}
