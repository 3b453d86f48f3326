/*
 * One-input lookup-table model keyed on the input u, with an extra skip-rows count that only the
 * blackbox form passes on. The piecewise form uses the given command as the equation for y, while
 * the blackbox form calls MapleSim.Interpolate1D on the data file.
 */
package com.tallezo.visualmodeling.connection.simulation;

public class VmLookupTable1D extends VmLookupTable
{
	/**
	 * Number of leading data rows to skip; 0 means none, and then the argument is omitted.
	 */
	private int _skip;
	
	public VmLookupTable1D(String classname, String datafile, int column, int degree, int skiprows)
	{
		super(classname, datafile, column, degree);
		_skip = skiprows;
	}
	
	// the name of the variable parameters in the function call
	public String getVar()
	{
		// Also the variable name put into the base class's Lookup1D command.
		return "u";
	}
	
	public int getSkipRows()
	{
		return _skip;
	}

	public String getModelicaPiecewise(String command)
	{
		StringBuffer mbuff = new StringBuffer();
		int degree = 0; 

		// fix the degree
		if (getDegree()==3)
		{
			degree = 2;
		}
		
		// append the header
		mbuff.append("model ");
		mbuff.append(getClassName());
		mbuff.append(NEWLINE);
		
		// append the parameters
		mbuff.append("  Modelica.Blocks.Interfaces.RealInput u;");
		mbuff.append(NEWLINE);
		mbuff.append("  Modelica.Blocks.Interfaces.RealOutput y;");
		mbuff.append(NEWLINE);
		
		// append the body
		mbuff.append("equation");
		mbuff.append(NEWLINE);
		// The command is inserted verbatim, so it must be a Modelica expression in u.
		mbuff.append("  y = "+command+";");
		mbuff.append(NEWLINE);
		
		// append the footer
		mbuff.append("end ");
		mbuff.append(getClassName());
		mbuff.append(";");
		
		return mbuff.toString();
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
		mbuff.append("  Modelica.Blocks.Interfaces.RealOutput y;");
		mbuff.append(NEWLINE);
		
		// append the body
		mbuff.append("equation");
		mbuff.append(NEWLINE);
		// For file "t.csv", column 2, degree 1 and skip 0 this gives y =
		// MapleSim.Interpolate1D("t.csv", u, 2, 1); and a skip of 3 adds ",3" before the closing
		// parenthesis.
		mbuff.append("  y = MapleSim.Interpolate1D(\""+getDatafile()+"\", u, "+getColumn()+", "+getDegree());
		if (getSkipRows()>0)
		{
			mbuff.append(","+getSkipRows());
		}
		mbuff.append(");");
		mbuff.append(NEWLINE);
		
		// append the footer
		mbuff.append("end ");
		mbuff.append(getClassName());
		mbuff.append(";");

		return mbuff.toString();
	}
}
