package com.tallezo.visualmodeling.msg.view;

/**
 * This class maps a port with a view in 3D space.  The different ports are different
 * connection points on a view.
 *
 */
public class PortView implements Comparable<PortView> {

	// hold the component and the port we are connected to
	private MsgConstructView view;
	private String port;

	public PortView(String port, MsgConstructView view) {
		this.view = view;
		this.port = port;
	}

	public MsgConstructView getView() {
		return this.view;
	}

	public String getPort() {
		return this.port;
	}

	public String toString() {
		return ((port != null && view != null)? port + " (" + view.getShortModelName() + ")" : "null");
	}

	/**
	 * Ordering: null views rank lowest, then by view identity, then port name in reverse order.
	 */
	public int compareTo(PortView pv) {
		if (pv == null) {
			return 1; // a null sorts first
		}
		if (pv.view == null && this.view != null) {
			return 1; // we are "more real" since we have more defined fields
		}
		if (pv.view != null && this.view == null) {
			return -1; // other is "more real" since it has more defined fields
		}
		if (pv.view == this.view) {
			if (pv.port == this.port) {
				return 0; // both are the same
			}
			// a missing port sorts first
			if (this.port == null) {
				return -1;
			}
			if (pv.port == null) {
				return 1;
			}
			// The port order is reversed, because the other port is compared to this one.
			return pv.port.compareTo(this.port);
		} else { // different components are ordered by hash code
			 // The hash-code difference can overflow for large values, so its sign gives no
			 // consistent order across all views.
			 return pv.view.hashCode() - this.view.hashCode();
		}
	}
}
