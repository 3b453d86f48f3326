/*
 * Exposes a MapleSimECModel's active subsystem as a string property. It accepts and reports only
 * names found in the model's subsystem list for the current simulation document, read under that
 * document's read lock. Reset is not supported and returns false.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.model.VmDocumentModel;

public class VmActiveSubsystemPropertyManager implements WmiPropertyManager {
	
	private MapleSimECModel _model;

	
	public VmActiveSubsystemPropertyManager(MapleSimECModel model) {
		this._model = model;
	}

	
	public boolean setProperty(Object value) throws WmiBadPropertyValueException, WmiNoReadAccessException, WmiNoWriteAccessException {
        boolean didChange = false;
        
        // Any Dag's data is taken as the name; an empty or missing name clears the selection and
        // counts as a change.
        String subsystem = null;
        if (value instanceof Dag) {
            Dag dag = (Dag) value;
            subsystem = dag.getData();
        }
        
        if (subsystem == null || subsystem.length() == 0) {
            _model.setActiveSubsystem("");
            didChange = true;
        } else {
            VmDocumentModel simulationModel = _model.getSimulationModel();
            if (simulationModel != null) {
                WmiModelLock.readLock(simulationModel, true);
                try {
                    // The name is only checked while the lock is held; the active subsystem is set
                    // after the lock is released. An unknown name or a missing simulation model
                    // leaves it unchanged and returns false.
                    if (_model.getSubsystemNames(simulationModel).contains(subsystem)) {
                    	didChange = true;
                    }
                } finally {
                    WmiModelLock.readUnlock(simulationModel);
                }
            }
            if (didChange) {
            	_model.setActiveSubsystem(subsystem);
            	didChange = true;
            }
        }
        
        return didChange;        
	}
	

    
    public boolean resetProperty() throws WmiPropertyException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }
	
	
    public Object getProperty() throws WmiPropertyException, WmiNoReadAccessException {
        String subsystem = _model.getActiveSubsystem();
        // A null selection reads as an empty string, and so does a name that no longer appears in
        // the list or a missing simulation model.
        if (subsystem == null) {
        	subsystem = "";
        }
        else {
            boolean exists = false;
        	
            // Ensure that the name still exists.
            VmDocumentModel simulationModel = _model.getSimulationModel();
            if (simulationModel != null) {
                WmiModelLock.readLock(simulationModel, true);
                try {
                	if (_model.getSubsystemNames(simulationModel).contains(subsystem)) {
                		exists = true;
                	}
                } finally {
                    WmiModelLock.readUnlock(simulationModel);
                }
            }
            
            if (!exists) {
            	subsystem = ""; 
            }
        }
        
        return DagUtil.createStringDag(subsystem); 
    }
}
