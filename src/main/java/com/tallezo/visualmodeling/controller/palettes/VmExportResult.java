/*
 * Exports the stored result of the button whose popup menu item was chosen by handing it to the
 * stored-result inspector's export listener.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultButton;
import com.tallezo.visualmodeling.components.projectmanager.VmStoredResultInspector;
import com.tallezo.visualmodeling.model.VmResultModel;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class VmExportResult extends VmPaletteActionListener {

    public VmExportResult(VmDockPanel dockPanel) {
        super(dockPanel);
    }

    public void actionPerformed(ActionEvent e) {
        JMenuItem item = (JMenuItem) e.getSource();
        VmStoredResultButton button = (VmStoredResultButton) ((JPopupMenu) item.getParent()).getInvoker();
        // The console panel is only checked for presence; when the frame has no console, nothing
        // is exported.
        VmConsolePanel console = VisualModelerFrameWindow.getConsolePanel();
        if ((button != null) && (console != null)) {
            VmResultModel result = button.getResult();
            // A button with no result is skipped without any message.
            if (result != null) {
                VmStoredResultInspector.VmExportButtonListener listener = 
                    new VmStoredResultInspector.VmExportButtonListener(result);
                // A new listener is built for each export, bound to this one result.
                listener.exportResult();
            }
        }
    }

}
