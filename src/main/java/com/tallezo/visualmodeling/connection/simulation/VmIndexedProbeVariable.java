package com.tallezo.visualmodeling.connection.simulation;

/** This class represents a probe variable with an array index.
 */
public class VmIndexedProbeVariable extends VmProbeVariable {

	private int _index;

	public VmIndexedProbeVariable(String variableName, int index) {
		super(variableName);
		_index = index;
	}

	/** Overridden to add a prefix to the probe variable name, but preserving the index. */
	public VmProbeVariable addPrefix(String prefix) {
		// The prefix is prepended directly with no separator, so the caller must supply any "." or
		// "::" it needs.
		return new VmIndexedProbeVariable(prefix + getName(), _index);
	}

	public boolean equals(Object object) {
		// A plain VmProbeVariable never equals an indexed one here. No hashCode override is
		// visible in this class, so hash-based use depends on the superclass.
		if (! (object instanceof VmIndexedProbeVariable)) {
			return false;
		}

		VmIndexedProbeVariable var = (VmIndexedProbeVariable) object;
		return (this.getName().equals(var.getName()) && (_index == var._index));
	}

	public String toString() {
		return super.toString() + "[" + _index + "]";
	}
}
