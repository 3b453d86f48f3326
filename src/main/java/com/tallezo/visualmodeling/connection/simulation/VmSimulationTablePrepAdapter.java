package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;

/**
 * Subclass of the simulation prep, which takes the returned text
 * and uses the lookup table to turn it into Modelica. The new string is then added to the working graph.
 *
 */
public class VmSimulationTablePrepAdapter extends VmSimulationPrepKernelAdapter {
	
	private VmLookupTable _table;

	public VmSimulationTablePrepAdapter(VmSimulationGraph graph, VmLookupTable table) {
		super(graph);
		this._table = table;
	}

	/**
	 * Every insert, whether from a string Dag or from text, passes through the table lookup first.
	 */
	protected void doGraphInsert(String escapedDag) {
		String modelica = this._table.getModelica(escapedDag);
		super.doGraphInsert(modelica);
	}
}
