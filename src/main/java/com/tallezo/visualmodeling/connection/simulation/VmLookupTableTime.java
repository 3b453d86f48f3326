/*
 * Time-driven lookup table with no inputs: the output y is read from the data file at the shifted
 * time t = time - startTime, plus a constant offset. Offset, start time and skip rows are kept
 * here and exposed through getters, so the voltage and current subclasses can reuse them in their
 * own equations. As in the other tables, the piecewise form embeds a given command and the
 * blackbox form calls MapleSim.Interpolate1D.
 */
package com.tallezo.visualmodeling.connection.simulation;

public class VmLookupTableTime extends VmLookupTable {
    private double _offset;
    private double _startTime;
    private int _skip;

    public VmLookupTableTime(String classname, String datafile, int column, int degree, double offset, double startTime, int skiprows) {
        super(classname, datafile, column, degree);
        _offset = offset;
        _startTime = startTime;
        _skip = skiprows;
    }

    public String getVar() {
        // Names the time variable for the base class's Lookup1D command, and the subclasses
        // inherit this name.
        return "t";
    }

    public int getSkipRows() {
        return _skip;
    }

    public String getModelicaPiecewise(String command) {
        StringBuffer mbuff = new StringBuffer();
        int degree = 0;

        // fix the degree
        if (getDegree() == 3) {
            degree = 2;
        }

        // append the header
        mbuff.append("model ");
        mbuff.append(getClassName());
        mbuff.append(NEWLINE);

        // append the parameters
        mbuff.append("  Modelica.Blocks.Interfaces.RealOutput y;");
        mbuff.append(NEWLINE);
        mbuff.append("  Real t;");
        mbuff.append(NEWLINE);

        // append the body
        mbuff.append("equation");
        mbuff.append(NEWLINE);
        // Doubles print in Java form, so a start time of 0.5 and an offset of 2 give "t =
        // time-(0.5);" and "y = <command>+(2.0);". The parentheses keep negative values valid.
        mbuff.append("  t = time-(" + _startTime + ");");
        mbuff.append(NEWLINE);
        mbuff.append("  y = " + command + "+(" + _offset + ");");
        mbuff.append(NEWLINE);

        // append the footer
        mbuff.append("end ");
        mbuff.append(getClassName());
        mbuff.append(";");

        return mbuff.toString();
    }

    public String getModelicaBlackbox(String command) {
            StringBuffer mbuff = new StringBuffer();

            // append the header
            mbuff.append("model ");
            mbuff.append(getClassName());
            mbuff.append(NEWLINE);

            // append the parameters
            mbuff.append("  Modelica.Blocks.Interfaces.RealOutput y;");
            mbuff.append(NEWLINE);
            mbuff.append("  Real t;");
            mbuff.append(NEWLINE);

            // append the body
            mbuff.append("equation");
            mbuff.append(NEWLINE);
            mbuff.append("  t = time-(" + _startTime + ");");
            mbuff.append(NEWLINE);
            // Unlike the piecewise form, the offset comes first here, and skip rows are appended
            // only when positive. For example offset 0, file "s.csv", column 1, degree 3 and skip
            // 2 give y = 0.0+MapleSim.Interpolate1D("s.csv", t, 1, 3,2);.
            mbuff.append("  y = " + _offset + "+MapleSim.Interpolate1D(\"" + getDatafile() + "\", t, " + getColumn() + ", " + getDegree());
            if (getSkipRows() > 0) {
                mbuff.append("," + getSkipRows());
            }
            mbuff.append(");");
            mbuff.append(NEWLINE);

            // append the footer
            mbuff.append("end ");
            mbuff.append(getClassName());
            mbuff.append(";");

            return mbuff.toString();
    }

    public double getOffset() {
        return _offset;
    }

    public double getStartTime() {
        return _startTime;
    }
}
