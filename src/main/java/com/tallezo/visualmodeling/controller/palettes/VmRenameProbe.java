/*
 * Renames the probe attached to the button a popup menu was opened on, by locating that button
 * through the popup's invoker and passing the probe to the enclosing probes palette.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmProbeButton;
import com.tallezo.visualmodeling.components.projectmanager.VmProbesPalette;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class VmRenameProbe extends VmPaletteActionListener
{
    public VmRenameProbe(VmDockPanel dockPanel)
    {
        super(dockPanel);
    }

    public void actionPerformed(ActionEvent mpe)
    {
        // The casts assume the source is a JMenuItem inside a JPopupMenu invoked on a
        // VmProbeButton.
        VmProbeButton popupSelected = (VmProbeButton)((JPopupMenu)((JMenuItem)mpe.getSource()).getParent()).getInvoker();
        if (popupSelected != null) {
            VmProbeModel probe = popupSelected.getProbe();
            if (probe != null) {
                // Null when the button has no probes palette ancestor, which ends the action.
                final VmProbesPalette palette = (VmProbesPalette) SwingUtilities.getAncestorOfClass(
                        VmProbesPalette.class,
                        popupSelected);
                if (palette != null) {
                    palette.renameProbe(probe);
                }
            }
        }
    }
}
