package com.tallezo.visualmodeling.msg.view;

/**
 * Holds a connection between a start and an end name within a part assembly view
 *
 */
public class MsgConnection {
	private MsgPartAssemblyView parent;
	
	private String startName;
	private String endName;
	
	public MsgConnection(MsgPartAssemblyView parent, String startName, String endName) {
		this.parent = parent;
		this.startName = startName;
		this.endName = endName;
	}
	
	public MsgPartAssemblyView getParent() {
		return parent;
	}
	
	public String getStartName() {
		return startName;
	}
	
	public String getEndName() {
		return endName;
	}
	
	/**
	 * A connection is usable only when both endpoint names and the parent assembly are set.
	 */
	public boolean isComplete() {
		return ((startName != null) && (endName != null) && (parent != null));
	}
}
