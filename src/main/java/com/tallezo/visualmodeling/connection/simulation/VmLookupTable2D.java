package com.tallezo.visualmodeling.connection.simulation;

/**
 * Two-input table. The column is fixed at 0 and is not used in its output.
 */
public class VmLookupTable2D extends VmLookupTable
{
	public VmLookupTable2D(String classname, String datafile, int degree)
	{
		super(classname, datafile, 0, degree);
	}
	
	// the name of the variable parameters in the function call
	public String getVar()
	{
		// Returned as a single string so that it splices into the argument list as two arguments.
		return "u, v";
	}
	
	public String getModelicaPiecewise(String command)
	{
		// no piecewise form for 2D tables; use the blackbox form
		return getModelicaBlackbox(command);
	}
	
	public String getModelicaBlackbox(String command)
	{
		StringBuffer mbuff = new StringBuffer();
		
		// append the header
		mbuff.append("model ");
		mbuff.append(getClassName());
		mbuff.append(NEWLINE);
		
		// append the parameters
		mbuff.append("  Modelica.Blocks.Interfaces.RealInput u;");
		mbuff.append(NEWLINE);
		mbuff.append("  Modelica.Blocks.Interfaces.RealInput v;");
		mbuff.append(NEWLINE);
		mbuff.append("  Modelica.Blocks.Interfaces.RealOutput y;");
		mbuff.append(NEWLINE);
		
		// append the body
		mbuff.append("equation");
		mbuff.append(NEWLINE);
		mbuff.append("  y = MapleSim.Interpolate2D(\""+getDatafile()+"\", u, v, "+getDegree()+");");
		mbuff.append(NEWLINE);
		
		// append the footer
		mbuff.append("end ");
		mbuff.append(getClassName());
		mbuff.append(";");

		return mbuff.toString();
	}

	/**
	 * With this returning null, getCommand also yields null for 2D tables, even in full mode.
	 */
	public String getCommandString()
	{
		// no equivalent
		return null;
	}
}
