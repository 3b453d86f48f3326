package com.tallezo.visualmodeling.connection.simulation;

/**
 * VmExportConstants is an interface that defines constants needed by objects that create
 * modelica code and applications that build simulations from models.
 */
public interface VmExportConstants {

	/**
	 * Platform line separator, read once when the interface is loaded.
	 */
	public static final String NEWLINE = System.getProperty("line.separator");
	public static final String INDENT = "    ";

}
