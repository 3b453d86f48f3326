/*
 * Removes a subsystem chosen from a palette popup, but only when no other subsystem of the
 * document uses it. Under the document's write lock, each other subsystem's diagram is scanned for
 * an icon with the same model name; a match shows an error naming both and stops. Otherwise the
 * user confirms, a plugin delete event is queued if plugins are loaded, the child is removed, the
 * document is updated and the owning user palette is rebuilt. Access and index failures are
 * logged, and once the lock is taken the finally block releases it on every path, including the
 * early return.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimSubsystemHandle;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.projectmanager.VmSubsystemPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmSubsystemPaletteGroup;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

/**
 *  Remove a subsystem from the current palette icon in the palette bar
 */
public class VmRemoveSubsystem extends VmPaletteActionListener {
    
    public VmRemoveSubsystem(VmDockPanel dockPanel) {
        super(dockPanel);
    }
    
    public void actionPerformed(ActionEvent e) {
        VmButton button = updateSourceButton(e);
        removeSubsystem(button);
    }
    
    public void removeSubsystem(VmButton button) {
        // This is used to ensure that we reload this palette as needed below
        VmSubsystemPalette affectedPalette =
            (button instanceof VmSubsystemPaletteGroup.UserPaletteButton)
                ? ((VmSubsystemPaletteGroup.UserPaletteButton)button).getSubsystemPalette() : null;
        
        final VmSubmodel selected = button.getSubmodel();

        // A button with no submodel returns before the lock is taken, so no unlock is needed.
        if (selected == null) {
            return;
        }
        VmDocumentModel doc = (VmDocumentModel)selected.getDocument();
        WmiModelLock.writeLock(doc, true);
        
        try {
            // First check if the model is being referenced in another submodel
            String nameOfSource = selected.getModelName();
            // Only direct children of the document are scanned as possible users of the subsystem.
            int numChidren = doc.getChildCount();
            String parentSystem = null;
            for (int i = 0; i < numChidren; i++) {
                WmiModel current = doc.getChild(i);
                if (current instanceof VmSubmodel) {
                    VmSubmodel submodel = (VmSubmodel) current;
                    // The subsystem being removed is skipped, so an icon in its own diagram does
                    // not block removal.
                    if (submodel != selected) {
                        parentSystem =
                            containsReference(submodel.getDiagramCanvas(), nameOfSource);
                        // The first subsystem found holding a reference ends the scan, and only
                        // that one is named in the error.
                        if (parentSystem != null) {
                            break;
                        }
                    }
                }
            }
            if (parentSystem != null) {
                // Display an error dialog!
                Toolkit.getDefaultToolkit().beep();
                VmMessageDialog md = new VmMessageDialog(RESOURCES);
                md.setOptionType(0);
                md.setMessageType(102);
                md.setTitle("Remove_Subsystem_Error_Title");
                // The two arguments fill the message in order: the subsystem being removed, then
                // the subsystem that references it. For example, removing Gear while Drive's
                // diagram holds a Gear icon passes {"Gear", "Drive"}.
                md.setMessage("Remove_Subsystem_Error_Message",
                    new String[] { nameOfSource, parentSystem });
                md.showDialog();
                return;
            }

            // Only process plugin data if any plugins have been loaded
            MapleSimEditEvent editEvent = null;
            // The event is built before the confirmation dialog but queued only if the user
            // confirms, so a cancelled removal leaves no pending notification.
            if (MapleSimPluginFactory.getPluginCount() > 0) {
                MapleSimSubsystemHandle handle = VmPluginTools.createSubsystemHandle(selected);
                // A subsystem deleted event, queued only once the user confirms
                editEvent = new MapleSimEditEvent(handle,
                    MapleSimEditEvent.EventType.DeleteSubsystem);
                // Records the subsystem's name changing from its current value to null.
                editEvent.addUpdate(MapleSimEditEvent.UpdateType.SubsystemNameChange, nameOfSource, null);
            }
            // Else does not contain any reference, issue a warning just to check that the
            // user really wanted to remove the model!
            VmMessageDialog md2 = new VmMessageDialog(RESOURCES);
            md2.setOptionType(1);
            md2.setMessageType(105);
            md2.setTitle("Remove_Subsystem_Confirm_Title");
            md2.setMessage("Remove_Subsystem_Confirm_Message");
            int response = md2.showDialog();
            // A response of 0 is the only one that removes; any other response leaves the document
            // unchanged.
            if (response == 0) {
                if (editEvent != null) {
                    // The notification is queued before removeChild and update, so it is already
                    // pending when doc.update runs.
                    doc.addPendingEditNotification(editEvent);
                }
                doc.removeChild(selected);
                doc.update(_resources.getStringForKey("Remove_Subsystem_Undo"));
                // The palette rebuild runs only after a confirmed removal, and the inspector is
                // switched to Empty only when the frame has a dock panel.
                if (affectedPalette != null) {
                    // Re-initialize this palette as we want to clear up any leftover buttons
                    // and such after this button has been removed
                    affectedPalette.forcedReinit(doc);                   
                    VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
                    if (dockPanel != null) {
                        dockPanel.showInspector("Empty");
                    }
                }
            }
        } catch (WmiNoReadAccessException ex) {
            WmiErrorLog.log(ex);
        } catch (WmiNoWriteAccessException ex) {
            WmiErrorLog.log(ex);
        } catch (WmiNoUpdateAccessException ex) {
            WmiErrorLog.log(ex);
        } catch (WmiModelIndexOutOfBoundsException ex) {
            WmiErrorLog.log(ex);
        } finally {
            // Always perform this operation
            WmiModelLock.writeUnlock(doc);
        }
    }
    
    /**
     *  Check for reference to submodel.
     */
    private String containsReference(VmDiagramModel dm, String name) 
        throws WmiNoReadAccessException {
        String found = null;
        int numChidren = dm.getChildCount();
        // Only the diagram's direct children are checked.
        for (int i = 0; i < numChidren; i++) {
            WmiModel current = dm.getChild(i);
            if (current instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) current;
                // A name match counts as a reference; for example, name "Gear" matches an icon
                // whose model name is "Gear".
                if (name.equals(icon.getModelName())) {
                    // Record the name of the parent source model
                    WmiCompositeModel parent = dm.getParent();
                    // If the diagram's parent is not a VmSubmodel, a matching icon still ends the
                    // loop but null is returned, so removal is not blocked.
                    if (parent instanceof VmSubmodel) {
                        VmSubmodel parentSm = (VmSubmodel) parent;
                        found = parentSm.getModelName();
                    }
                    break;
                }
            }
        }
        return found;
    }
}
