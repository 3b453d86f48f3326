package com.tallezo.visualmodeling.connection.simulation;

import java.util.Map;

/**
 * Data listener should be registered to a simulation for some call back when the simulation is ends.
 *
 */
public interface VmDataListener {
	/**
	 * Notifies the simulation has finished and allows some results
	 * process. 
	 * @param simulation has data 
	 */
	public void notifyDataReady(VmSimulation simulation);
	
	/**
	 * Provided required ports.  
	 */
	public Map<String, RequiredData> requiredPorts();
	
	/**
	 * Kind of data a listener needs recorded for a port.
	 */
	public enum RequiredData { POSITION, POSITION_AND_ORIENTATION, VECTOR3 }

}
