package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultButton;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultInspector;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultsPalette;
import com.tallezo.visualmodeling.model.VmResultModel;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

/**
 * Action to open an extended view of the stored result into the console
 * panel.
 */
public class VmViewExtendedResult extends VmPaletteActionListener {

    /**
     * Constructs a new view extended result action.
     * @param view 
     * @see com.tallezo.visualmodeling.model.VmResultModel
     */
    public VmViewExtendedResult(VmDockPanel view) {
        super(view);
        
    }
    
    /**
     * Opens an extended view of each selected result.
     * 
     * 
     * @param e The action event.
     */
    public void actionPerformed(ActionEvent e) {
        VmConsolePanel consolePanel = VisualModelerFrameWindow.getConsolePanel();
        // Without a console panel, no result is opened.
        if (consolePanel != null) {
            List selectedResultButtons = VmStoredResultsPalette.getSelectedButtons();
            Iterator it = selectedResultButtons.iterator();
            // Every selected button is processed in selection order; buttons without a result are
            // skipped.
            while (it.hasNext()) {
                VmStoredResultButton button = (VmStoredResultButton) it.next();
                VmResultModel res = button.getResult();
                if (res != null) {

                    // A new listener is made for each result, and the extended view is opened
                    // without checking whether the result is already being viewed.
                    VmStoredResultInspector.VmViewExtendedButtonListener listener = new VmStoredResultInspector.VmViewExtendedButtonListener(res, consolePanel);
                    listener.viewExtendedResult();
                }
            }
        }
    }
}
