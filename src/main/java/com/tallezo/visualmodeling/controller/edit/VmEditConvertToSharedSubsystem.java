package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.controller.palettes.VmRenameSubsystem;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.HashSet;
import java.util.Set;

public class VmEditConvertToSharedSubsystem extends VmEditConvertCommand {
    private static final long serialVersionUID = 7721825495161493771L;

    public VmEditConvertToSharedSubsystem() {
        super("Edit.ConvertShared");
    }

    // This command is always for submodels that are not shared.
    protected boolean sharedState() {
        return false;
    }

    /**
     * Called by the base conversion command; a null return means the user cancelled and nothing
     * was changed.
     */
    protected VmSubmodel updateSubmodel(VmSubmodel subModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        return convertToShared(subModel);
    }

    /**
     * 
     * @param subModel
     * @return
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static VmSubmodel convertToShared(VmSubmodel subModel) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        // Change the name of the model
        String oldModelName = subModel.getModelName();
        // Shows a dialog and may register or rename names in the document before returning; null
        // means the user aborted.
        String newModelName = getSharedModelName(subModel);
        if (newModelName == null) {
            return null; // abort
        }
        // Check that the name was actually changed. Otherwise we are done.
        if (!oldModelName.equals(newModelName)) {
            // The rename applies across the whole document, so every diagram in it is searched.
            VmDocumentModel doc = (VmDocumentModel) subModel.getDocument();
            VmSubmodel shared = doc.getSubmodel(newModelName);
            if (shared != null) {
                // The newName was already in use, so the user opted to replace the shared
                // submodel. We must first delete the shared submodel before we can use its name.
                updateReferences(doc, newModelName, newModelName);
                // The loop stops at the first match, so only one child with this identity is
                // removed.
                int numChildren = doc.getChildCount();
                for (int i = 0; i < numChildren; i++) {
                    if (doc.getChild(i) == shared) {
                        try {
                            doc.removeChild(i);
                            break;
                        } catch (WmiModelIndexOutOfBoundsException e) {
                            WmiErrorLog.log(e);
                            break;
                        }
                    }
                }
            }
            // This runs after the old shared submodel is removed, so icons now take the new name
            // and resolve to this submodel.
            updateReferences(doc, oldModelName, newModelName);
            subModel.setModelName(newModelName);
            // The icon replacement will have left orphaned
            // component groups, so we clean those up now
            removeOrphanedComponentGroups(doc);
        }
        // The same submodel is returned whether or not its name changed.
        return subModel;
    }

    /**
     * 
     * @param doc
     * @param oldName
     * @param newName
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static void updateReferences(VmDocumentModel doc, String oldName, String newName)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // This will change all of the references to the modelName in this document
        int numChildren = doc.getChildCount();
        // Library submodels are skipped, so icons inside them keep their old names.
        for (int i = 0; i < numChildren; i++) {
            WmiModel child = doc.getChild(i);
            if (child instanceof VmSubmodel) {
                VmSubmodel subModel = (VmSubmodel) child;
                if (!subModel.isLibrary()) {
                    VmDiagramModel diagram = subModel.getDiagramCanvas();
                    int numDiagramChildren = diagram.getChildCount();
                    for (int j = 0; j < numDiagramChildren; j++) {
                        WmiModel diagramChild = diagram.getChild(j);
                        if (diagramChild instanceof VmIconModel) {
                            VmIconModel iconModel = (VmIconModel) diagramChild;
                            if (iconModel.getModelName().equals(oldName)) {
                                if (oldName.equals(newName)) {
                                    // The newName was already in use, so the user
                                    // decided to replace the shared
                                    // subsystem (see getSharedModelName()). So,
                                    // just update the views for these icons to
                                    // reflect whatever changes might have
                                    // occurred in the shared subsystem model.
                                    WmiModelObserver observer = iconModel.getObserver();
                                    // Every observer in the chain is checked, because an icon can
                                    // have more than one view.
                                    while (observer != null) {
                                        if (observer instanceof WmiView) {
                                            WmiView view = (WmiView) observer;
                                            view.invalidate(1);
                                        }
                                        observer = observer.getNextObserver();
                                    }
                                } else {
                                    // Change from using the old sub-system name to
                                    // whatever was selected
                                    iconModel.setModelName(newName);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 
     * @param doc
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static void removeOrphanedComponentGroups(VmDocumentModel doc) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        // First, check if there are any systems/subsystems no longer referenced
        // by any diagrams, but that has not been marked as shared.
        Set orphans = new HashSet();
        // Names used by icons in any non-library diagram. Icons inside library submodels do not
        // count as references.
        Set referenced = new HashSet();
        int numChildren = doc.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            WmiModel child = doc.getChild(i);
            if (child instanceof VmSubmodel) {
                VmSubmodel subModel = (VmSubmodel) child;
                if (!subModel.isLibrary()) {
                    if (!subModel.isShared()) {
                        orphans.add(subModel.getModelName());
                    }
                    VmDiagramModel diagram = subModel.getDiagramCanvas();
                    int numDiagramChildren = diagram.getChildCount();
                    for (int j = 0; j < numDiagramChildren; j++) {
                        WmiModel diagramChild = diagram.getChild(j);
                        if (diagramChild instanceof VmIconModel) {
                            VmIconModel iconModel = (VmIconModel) diagramChild;
                            referenced.add(iconModel.getModelName());
                        }
                    }
                }
            }
        }

        // Remove the referenced systems/subsystems from the set of orphans.
        // What will remain are systems/subsystems no longer referenced by any
        // diagrams, which are not marked as shared.
        orphans.removeAll(referenced);

        // Remove the top level system from the set of orphans
        orphans.remove("Main");
        // Removing a group can leave other groups unreferenced, so the method calls itself until a
        // pass finds no orphans. Each pass removes at least one child, so the recursion stops.
        if (orphans.size() > 0) {
            // Children are visited from last to first so that removing one does not shift the
            // indexes still to be visited.
            for (int i = numChildren - 1; i >= 0; i--) {
                WmiModel child = doc.getChild(i);
                if (child instanceof VmSubmodel) {
                    VmSubmodel subModel = (VmSubmodel) child;
                    if (orphans.contains(subModel.getModelName())) {
                        try {
                            doc.removeChild(i);
                        } catch (WmiModelIndexOutOfBoundsException e) {
                            WmiErrorLog.log(e);
                        }
                    }
                }
            }
            // Let's do this again and see if we have a new list of orphans...
            removeOrphanedComponentGroups(doc);
        }
    }

    /**
     * 
     * @param subModel
     * @return
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    protected static String getSharedModelName(VmSubmodel subModel) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        // Loops until a name is accepted or the user cancels. Each cancel path breaks out and
        // leaves null.
        VmDocumentModel doc = (VmDocumentModel) subModel.getDocument();
        VmRenameSubsystem.VmInputDialog dialog;
        String newModelName = null;

        // Get the original model name
        String orig = subModel.getModelName();
        while (newModelName == null) {
            VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
            dialog = new VmRenameSubsystem.VmInputDialog("com.tallezo.visualmodeling.controller.edit.resources.Edit", frame);
            dialog.setOptionType(1);
            dialog.setMessageType(104);
            dialog.setTitle("Convert_User_Library_Subsystem_Title");
            dialog.setMessage("Convert_User_Library_Subsystem_Message");
            // orig is used without a null check at line 226, so a null model name would fail
            // there.
            if (orig != null) {
                dialog.setInput(orig);
            }
            int result = dialog.showDialog();
            // Any result other than 0 counts as a cancel.
            if (result != 0) {
                break; // The user elected to abort this process.
            }
            String input = dialog.getInput();

            if (orig.equals(input)) {
                // The user elected to keep the original name. This is fine.
                // we'll just exit the loop and return this.
                newModelName = input;
            } else if (!doc.isRegisteredName(input)) {
                // The name is not currently used for anything else.
                // We can register it as a sub-component name and use it.
                newModelName = input;
                // The name is registered here, before conversion, so it counts as used from now on
                // even if a later step fails.
                doc.registerComponentName(input);
            } else {
                // The name has already been registered in this document.
                VmSubmodel otherModel = doc.getSubmodel((input));
                // A library model with this name leaves newModelName null, so the dialog is shown
                // again.
                if (otherModel == null) {
                    // The name is used by something other than a submodel,
                    // so newModelName stays null and the user is asked again.
                } else if (otherModel.isShared() == false) {
                    // This model is already registered to this name but
                    // that model is not yet marked as shared. We will
                    // rename it and use this name. A library model keeps
                    // its name and the user is asked again.
                    if (!otherModel.isLibrary()) {
                        // The existing non-shared owner is moved to a generated name, which frees
                        // this name for the submodel being converted.
                        renameComponentGroup((VmDocumentModel) otherModel.getDocument(), input);
                        newModelName = input;
                    }
                } else {
                    // There is already a shared sub-system, so confirm that
                    // it is okay to replace that one.
                    VmMessageDialog replaceDialog = new VmMessageDialog("com.tallezo.visualmodeling.controller.edit.resources.Edit", frame);
                    replaceDialog.setOptionType(1);
                    replaceDialog.setMessageType(104);
                    replaceDialog.setMessage("User_Library_Subsystem_Replace_Message", input);
                    int replaceResult = replaceDialog.showDialog();
                    if (replaceResult != 0) {
                        // The user elected to abort this process.
                        break;
                    }
                    // The user elects to replace the existing shared
                    // sub-system. We will leave the name registered and
                    // we'll just go ahead and use it.
                    newModelName = input;
                }
            }
        }

        return newModelName;
    }

    /**
     * 
     * @param doc
     * @param name
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    protected static void renameComponentGroup(VmDocumentModel doc, String name) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        VmSubmodel original = doc.getSubmodel(name);
        if (original != null) {
            // Trailing digits are stripped so that createComponentName can add a fresh suffix,
            // e.g. "Motor12" becomes base "Motor".
            String newName = doc.createComponentName(getBaseName(name));
            original.setModelName(newName);
            int numChildren = doc.getChildCount();
            for (int i = 0; i < numChildren; i++) {
                WmiModel child = doc.getChild(i);
                if (child instanceof VmSubmodel) {
                    VmSubmodel subModel = (VmSubmodel) child;
                    // Unlike updateReferences, this pass also rewrites icons inside library
                    // submodels.
                    VmDiagramModel diagram = subModel.getDiagramCanvas();
                    int numDiagramChildren = diagram.getChildCount();
                    for (int j = 0; j < numDiagramChildren; j++) {
                        WmiModel diagramChild = diagram.getChild(j);
                        if (diagramChild instanceof VmIconModel) {
                            VmIconModel iconModel = (VmIconModel) diagramChild;
                            if (iconModel.getModelName().equals(name)) {
                                iconModel.setModelName(newName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the name without its trailing digits. "Gear07" gives "Gear". A name made only of
     * digits, such as "42", is returned unchanged.
     */
    protected static String getBaseName(String name) {
        String baseName = name;
        int index = name.length();
        while (index > 0) {
            char c = name.charAt(index - 1);
            if (!Character.isDigit(c)) {
                baseName = name.substring(0, index);
                break;
            }
            index--;
        }
        return baseName;
    }
}
