/*
 * Formats a Dag as an inline, escaped LPrint string: print first rewrites the Dag through the
 * inherited update and then appends DagBuilder.lPrint output to the buffer. The shared print
 * options are built once in the static initializer.
 */
package com.tallezo.visualmodeling.connection;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;

/**
 * Formatter specifically designed for generating LPrint-format expressions
 * from the VM engine.
 * 
 *
 */
public class VmDFPDagFormatter extends VmTableRefAdjustor {
	
	private static final WmiLPrintOptions PRINT_OPTIONS;
	
	/**
	 * Defaults to true; only the one-argument constructor changes it, and applyNameFormatting
	 * reports it.
	 */
	private boolean _applyNameFormatting = true;

	static {
		PRINT_OPTIONS = new WmiLPrintOptions();
		PRINT_OPTIONS.setInLineIfPossible(true);
		PRINT_OPTIONS.setEscapeResult(true);
	}
	
	public VmDFPDagFormatter() {		
	}
	
	public VmDFPDagFormatter(boolean applyNameFormatting) {
		this._applyNameFormatting = applyNameFormatting;
	}
	
	public void print(Dag dag, StringBuffer dest) {
		dag = update(dag);
		dest.append(DagBuilder.lPrint(dag, PRINT_OPTIONS));
	}

	@Override
	protected boolean applyNameFormatting() {
		return _applyNameFormatting;
	}
}
