package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Popup action that renames a subsystem and updates icon references and its custom attachment to
 * the new name.
 */
public class VmRenameSubsystem extends VmPaletteActionListener
{
    public VmRenameSubsystem(VmDockPanel dockPanel)
    {
        super(dockPanel);
    }

    public void actionPerformed(ActionEvent e)
    {
        // get a handle to the selected button and its associated sub-model
        VmButton button      = updateSourceButton(e);
        VmSubmodel submodel  = button.getSubmodel();
        if (submodel != null) {
            VmDocumentModel document = (VmDocumentModel)submodel.getDocument();
            String oldName           = null;
            WmiModelLock.readLock(document, true);
            try {
                oldName = submodel.getModelName();
    
                // Refresh the registered name set to make sure it's up-to-date.
                document.refreshReservedNames();
            } catch (WmiNoReadAccessException ex) {
                WmiErrorLog.log(ex);
            } finally {
                WmiModelLock.readUnlock(document);
            }
            // A null return means the user cancelled, and renameSubsystem then does nothing.
            String newName = getModelName(submodel);
    
            renameSubsystem(submodel, document, oldName, newName);
        }
    }


    
    /**
     * Renames under a write lock; icon references across all sub-model diagrams and any "Custom:"
     * attachment follow the new name.
     */
    public void renameSubsystem(VmSubmodel sub, VmDocumentModel document, String oldName, String newName) {
        if (newName != null) {
            WmiModelLock.writeLock(document, true);

            // Apply the change the name of the submodel
            try {
                VmSubmodel.VmSubmodelAttributeSet attributeSet = (VmSubmodel.VmSubmodelAttributeSet)sub.getAttributes();
                attributeSet.setName(newName);
                document.registerComponentName(newName);
                document.unregisterComponentName(oldName);
                sub.setAttributes(attributeSet);

                updateReferences(document, oldName, newName);

                sub.syncModelica();

                // The custom attachment is keyed by "Custom:" plus the subsystem name, so it is
                // copied under the new key and the old one is removed.
                String oldAttachName = "Custom:" + oldName;
                VmAttachment attachment = document.getAttachment(oldAttachName);
                if (attachment != null) {
                    byte[] data              = attachment.getData();
                    String ext               = attachment.getExtension();
                    document.attachDocument(new VmAttachment("Custom:" + newName, ext, data, document));
                    document.removeAttachment(oldAttachName);
                }
                
                // update the component name and indicate the update for possible undo operations
                document.update(_resources.getStringForKey("User-Palette-Button-Popup.Rename.undo"));
            } catch (WmiNoReadAccessException ex) {
                WmiErrorLog.log(ex);
            } catch (WmiNoWriteAccessException ex) {
                WmiErrorLog.log(ex);
            } catch (WmiNoUpdateAccessException ex) {
                WmiErrorLog.log(ex);
            } finally {
                WmiModelLock.writeUnlock(document);
            }
        } // end if for "if (newName != null)"
    } // end method renameSubsystem()

