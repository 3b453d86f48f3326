/*
 * Answers reads of a multibody property by exporting the multibody system of the embedded
 * component's simulation document; set and reset return false. getProperty fetches the document
 * from the wrapped component, holds its read lock while a new exporter builds the system for the
 * document's default root subsystem name, and releases the lock in finally even if the export
 * throws.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.controller.file.VmExportModelica;
import com.tallezo.visualmodeling.model.VmDocumentModel;

/**
 * Manages access to 'MultiBody' embedded component properties.
 * 
 */
public class VmMultiBodyPropertyManager implements WmiPropertyManager {

    /**
     * Component whose simulation document is read on each call; assigned once in the constructor.
     */
    private MapleSimECModel _model;

    /**
     * Constructor.
     * 
     * @param model the embedded component from which to retrieve 'MultiBody' information.
     */
    public VmMultiBodyPropertyManager(MapleSimECModel model) {
        _model = model;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
     */
    public boolean setProperty(Object value) throws WmiBadPropertyValueException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }

    /**
     * Gets the active multibody system from the model containing this component
     * 
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
     */
    public Object getProperty() throws WmiPropertyException, WmiNoReadAccessException {
        // Stays null when the component has no simulation document, so callers get null rather
        // than an empty DAG.
        Dag dag = null;
        VmDocumentModel model = this._model.getSimulationModel();
        
        if (model != null) {
            // The export walks the document, so it runs only under the read lock, and the finally
            // below releases it on every path.
            WmiModelLock.readLock(model, true);
            try {
                VmExportModelica export = new VmExportModelica();
                dag = export.getMultiBodySystem(model, model.getDefaultRootSubsystemName());
            } finally {
                WmiModelLock.readUnlock(model);
            }
        }
        
        return dag;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
     */
    public boolean resetProperty() throws WmiPropertyException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }
}
