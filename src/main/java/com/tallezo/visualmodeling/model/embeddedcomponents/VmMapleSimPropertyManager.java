package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiPropertyManager;

/*
 * This class implements the template method pattern concept for property managers that
 * correspond with attributes on the model. 

 * Subclasses supply the code for converting between dags and attribute values on the model
 * by overriding 'getDagForValue' and 'getValueFromDag'.

 */
public abstract class VmMapleSimPropertyManager implements WmiPropertyManager {

	// Key that this property mgr corresponds to on the model
	protected WmiAttributeKey key;
	
	// Maplesim model
	protected MapleSimECModel model;
	
	// Constructor
	public VmMapleSimPropertyManager(MapleSimECModel model, WmiAttributeKey key){
		this.model = model;
		this.key = key;
	}
	
	
	/**
	 * Retrieves the dag for the attribute value of this property's key from the model.
	 * 
	 * @return The dag for the attribute value, null if there is no model or key.
	 */
	public Object getProperty() throws WmiNoReadAccessException {
		 Dag dag = null;
		 
		 // A missing model or key reads as null without asking the subclass.
		 if ((model != null) && (key != null)) {
			 Object value = model.getAttributesForRead().getAttribute(key);		 		 
			 dag = getDagForValue(value);
		 }

		 return dag;
	}

	/*
	 * Unsupported.
	 */
	public boolean resetProperty() throws WmiNoReadAccessException, WmiNoWriteAccessException {
		return false;
	}

	/**
	 * Sets the attribute of this property's key on the model. A dag argument is converted
	 * to an attribute value first; any other object is used as it is.
	 * 
	 * @param value The dag or value for the property. 
	 * 
	 * @return True - indicates that the property was successfully set.
	 */
	public boolean setProperty(Object value) throws WmiNoReadAccessException,
			WmiNoWriteAccessException {
	   	boolean isSuccess = false;
	   	
	   	// A null value is rejected up front, so subclasses never convert null.
	   	if ((model != null) && (key != null) && (value != null)){
	   		Object property = null;
	   		
		   	// Attempt to extract the actual attribute value from the dag.
		   	if (value instanceof Dag) {
		   		property = getValueFromDag((Dag) value);
		   	} else {
		   		// Values that are not Dags are stored unchecked, whatever their type.
		   		property = value;
		   	}

		   	// If we successfully extracted a value, update the attribute on the model.
		   	if (property != null) {
			   	model.addAttribute(key, property);
			   	isSuccess = true;
		   	}		
	   	}

	   	return isSuccess;
	}
	
	/**
	 * Converts a dag to an attribute value.
	 * 
	 * @param dag
	 * 
	 * @return the value, or null if the dag could not be converted.
	 */	
	protected abstract Object getValueFromDag(Dag dag);
	
	/**
	 * Converts an attribute value to a dag.
	 * 
	 * @param value
	 * 
	 * @return the dag for the value.
	 */
	protected abstract Dag getDagForValue(Object value);

}
