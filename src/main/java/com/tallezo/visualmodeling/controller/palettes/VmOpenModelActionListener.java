/*
 * Opens the model behind the popup's invoking button for editing through the dock panel.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class VmOpenModelActionListener extends VmPaletteActionListener {

    public VmOpenModelActionListener(VmDockPanel dockPanel) {
        super(dockPanel);
    }

    public void actionPerformed(ActionEvent e) {
        JMenuItem item = (JMenuItem)e.getSource();
        // Stores the invoker in the shared _button field, as updateSourceButton does, before
        // handing it to the dock panel.
        _button = (VmButton)((JPopupMenu)item.getParent()).getInvoker();
        _dockPanel.editModel(_button);
    }
}
