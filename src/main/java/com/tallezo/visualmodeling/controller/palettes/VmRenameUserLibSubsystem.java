/*
 * Renames a model in a user library palette and saves the library. The model comes from the
 * palette button that fired the event. A dialog keeps asking for a name until the library has no
 * model with it, or until the user leaves the dialog. The model is then renamed and the library is
 * written to the file stored under the "user library" property, keyed by the user palette's
 * resource name.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmUserPalette;
import com.tallezo.visualmodeling.controller.file.VmCreateLibrary;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.IOException;
import javax.swing.JOptionPane;

/**
 * Renames the subsystem in the user library in the user library palette.
 */
public class VmRenameUserLibSubsystem extends VmPaletteActionListener
{
    /**
     * Resource bundle the input dialog uses to resolve its title and message keys.
     */
    private static final String DIALOG_RESOURCES = "com.tallezo.visualmodeling.controller.palettes.resources.Palette-Popup";

    /**
     * Constructor
     * @param dockPanel the dock panel this object works on
     */
    public VmRenameUserLibSubsystem(VmDockPanel dockPanel)
    {
        super(dockPanel);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        VmButton paletteButton = updateSourceButton(e);
        // A button with no library makes the action do nothing.
        VmModelicaLibrary library = paletteButton.getLibrary();
        if (library != null)
        {
            VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
            VmRenameSubsystem.VmInputDialog dialog = new VmRenameSubsystem.VmInputDialog(DIALOG_RESOURCES, frame);
            dialog.setOptionType(1);
            dialog.setMessageType(104);
            dialog.setTitle("Rename_Subsystem_Title");
            dialog.setMessage("Rename_Subsystem_Message");
            String modelName = paletteButton.getModelName();
            String newName = modelName;
            // Pre-fills the field with the current model name so the user edits it rather than
            // retyping it.
            dialog.setInput(modelName);

            boolean nameIsValid = false;
            // The loop continues only while showDialog returns 0 and no free name has been found;
            // any other return leaves nameIsValid false, so nothing is renamed.
            while (!nameIsValid && (dialog.showDialog() == 0))
            {
                newName = dialog.getInput();
                try
                {
                    /*
                     * Ensure that no model with the requested name exists yet
                     */
                    if (library.getModel(newName) == null)
                    {
                        nameIsValid = true;
                        break;
                    }
                }
                catch (IOException ex)
                {
                }
                // Reached when the name is taken or the lookup threw an IOException; the beep
                // signals rejection and the dialog is shown again.
                Toolkit.getDefaultToolkit().beep();
            }
            if (nameIsValid)
            {
                try
                {
                    // If the rename throws, the save is skipped and only the error dialog appears.
                    library.renameModel(modelName, newName);
                    /*
                     * Commit changes to disk
                     */
                    VmUserPalette userPalette = (library != null) ? library.getUserPalette() : null;
                    String userPaletteFileName = (userPalette != null) ? userPalette.getResourceName() : null;
                    // If any link in this chain is null, no file name is found and the rename is
                    // not saved to disk.
                    String userLibraryFileName = (userPaletteFileName != null) ? VmProperties.getProperty("user library", userPaletteFileName) : null;
                    if (userLibraryFileName != null)
                    {
                        // An IOException from the rename or the save is reported to the user
                        // in an error message.
                        VmCreateLibrary.doSave(userLibraryFileName, library, null, null);
                    }
                }
                catch (IOException ex)
                {
                    JOptionPane.showMessageDialog(null, ex.toString(), "Rename Subsystem", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
}
