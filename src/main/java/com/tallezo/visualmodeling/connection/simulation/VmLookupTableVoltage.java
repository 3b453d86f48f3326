/*
 * Time-driven table exposed as an electrical voltage source between pins p and n. It inherits the
 * offset, start time and skip rows of the time table. Both model forms compute the time-shifted,
 * offset value y and impose it as the potential difference p.v - n.v, with p.i + n.i = 0 balancing
 * the pin currents.
 */
package com.tallezo.visualmodeling.connection.simulation;

public class VmLookupTableVoltage extends VmLookupTableTime
{
	public VmLookupTableVoltage(String classname, String datafile, int column, int degree, double offset, double startTime, int skiprows)
	{
		super(classname, datafile, column, degree, offset, startTime, skiprows);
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
		mbuff.append("  Modelica.Electrical.Analog.Interfaces.PositivePin p;");
		mbuff.append(NEWLINE);
		mbuff.append("  Modelica.Electrical.Analog.Interfaces.NegativePin n;");
		mbuff.append(NEWLINE);
		mbuff.append("  Real t, y;");
		mbuff.append(NEWLINE);
		
		// append the body
		mbuff.append("equation");
		mbuff.append(NEWLINE);
		mbuff.append("  t = time-("+getStartTime()+");");
		mbuff.append(NEWLINE);
		mbuff.append("  y = "+command+"+("+getOffset()+");");
		mbuff.append(NEWLINE);
		// Imposes y as the voltage across the pins and leaves the current free, unlike the current
		// table.
		mbuff.append("  p.v-n.v = y;");
		mbuff.append(NEWLINE);
		mbuff.append("  p.i + n.i = 0;");	
		mbuff.append(NEWLINE);
		
		// append the footer
		mbuff.append("end ");
		mbuff.append(getClassName());
		mbuff.append(";");
		
		return mbuff.toString();
	}
	
	public String getModelicaBlackbox(String command)
	{
		// With start time 1, offset 0, file "v.csv", column 2, degree 1 and skip 0 this yields "t
		// = time-(1.0);" and "y = 0.0+MapleSim.Interpolate1D("v.csv", t, 2, 1, 0);".
		return "model "+getClassName() +NEWLINE+ 	"  Modelica.Electrical.Analog.Interfaces.PositivePin p;" +NEWLINE+ 	"  Modelica.Electrical.Analog.Interfaces.NegativePin n;" +NEWLINE+ 	"  Real t, y;" +NEWLINE+ 	"equation"+NEWLINE+ 	"  t = time-("+getStartTime()+");" +NEWLINE+ 	"  y = "+getOffset()+"+MapleSim.Interpolate1D(\""+getDatafile()+"\", t, "+getColumn()+", "+getDegree()+", "+getSkipRows()+");" +NEWLINE+ 	"  p.v-n.v = y;" +NEWLINE+ 	"  p.i + n.i = 0;" +NEWLINE+ 	"end "+getClassName()+";";
	}
}
