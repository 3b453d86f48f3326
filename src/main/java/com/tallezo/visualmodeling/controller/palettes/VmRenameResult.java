/*
 * Renames the stored result attached to the button a popup menu was opened on, by locating that
 * button through the popup's invoker and handing the result to the enclosing stored results
 * palette.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultButton;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultsPalette;
import com.tallezo.visualmodeling.model.VmResultModel;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class VmRenameResult extends VmPaletteActionListener
{
    public VmRenameResult(VmDockPanel dockPanel)
    {
        super(dockPanel);
    }

    public void actionPerformed(ActionEvent mpe)
    {
        // The casts assume the source is a JMenuItem inside a JPopupMenu invoked on a
        // VmStoredResultButton.
        VmStoredResultButton popupSelected = (VmStoredResultButton)((JPopupMenu)((JMenuItem)mpe.getSource()).getParent()).getInvoker();
        VmConsolePanel console = VisualModelerFrameWindow.getConsolePanel();
        // The console panel is only checked for presence; without it nothing is renamed.
        if (popupSelected != null && console != null) {
            VmResultModel result = popupSelected.getResult();
            if (result != null) {
                // Null when there is no stored results palette ancestor, which ends the action.
                final VmStoredResultsPalette palette = (VmStoredResultsPalette) SwingUtilities.getAncestorOfClass(
                        VmStoredResultsPalette.class,
                        popupSelected);
                if (palette != null) {
                    palette.renameResult(result);
                }
            }
        }
    }
}
