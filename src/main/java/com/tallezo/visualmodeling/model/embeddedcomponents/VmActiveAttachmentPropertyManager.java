/*
 * Exposes a component model's active attachment as a string-valued property, translating between
 * Dag values and the attachment name stored on the MapleSimECModel.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiPropertyManager;

public class VmActiveAttachmentPropertyManager implements WmiPropertyManager {
	private MapleSimECModel _model;
	
	public VmActiveAttachmentPropertyManager(MapleSimECModel model) {
		this._model = model;
	}
	/**
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
	 */
	public Object getProperty() throws WmiPropertyException,
			WmiNoReadAccessException {
		// A null or empty name reads as no value, so getProperty returns null rather than an empty
		// string Dag.
		String attachmentName = _model.getActiveAttachment();
        if (attachmentName == null || attachmentName.length() == 0) {
            attachmentName = null;
        }
        
        return (attachmentName != null ? DagUtil.createStringDag(attachmentName) : null); 
	}

	/**
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
	 */
	public boolean resetProperty() throws WmiPropertyException,
			WmiNoReadAccessException, WmiNoWriteAccessException {
		// Clearing needs no checks and is reported as a change.
		_model.setActiveAttachment(null);
		return true;
	}

	/**
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
	 */
	public boolean setProperty(Object value)
			throws WmiBadPropertyValueException, WmiNoReadAccessException,
			WmiNoWriteAccessException {
		boolean didChange = false;
        
        String attachmentName = null;
        // Accepts only a string Dag, and only when the simulation model exists and holds an
        // attachment by that name; anything else leaves the active attachment as it was and
        // returns false.
        if (value instanceof Dag) {
            Dag dag = (Dag) value;
            if (DagUtil.isString(dag)) {
            	attachmentName = dag.getData();
            }
        }
        if (attachmentName != null && _model.getSimulationModel() != null && _model.getSimulationModel().getAttachment(attachmentName) != null) {
            _model.setActiveAttachment(attachmentName);
            didChange = true;
        }
        
		return didChange;
	}

}
