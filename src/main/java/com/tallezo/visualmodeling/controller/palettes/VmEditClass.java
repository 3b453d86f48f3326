package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 *  Sets up a document view to allow the user to edit the implementation
 *  of the Subsystem as a layer of the root system.
 */
public class VmEditClass extends VmPaletteActionListener {

    public VmEditClass(VmDockPanel dockPanel) {
        super(dockPanel);
    }
    
    /**
     * If the popup's button has no subsystem, nothing is opened.
     */
    public void actionPerformed(ActionEvent e) {	
        VmButton button = updateSourceButton(e);
        VmSubmodel model = button.getSubmodel();
        if (model != null) {
            VmEditClass.editClass(model);
        }
    }
    
    /**
     * Opens a new class editor view for the subsystem and makes it the active document.
     */
    public static void editClass(VmSubmodel model) {
        VmDocumentView classEdit = new VmClassEditorView(model);

        // The view is activated before its layer and model are set, and the lock is only taken for
        // that second step.
        VisualModelerFrameWindow.setActiveDocument(classEdit);
        // Set the active layer to the top level system and make the
        // selected Subsystem the active model
        VmDocumentModel doc = (VmDocumentModel)model.getDocument();
        WmiModelLock.writeLock(doc, true);
        try {
            classEdit.setActiveLayer(0);
            // The active model is the subsystem's child index within the document.
            classEdit.setActiveModel(doc.indexOf(model));            
        } catch (WmiNoReadAccessException ex) {
            WmiErrorLog.log(ex);
        } catch (WmiNoWriteAccessException ex) {
            WmiErrorLog.log(ex);
        } finally {
            WmiModelLock.writeUnlock(doc);   
        }
    }
    
    /**
     *  A document view that keeps track of the subsystem being edited.
     */
    public static class VmClassEditorView extends VmDocumentView {
        private static final long serialVersionUID = 5257113040090128866L;
        
        private VmSubmodel _sm;
        
        /**
         * The view shows the subsystem's whole document, while _sm remembers which subsystem is
         * being edited.
         */
        protected VmClassEditorView(VmSubmodel model) {
            super((VmDocumentModel)model.getDocument());
            _sm = model;
        }
        
        public VmSubmodel getActiveSubmodel() {
            return _sm;
        }
        
        public String getActiveSubmodelName() throws WmiNoReadAccessException {
            return _sm.getModelName();
        }
    }
}
