/*
 * Extracts parameter sets from every stored result currently selected in the stored results
 * palette, then makes sure the parameter sets palette is expanded. The selection is read from the
 * palette itself, not from the popup invoker, so an empty selection does nothing.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultButton;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultInspector;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultsPalette;
import com.tallezo.visualmodeling.model.VmResultModel;

import java.awt.event.ActionEvent;

public class VmExtractResultParameterSet extends VmPaletteActionListener {

    public VmExtractResultParameterSet(VmDockPanel dockPanel) {
        super(dockPanel);
    }

    public void actionPerformed(ActionEvent e) {
        VmStoredResultInspector.VmExtractParametersButtonListener listener;
        VmResultModel result;
        // Each selected button gets its own extract listener, and extraction runs in selection
        // order.
        for (VmStoredResultButton button : VmStoredResultsPalette.getSelectedButtons()) {
            result = button.getResult();
            listener = new VmStoredResultInspector.VmExtractParametersButtonListener(result);
            listener.extractParameters();
            // The dock panel is looked up from the frame window on each pass. A null at any step
            // of this lookup skips only the expand step, not the extraction that has already run.
            VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
            if (dockPanel != null) {
                VmProjectManagerPaletteStackPanel projPanel = dockPanel.getProjectPaletteStackPanel();
                if (projPanel != null) {
                    VmParameterSetsPalette paramPalette =
                        (VmParameterSetsPalette) projPanel.getPaletteOfType(VmParameterSetsPalette.class);
                    if (paramPalette != null) {
                        // Open the section if it's closed
                        paramPalette.setExpanded(true, true);
                    }
                }
            }
        }
    }


}
