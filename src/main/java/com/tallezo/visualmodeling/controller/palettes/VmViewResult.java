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
 * Visual Modeling implementation of the view result command.
 * This command views the selected stored results, or brings their
 * plot windows to the front if they are already being viewed.
 *
 * 
 * @see com.tallezo.visualmodeling.model.VmResultModel
 */
public class VmViewResult extends VmPaletteActionListener {

    /**
     * Constructs a new view result action.
     * @param view 
     * @see com.tallezo.visualmodeling.model.VmResultModel
     */
    public VmViewResult(VmDockPanel view) {
        super(view);
        
    }
    
    /**
     * Views all of the selected results.
     */
    public void actionPerformed(ActionEvent e) {
        VmConsolePanel consolePanel = VisualModelerFrameWindow.getConsolePanel();
        // Without a console panel, nothing is viewed.
        if (consolePanel != null) {
            List selectedResultButtons = VmStoredResultsPalette.getSelectedButtons();
            Iterator it = selectedResultButtons.iterator();
            while (it.hasNext()) {
                VmStoredResultButton button = (VmStoredResultButton) it.next();
                VmResultModel res = button.getResult();
                if (res != null) {
                	    // A result already being viewed only has its plot windows brought to the
                	    // front, and nothing happens if it has no listener. No second view is
                	    // opened.
                	    if (res.isBeingViewed()) {
                	        if (res.getListener() != null) {
                	            res.getListener().bringPlotWindowsToFront(res);
                	        }
                	    } else {
                	        // A new listener is created for each result that is not yet being
                	        // viewed.
                	        VmStoredResultInspector.VmViewButtonListener listener = new VmStoredResultInspector.VmViewButtonListener(res, consolePanel);
                	        
                	        listener.viewResult();
                	    }
                }
            }
        }
    }
}
