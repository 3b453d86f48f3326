package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;

/** This class represents a connection between components within a model hierarchy.
 *  Connection edges map to instances of this class.
 */
public class VmGraphConnection implements VmExportConstants {

	private String _connectFrom = null;
	private String _connectTo = null;

	public VmGraphConnection(String from, String to) {
		_connectFrom = from;
		_connectTo = to;
	}

	public String getFrom() { return _connectFrom; }
	public String getTo() { return _connectTo; }

	public boolean equals(Object object) {
		boolean result = false;
		if (object instanceof VmGraphConnection) {
			VmGraphConnection vmConnection = (VmGraphConnection) object;
			// Connections with a null endpoint never equal anything, themselves included.
			if ((_connectFrom != null) && (_connectTo != null)) {
				result = _connectFrom.equals(vmConnection._connectFrom) &&
					_connectTo.equals(vmConnection._connectTo);
			}
		}
		return result;
	}

	public int hashCode() {
		// Throws NullPointerException if either endpoint is null. XOR gives a->b and b->a the same
		// hash, although equals still tells the two directions apart.
		return _connectFrom.hashCode() ^ _connectTo.hashCode();
	}

	/** Prints a representation of this connection compatible with the passed-in flavor.
	 *  A graph is output as a list of connections.
	 */
	public void toString(String flavor, StringBuffer buffer) {
		if (flavor.equals("mo")) {
			buffer.append("    ");
			buffer.append("connect(");
			buffer.append(VmModelicaNameFormatter.formatName(_connectFrom));
			buffer.append(",");
			buffer.append(VmModelicaNameFormatter.formatName(_connectTo));
			buffer.append(");");
			buffer.append(NEWLINE);

		} else if (flavor.equals("dfp")) {
			// DFP output of connections is not supported
			System.err.println("GraphConnection toString:  dfp flavor not supported...");
		}
	}

	public String getConnectFrom () {return _connectFrom;}
	public String getConnectTo  () {return _connectTo;}

	public void setConnectFrom (String from) {_connectFrom = from;}
	public void setConnectTo   (String to  ) {_connectTo   = to;}

}
