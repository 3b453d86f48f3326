package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiAttributeKey;

/** 
 * This class encapsulates the property manager for an integer-valued attribute
 * of the MapleSim model.
 * 
 */
public class VmIntegerPropertyManager extends VmMapleSimPropertyManager {
	
	
	public VmIntegerPropertyManager(MapleSimECModel model, WmiAttributeKey key) {
		super(model, key);
	}
	

	protected Dag getDagForValue(Object value) {
		Dag result = null;
		// Only Integer values convert; any other value reads as null.
		if (value instanceof Integer) {
			result = DagUtil.createIntDag(((Integer)value).intValue());
		}
		return result;
	}


	protected Object getValueFromDag(Dag dag) {
		// A value that cannot be parsed gives null, so setProperty reports failure.
		return DagUtil.parseInt(dag);
	}

}