    /**
     * Prompts until a name that is not registered is entered or the dialog is cancelled; an
     * accepted name is registered here, before the rename is applied.
     */
    public static String getModelName(VmSubmodel sub)
    {
        // Get the current name of the subsystem
        VmDocumentModel document = (VmDocumentModel)sub.getDocument();
        WmiModelLock.readLock(document, true);
        String currentName = null;
        try {
            currentName = sub.getModelName();
        } catch (WmiNoReadAccessException ex) {
            WmiErrorLog.log(ex);
        } finally {
            WmiModelLock.readUnlock(document);
        }

        // Get the new name of the subsystem from the user
        String newName = null;
        while (newName == null) {
            VisualModelerFrameWindow window = VisualModelerFrameWindow.getInstance();
            VmInputDialog inputDialog = new VmInputDialog("com.tallezo.visualmodeling.controller.palettes.resources.Palette-Popup", window);

            inputDialog.setOptionType(1);
            inputDialog.setMessageType(104);

            inputDialog.setTitle("Rename_Subsystem_Title");
            inputDialog.setMessage("Rename_Subsystem_Message");
            if (currentName != null) {
                // The prefilled suggestion comes from document.createComponentName on the current
                // name, not the current name itself.
                inputDialog.setInput(document.createComponentName(currentName, false));
            }

            int result = inputDialog.showDialog();
            if (result == 0) {
                // See if this name is valid
                newName = inputDialog.getInput();
                // A colliding name reopens the dialog with no error shown; any name equal to the
                // current one also counts as registered.
                if (document.isRegisteredName(newName)) {
                    // Here, the name collides with something registered in the document - clear the new name
                    // and loop for another attempt to find a name for this subsystem
                    newName = null;
                } else {
                    document.registerComponentName(newName);
                }
            } else { // dialog was not confirmed
                // Break out of the loop
                // Note that the newName will remain null so that the calling process can detect a cancellation
                break;
            }
        }

        return newName;
    } // end getModelName

    /**
     * Pass the name change on to the diagrams of the document's sub-models
     * @param document
     * @param oldName
     * @param newName
     * @throws WmiNoReadAccessException
     */
    private void updateReferences(VmDocumentModel document, String oldName, String newName)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        int childCount = document.getChildCount();
        for (int i = 0; i < childCount; i++) {
            WmiModel child = document.getChild(i);
            if (child instanceof VmSubmodel) {
                updateReferences(((VmSubmodel)child).getDiagramCanvas(), oldName, newName);
            }
        }
    }

    /**
     * Update all sub-model references to the old name. This function is only called when
     * the sub-model is renamed. It looks at the existing sub-models.
     *
     * @param diagram The \c VmDiagramModel in which to find the \c VmIconModel instances.
     * @param oldName The previous name of the sub-model.
     */
    private void updateReferences(VmDiagramModel diagram, String oldName, String newName)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        int childCount = diagram.getChildCount();
        for (int i = 0; i < childCount; i++) {
            WmiModel child = diagram.getChild(i);
            if (child instanceof VmIconModel) {
                VmIconModel iconModel = (VmIconModel)child;
                // Only direct icon children of each diagram are checked, with an exact name match.
                if (iconModel.getModelName().equals(oldName)) {
                    iconModel.setModelName(newName);
                }
            }
        }
    }


    // This class is just a \c Dialog which asks the user for the name of a subsystem.
    public static class VmInputDialog extends VmMessageDialog
    {
        private static final long serialVersionUID = -6718290997872567179L;
        private static int TEXT_FIELD_COLUMNS = 25;

        protected JTextField inputField;

        public VmInputDialog(String resourcePath, JFrame owner)
        {
            super(resourcePath, owner);
            this.buttonHotKeys = false;
        }

        public String getInput()
        {
            String result = null;
            // Input is returned only when the dialog closed with return value 0, so a cancelled
            // dialog yields null.
            if (inputField != null && this.returnValue == 0) {
                result = inputField.getText();
            }
            return result;
        }

        @Override
        protected JComponent createMessage()
        {
            JComponent message = new JPanel(new BorderLayout());
            message.add(super.createMessage(), BorderLayout.NORTH);

            createInputFieldIfNecessary();
            message.add(inputField, BorderLayout.SOUTH);

            return message;
        }

        /**
         * Lazy creation lets setInput run before createMessage builds the panel, and both share
         * one field.
         */
        private void createInputFieldIfNecessary()
        {
            if (inputField == null) {
                inputField = new JTextField();
                inputField.setColumns(TEXT_FIELD_COLUMNS);
            }
        }

        public void setInput(String input)
        {
            createInputFieldIfNecessary();
            inputField.setText(input);
            // The whole prefilled text is selected, so typing replaces it.
            if (input != null) {
                inputField.setSelectionStart(0);
                inputField.setSelectionEnd(input.length());
            }
        }
    } // end class VmInputDialog
}
