/*
 * Deletes a model from a user library after the user confirms, then saves the library to its
 * stored path. The handler takes the model name and library from the button that raised the event,
 * shows a confirmation dialog, and acts only when the dialog returns 0. The save path is found by
 * going from the library to its user palette, then to that palette's resource name, then to the
 * "user library" property stored under that name.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmUserPalette;
import com.tallezo.visualmodeling.controller.file.VmCreateLibrary;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.event.ActionEvent;

public class VmRemoveUserLibSubsystem extends VmPaletteActionListener
{
    /**
     * Resource bundle base name from which the dialog resolves its title and message keys.
     */
    private static final String DIALOG_RESOURCES = "com.tallezo.visualmodeling.controller.palettes.resources.Palette-Popup";

    public VmRemoveUserLibSubsystem(VmDockPanel dockPanel)
    {
        super(dockPanel);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // get a handle to the selected button and its associated model name
        VmButton button = updateSourceButton(e);
        String name     = button.getModelName();
        VmModelicaLibrary library = button.getLibrary();
        // Buttons with no library are ignored and no dialog is shown.
        if (library != null) {
            VisualModelerFrameWindow vmWindow = VisualModelerFrameWindow.getInstance();
            WmiMessageDialog delDialog = new WmiMessageDialog(DIALOG_RESOURCES, vmWindow);
            delDialog.setOptionType(1);
            delDialog.setMessageType(104);
            delDialog.setTitle("Delete_Subsystem_Title");
            delDialog.setMessage("Delete_Subsystem_Confirm_Message", name);
            int result = delDialog.showDialog();
            if (result == 0) {
                library.deleteModel(name);

                // fetch the user library path so we can save our changes to it
                VmUserPalette palette = (library != null) ? library.getUserPalette() : null;
                String libraryName    = (palette != null) ? palette.getResourceName() : null;
                String libraryPath    = (libraryName != null) ? VmProperties.getProperty("user library",libraryName) : null;
    
                // If the palette, its resource name or the property is missing, the deletion stays
                // in memory and nothing is written.
                if (libraryPath != null) {
                    VmCreateLibrary.doSave(libraryPath, library, null, null);
                }
            }
        }
    }

    
}
