package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 * Standard command that opens the selected attachment in the Project Manager
 * palette.
 */
public class VmViewAttachment extends VmPaletteActionListener {

    /**
     * Fixed at construction and passed unchanged to every open.
     */
    private boolean _chooseApplication = false;

    /**
     * Constructs a new instance of the view attachment command with the 
     * specified action on how to render the attachment.
     * 
     * 
     * @param dock The view to which this command is associated
     * @param chooseApplication Indicates whether to prompt for application.
     */
    public VmViewAttachment(VmDockPanel dock, boolean chooseApplication) {
        super(dock);
        _chooseApplication = chooseApplication;
    }

    /**
     * Executes the open attachment at tree path method.
     * 
     * 
     * @param ev The action event.
     */
    public void actionPerformed(ActionEvent ev) {
        // Opens whatever is currently selected in the attachments palette, not a given attachment.
        viewCurrentAttachment(_chooseApplication);
    }

    /**
     * Opens the specified attachment in the active document.
     * 
     * 
     * @param attachment The attachment to open.
     * @param chooseApplication 
     *            Indicates whether to prompt for an application.
     */
    public static void viewAttachment(VmAttachment attachment, boolean chooseApplication) {
        // With no active document, nothing is opened.
        VmDocumentView activeDoc = VisualModelerFrameWindow.getActiveDocument();
        if (activeDoc != null) {
            VmAttachmentsPalette.openAttachment((VmDocumentModel)activeDoc.getModel(), attachment, chooseApplication);
        }
    }

    /**
     * A static method that views the currently selected attachment. This
     * method gets the attachments palette from the dock panel, and
     * asks the palette to open the current tree path.
     * 
     * 
     * @param chooseApplication Indicates whether a dialog prompting for an
     * application to render the attachment should be presented.
     */
    public static void viewCurrentAttachment(boolean chooseApplication) {

        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        // Each lookup in this chain may return null. A missing dock panel, stack panel or
        // attachments palette ends the command silently.
        if (dockPanel != null) {
            VmProjectManagerPaletteStackPanel projPanel = dockPanel.getProjectPaletteStackPanel();
            if (projPanel != null) {
                VmAttachmentsPalette attPal = (VmAttachmentsPalette) projPanel.getPaletteOfType(VmAttachmentsPalette.class);
                if (attPal != null) {
                    // The active document is not checked here, unlike in viewAttachment, so it may
                    // be null when passed on.
                    attPal.openAttachmentAtTreePath(VisualModelerFrameWindow.getActiveDocument(),
                            attPal.getSelectionPath(), chooseApplication);
                }
            }
        }
    }
}
