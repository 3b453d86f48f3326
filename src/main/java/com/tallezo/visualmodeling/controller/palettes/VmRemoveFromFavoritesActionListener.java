/*
 * Removes the favorites button whose popup menu item was chosen, through the dock panel.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmFavoritesButton;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Removes the icon from the favorites pallette.
 *
 */
public class VmRemoveFromFavoritesActionListener extends VmPaletteActionListener {

    public VmRemoveFromFavoritesActionListener(VmDockPanel dockPanel) {
        super(dockPanel);
    }

    public void actionPerformed(ActionEvent e) {
        //Get reference to button
        JMenuItem item = (JMenuItem)e.getSource();
        // Unlike updateSourceButton, this leaves the inherited _button field unchanged and
        // requires the invoker to be a VmFavoritesButton.
        VmFavoritesButton button = (VmFavoritesButton)((JPopupMenu)item.getParent()).getInvoker();
        _dockPanel.removeButtonFromFavorites(button); 
    }

}
