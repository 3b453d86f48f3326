package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;

import java.util.List;

/** This interface is used by graph simulation processors to modify a graph prior to exporting it.
 */
public interface VmGraphFilter {

	/** Modifies the passed-in simulation graph. Other graphs represent options; these also may be modified.
	 */
	public void apply(VmSimulationGraph mainGraph, List<VmSimulationGraph> options);
}
