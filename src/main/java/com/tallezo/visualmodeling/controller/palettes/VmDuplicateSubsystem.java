/*
 * Copies a subsystem chosen from a palette popup into a new subsystem of the same document. The
 * source is written to a Dag and read back into a fresh VmSubmodel, which gets the source's
 * display name and Modelica text and is then appended to the document and synced. A custom
 * attachment stored under the old model name is then copied under the new one. All of this runs
 * under the document's write lock, which the finally block releases.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.io.reader.VmDagReader;
import com.tallezo.visualmodeling.io.writer.VmDagWriter;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.event.ActionEvent;
import java.io.IOException;

public class VmDuplicateSubsystem extends VmPaletteActionListener {
    
    public VmDuplicateSubsystem(VmDockPanel dockPanel) {
        super(dockPanel);
    }
    
    public void actionPerformed(ActionEvent e) {
        VmButton button = updateSourceButton(e);

        duplicateSubsystem(button);
    }
    
    /**
     *  This essentially does a Dag read/write operation to create an exact
     *  duplicate of the subsystem of the button that was clicked on in the palette.
     */
    public void duplicateSubsystem(VmButton button) {
        // A button with no submodel is ignored before any lock is taken.
        VmSubmodel sm = button.getSubmodel();
        if (sm == null) {
            return;
        }
        VmDocumentModel doc = (VmDocumentModel)sm.getDocument();
        String smDisplayName = VmRenameSubsystem.getModelName(sm);
        WmiModelLock.writeLock(doc, true);
        try {
            String oldName = sm.getModelName();
            // Writing the source to a Dag and loading it into the empty submodel is what
            // reproduces the subsystem's content.
            Dag dag = VmDagWriter.createDag(sm);
            VmSubmodel newSm = new VmSubmodel(doc);
            VmDagReader.loadModel(dag, newSm);
            newSm.setModelName(smDisplayName);
            WmiAttributeSet attr = sm.getAttributesForRead();
            if (attr instanceof VmSubmodel.VmSubmodelAttributeSet) {
                String modelica = ((VmSubmodel.VmSubmodelAttributeSet)attr).getModelica();
                // The source's Modelica text is kept on the copy as the sourceModelica attribute,
                // but only when the source's attributes are a VmSubmodelAttributeSet.
                newSm.addAttribute("sourceModelica", modelica);
            }
            doc.appendChild(newSm);
            newSm.syncModelica();
            // Read after appending and syncing, so the attachment key uses whatever name the copy
            // has at that point rather than assuming it is still smDisplayName.
            String newName = newSm.getModelName();
            
            // Attachments are keyed as "Custom:" plus the model name. For example, a source named
            // Motor with an attachment Custom:Motor gives the copy a new attachment Custom:<new
            // name> with the same extension and data.
            VmAttachment modelAtt = doc.getAttachment("Custom:" + oldName);
            if (modelAtt != null) {
                byte[] data = modelAtt.getData();
                String ext = modelAtt.getExtension();
                doc.attachDocument(new VmAttachment("Custom:" + newName, ext, data, doc));
            }
            
            // Update this doc view to reflect the added subsystem
            doc.update(_resources.getStringForKey("User-Palette-Button-Popup.Duplicate.undo"));
        } catch (WmiNoReadAccessException ex) {
            WmiErrorLog.log(ex);
        } catch (WmiNoWriteAccessException ex) {
            WmiErrorLog.log(ex);
        } catch (WmiNoUpdateAccessException ex) {
            WmiErrorLog.log(ex);
        } catch (IOException io) {
            WmiErrorLog.log(io);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }
}
