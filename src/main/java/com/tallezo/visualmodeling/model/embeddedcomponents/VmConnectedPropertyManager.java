package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/** 
 * This class encapsulates the read-only property manager that reports whether
 * a simulation model is connected.
 * 
 */
public class VmConnectedPropertyManager extends VmMapleSimPropertyManager {
	
	
	/**
	 * No attribute key is passed, so the inherited read and write of attributes never run; this
	 * class overrides getProperty.
	 */
	public VmConnectedPropertyManager(MapleSimECModel model) {
		super(model, null);
	}


	/*
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
	 */
	public Object getProperty() throws WmiNoReadAccessException {
		// Reported as the name true or false, not as a string.
		return DagUtil.createNameDag(model.hasSimulationModel() ? "true" : "false");
	}


	/*
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
	 */
	public boolean setProperty(Object dag) {
		return false;
	}

	protected Dag getDagForValue(Object value) {
		return null;
	}


	protected Object getValueFromDag(Dag dag) {
		return null;
	}

}
