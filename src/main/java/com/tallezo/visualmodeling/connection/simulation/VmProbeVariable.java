/*
 * Wraps a variable name: adding a prefix returns a new instance, and equality compares names.
 */
package com.tallezo.visualmodeling.connection.simulation;

public class VmProbeVariable
{
	private String _name;

	public VmProbeVariable(String name)
	{
		_name = name;
	}
	
	public VmProbeVariable addPrefix(String prefix)
	{
		// Leaves this instance unchanged; prefix "a." and name "x" give "a.x".
		return new VmProbeVariable(prefix+_name);
	}

	public String toString()
	{
		return _name;
	}

	public boolean equals(Object other)
	{
		if (!(other instanceof VmProbeVariable))
		{
			return false;
		}
		
		return _name.equals(((VmProbeVariable)other)._name);
	}
	
	protected String getName()
	{
		return _name;
	}
}
