/*
 * A navigation toolbar tied to one MapleSim embedded component view. Before a component path is
 * set, it points itself at that view's simulation document. When the path changes, it writes the
 * path and the active submodel's name back into the embedded component model. The view's resync
 * step calls setComponent. updatePath locks both documents, records the path and then updates the
 * outer document.
 */
package com.tallezo.visualmodeling.view.embeddedcomponents;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.embeddedcomponents.MapleSimECModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

public class VmMapleSimECNavigator extends VmNavigationToolbar {

    private static final long serialVersionUID = -2019481104458147016L;
    /**
     * The embedded component view whose simulation document this toolbar navigates and whose model
     * receives path changes.
     */
    private MapleSimECView _source;

    public VmMapleSimECNavigator(MapleSimECView source) {
        this._source = source;
    }


    public void setComponent(String modelPath) {
        VmDocumentView targetDocView = this._source.getSimulationDocumentView();
        if (targetDocView != this.getActiveDocument()) {
            // The toolbar must refer to the simulation document before
            // a path can be set.
            this.setActiveDocumentView(targetDocView);
        }
        super.setComponent(modelPath);
    }


    /**
     * overridden to resolve a MapleSim Path
     */
    public void updatePath(String modelPath) {

        super.updatePath(modelPath);

        WmiMathDocumentView ecDocView = this._source.getDocumentView();
        VmDocumentView submodelDocView = this._source.getSimulationDocumentView();
        if (ecDocView != null) {
            WmiMathDocumentModel ecDoc = (WmiMathDocumentModel) ecDocView.getModel();
            VmDocumentModel modelDoc = (VmDocumentModel) submodelDocView.getModel();
            if (ecDoc != null) {
                // The outer document is write-locked because setComponentPath changes the embedded
                // component model it contains. The simulation document is read-locked while the
                // active submodel's name is read.
                WmiModelLock.writeLock(ecDoc, true);
                WmiModelLock.readLock(modelDoc, true);
                try {
                    WmiModel model = this._source.getModel();
                    if (model instanceof MapleSimECModel) {
                        VmSubmodel submodel = this.getActiveSubmodel();
                        String name = null;
                        // With no active submodel, name stays null and the path is stored with a
                        // null name.
                        if (submodel != null) {
                            name = submodel.getModelName();
                        }
                        ((MapleSimECModel) model).setComponentPath(modelPath, name);
                    }
                    // The outer document processes the changed component path while the write lock
                    // is still held.
                    ecDoc.update(null);
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    // Both locks are released in finally, so an access exception logged above
                    // leaves neither document locked.
                    WmiModelLock.writeUnlock(ecDoc);
                    WmiModelLock.readUnlock(modelDoc);
                }
            }
        }
    }

}
