/*
 * Renames the parameter set attached to the button a popup menu was opened on. The handler climbs
 * from the menu item to its popup menu and that menu's invoker, then finds the enclosing parameter
 * sets palette, which performs the rename.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetButton;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetsPalette;
import com.tallezo.visualmodeling.model.VmAttachment;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class VmRenameParameterSet extends VmPaletteActionListener
{
    public VmRenameParameterSet(VmDockPanel dockPanel)
    {
        super(dockPanel);
    }

    public void actionPerformed(ActionEvent mpe)
    {
        // The casts assume the source is a JMenuItem inside a JPopupMenu invoked on a
        // VmParameterSetButton.
        VmParameterSetButton popupSelected = (VmParameterSetButton)((JPopupMenu)((JMenuItem)mpe.getSource()).getParent()).getInvoker();
        VmConsolePanel console = VisualModelerFrameWindow.getConsolePanel();
        // The console panel is only checked for presence; without it nothing is renamed.
        if (popupSelected != null && console != null) {
            VmAttachment attachment = popupSelected.getParameterSet();
            if (attachment != null) {
                // Null when the button is not inside a parameter sets palette, which ends the
                // action.
                final VmParameterSetsPalette palette = (VmParameterSetsPalette) SwingUtilities.getAncestorOfClass(
                        VmParameterSetsPalette.class,
                        popupSelected);
                if (palette != null) {
                    palette.renameParameterSet(attachment);
                }
            }
        }
    }
}
