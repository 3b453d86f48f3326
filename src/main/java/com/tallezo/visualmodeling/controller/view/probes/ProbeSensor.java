/*
 * Holds one sensor component's domain, connector names, port name and description, set once by the
 * constructor with no setters. The qualified sensor class name is derived from domain and sensor
 * name at construction. Equality compares all six strings, treating nulls consistently through a
 * shared helper.
 */
package com.tallezo.visualmodeling.controller.view.probes;

/// 
/// This class represents one of the sensor components.
/// 
public class ProbeSensor
{
	private static final String SENSORS = "Sensors.";
	
	private String _domain;
    private String _sensorClass;
	private String _connect1;
	private String _connect2;
    private String _portName;
    private String _description;

    
	/**
	 * Common constructor
	 */
	public ProbeSensor( String domain, String sensorName, String connect1, String connect2, String portName, String description)
	{
		_domain = domain;
        // Joined with no added separator: domain "X." and name "T" give "X.Sensors.T", and a null
        // domain gives "nullSensors.T".
        _sensorClass = domain + SENSORS + sensorName;
        _connect1 = connect1;
        _connect2 = connect2;
        _portName = portName;
        _description = description;
    }

	/**
	 * Textual representation
	 */
    public String toString()
    {
        // For class "X.Sensors.T", connectors "p" and "n" and port "a", this yields
        // "X.Sensors.T(p, n) - a"; the description is left out.
        return _sensorClass + "(" + _connect1 + ", " + _connect2 + ")" + " - " + _portName;
    }

    public boolean equals(Object o)
    {
    	if (!(o instanceof ProbeSensor))
    		return false;
    		
    	ProbeSensor other = (ProbeSensor)o;
    	return eq(this._domain, other._domain)  && 
    		   eq(this._sensorClass, other._sensorClass) &&
    		   eq(this._connect1, other._connect1) && 
    		   eq(this._connect2, other._connect2) && 
    		   eq(this._portName, other._portName) &&
    		   eq(this._description, other._description);
    }
    
    private static boolean eq(String s1, String s2)
    {
        // Two nulls count as equal, while a null never equals a non-null string.
        if (s1 == null || s2 == null)
        {
        	return (s1 == s2);
        }
        
        return s1.equals(s2);
    }
    
    public String getDomain()
    {
    	return this._domain;
    }

    public String getSensorClassName()
    {
    	return this._sensorClass;
    }    
    
    public String getPrimaryConnectorName()
    {
    	return this._connect1;    
	}
    
    public String getSecondaryConnectorName()
    {
    	return this._connect2;    
	}

    public String getPortName()
    {
    	return this._portName;    
	}

    public String getDecription()
    {
    	return this._description;
	}
}
