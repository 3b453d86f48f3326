package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiPropertyManager;

/*
 * Property manager for the 'dfp.full' system property.
 * 
 * Reading returns the property's value, "true" when it is not set.
 * Writing sets the property to the data of the given Dag.
 */
public class VmDfpDebugPropertyManager implements WmiPropertyManager {

	/*
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
	 */
	public Object getProperty() throws WmiPropertyException,
			WmiNoReadAccessException {

		// Get the dfp.full property.
		String property = System.getProperty("dfp.full");
		// An unset property reads as "true".
		if (property == null) property = "true";
		return DagUtil.createStringDag(property);
		
	}

	/*
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
	 */
	public boolean resetProperty() throws WmiPropertyException,
			WmiNoReadAccessException, WmiNoWriteAccessException {
		return false;
	}

	/*
	 * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
	 */
	public boolean setProperty(Object data) throws WmiBadPropertyValueException,
			WmiNoReadAccessException, WmiNoWriteAccessException {
       	String property =  null;
        
       	// Non-Dag input, or a Dag with no data, leaves the property unchanged but still reports
       	// success.
       	if(data instanceof Dag) {
            property = ((Dag)data).getData();
        } 
        
        if (property != null) {
        	System.setProperty("dfp.full", property);       	
        }
        
        return true;
	}

}
