/*
 * Base class for palette popup actions. It holds the dock panel the action works on, the last
 * button it acted for, and the resource package that every subclass shares for popup strings and
 * dialog text.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class VmPaletteActionListener implements ActionListener {

    protected static final String RESOURCES = "com.tallezo.visualmodeling.controller.palettes.resources.Palette-Popup"; //$NON-NLS-1$
    protected static final WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);

    protected VmDockPanel _dockPanel = null;
    protected VmButton _button = null;

    public VmPaletteActionListener(VmDockPanel dockPanel) {
        _dockPanel = dockPanel;
    }
    
    /**
     * Requires the event source to be a JMenuItem whose parent is a JPopupMenu invoked on a
     * VmButton; the button is also kept in _button.
     */
    protected VmButton updateSourceButton(ActionEvent e) {
//      Get reference to button
        JMenuItem item = (JMenuItem)e.getSource();
        _button = (VmButton)((JPopupMenu)item.getParent()).getInvoker();
        return _button;
    }
}
