/*
 * Starts an in-place rename of the attachment selected in the project manager's attachments
 * palette.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;

import java.awt.event.ActionEvent;

public class VmRenameAttachment extends VmPaletteActionListener
{

    public VmRenameAttachment(VmDockPanel dockPanel)
    {
        super(dockPanel);
    }

    public void actionPerformed(ActionEvent mpe)
    {
        // The dock panel is read from the frame window, not from the one passed to the
        // constructor, and the event itself is not used; each missing step ends the action
        // quietly.
        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if (dockPanel != null) {
            VmProjectManagerPaletteStackPanel paletteStackPanel = dockPanel.getProjectPaletteStackPanel();
            if (paletteStackPanel != null) {
                VmAttachmentsPalette palette = (VmAttachmentsPalette)paletteStackPanel.getPaletteOfType(VmAttachmentsPalette.class);
                if (palette != null) {
                    // The palette gets the active document and the current tree selection and
                    // carries out the rename itself.
                    palette.renameAttachmentAtTreePath(VisualModelerFrameWindow.getActiveDocument(), palette.getSelectionPath());
                }
            }
        }
    }
    
    

}
