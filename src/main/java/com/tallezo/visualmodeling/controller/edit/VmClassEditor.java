/*
 * Opens the class editor for the class marked active in the navigation toolbar. getSubmodel looks
 * up that class id among the active document's submodels under a read lock. doCommand edits the
 * submodel it finds, and isEnabled enables the command only when the lookup succeeds.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.controller.palettes.VmEditClass;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.event.ActionEvent;

/**
 * Edit the class of the model in the active window.
 *
 */
public class VmClassEditor extends VmEditCommand {

    private static final long serialVersionUID = -5072631221499814039L;

    public VmClassEditor() {
        super("Edit.ClassEditor");
    }
    
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmSubmodel subModel = getSubmodel();
        if (subModel != null) {
            VmEditClass.editClass(subModel);
        }
    }
    
    /**
     * Repeats the full lookup, lock included, each time enablement is queried.
     */
    public boolean isEnabled(WmiView view) {
        return getSubmodel() != null;
    }
    
    
    /**
     * Get the submodel in the active window.
     * 
     * @return a VmSubmodel, or null if there is no active class
     */
    private VmSubmodel getSubmodel() {
        VmSubmodel subModel = null;
        VmNavigationToolbar navTool = VisualModelerFrameWindow.getNavigationToolbar();
        if (navTool != null) {
            String moduleId = navTool.getActiveClass();
            if (moduleId != null) {
                // The cast requires the active document's model to be a VmDocumentModel.
                VmDocumentModel docModel = (VmDocumentModel) navTool.getActiveDocument().getModel();
                // The lock is taken before the try, so the finally releases only a lock that was
                // actually acquired.
                WmiModelLock.readLock(docModel, true);
                try {
                    subModel = docModel.getSubmodel(moduleId);
                } catch (WmiNoReadAccessException ex) {
                    WmiErrorLog.log(ex);
                } finally {
                    WmiModelLock.readUnlock(docModel);
                }
            }
        }
        return subModel;
    }
}
