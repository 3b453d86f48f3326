package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;
import com.tallezo.worksheet.io.WmiExcelUtils;

/**
 * The VmSimulationPrepKernelAdapter handle communication with the Maple kernel as part of the simulation
 * process - its job is to prepare the data structures for simulation, like the equations.
 * This class listens to the Maple kernel, and waits for computations to complete.
 */
public class VmSimulationPrepKernelAdapter extends VmKernelAdapter implements VmFrameWindow.VmKernelShutdownListener {
	private static final boolean VERBOSE_LOGGING = false;
	
	/** 'true' if the asynchronous computation represented by this simulation is done. */
	private boolean _computationDone = false;
	/**
	 * Error Dag from the last kernel error event; reset() does not clear it.
	 */
	private Dag _computationerror = null;
	private String _result;
	private Dag _dagResult;
	private boolean _doGraphInsert;
	private VmSimulationGraph _graph;
	private boolean _aborted = false;
	/**
	 * Set on EVALSTART; an EVALEND or INTERRUPT is ignored until this is true, so a stray end
	 * event cannot mark the computation done.
	 */
	private boolean _inprogress = false;
	
	/**
	 * Create the new adapter, indicating it's corresponding simulation. The new adapter will insert the result (if any) into the provided simulation.
	 * @param graph The simulation graph associated with this adapter.
	 */
	public VmSimulationPrepKernelAdapter(VmSimulationGraph graph) {
		this(graph, true);
	}

	/**
	 * Create the new adapter, indicating it's corresponding simulation, and if it should add the result to the simulation
	 * @param graph The simulation graph associated with this adapter.
	 * @param doGraphAdd Whether results are added to the graph.
	 */
	public VmSimulationPrepKernelAdapter(VmSimulationGraph graph, boolean doGraphAdd) {
		super();
		_graph = graph;
		_doGraphInsert = doGraphAdd;
	}

	/**
	 * Clears the done and in-progress flags so the adapter can be reused; the results, the error
	 * and the aborted flag are kept.
	 */
	public void reset() {
		_computationDone = false;
		_inprogress = false;
	}

	/**
	 * Extract the string result -- this is used for retrieving temporary results, to be added to the main result in another way.
	 * @return If the result is some kind of sting - the dag is raw, without the Modelica separators.
	 */
	public String getTextResult() {
		return _result;
	}
	
	/**
	 * Retrieve the resulting Dag object. Can happen as a result when there was no translation for the result type.
	 * @return Returns the form of the result Dag, if available. Null otherwise.
	 */
	public Dag getDagResult() {
		return _dagResult;
	}
	
	
	/**
	 * ProcessError - handles Kernel Errors
	 */
	public boolean processError(KernelEvent kernelEvent) {
		Dag errorDag;

		errorDag = kernelEvent.getDag();
		this.setComputationError(errorDag);
		return true;
	}

	/**
	 * processRealMath - handle the result (or part of the result) from a Maple kernel evaluation
	 * Extract the data from it, which is either a string or a dag
	 * Call the generic method to deal with each case.
	 */
	public boolean processRealMath(KernelEvent kernelEvent) {
		Dag result;
		boolean handled = true;
		
		result = kernelEvent.getDag();
		// The Dag is normalized and unwrapped from its print form before its type is checked, so
		// the checks below see the semantic data.
		result = DagBuilder.normalize(result);
		result = DagUtil.getSemanticDataFromPrintslash(result);

		// Type checks run in order: 30 is stored only, 7 is stored as text and inserted only if
		// _doGraphInsert is set, and anything else falls through to the insert flag.
		if (result.getType() == 30) {
			// kept as a Dag result, not inserted into the graph
			_dagResult = result;
		} else if (result.getType() == 7) {
			// a string result - its raw data is kept as the text result and, if requested, inserted into the graph
			String rawData = result.getData();
			if (_doGraphInsert) {
				doGraphInsert(rawData);
			}
			_result = rawData;
		} else if (_doGraphInsert) {
			handled = processText(kernelEvent);
		} else {
			// the call requested that the result not be added to the graph, so the data must just be extracted
			_dagResult = result;
		}
		return handled;
	}

	/**
	 * processComputationStateChange - tracks the start and end of evaluations
	 */
	public boolean processComputationStateChange(KernelEvent kernelEvent) {
		String state = kernelEvent.getStreamName(); // "EVALSTART"/"EVALEND"/"INTERRUPT"
		if (state != null) {
			// These are reference comparisons, so they match only when the stream name is the same
			// String instance as the literal.
			if (state == "INTERRUPT" || state == "EVALEND") {
				if (_inprogress) {
					// only complete an evaluation that was seen to start
					setComputationDone(true);
				}
			} else if (state == "EVALSTART") {
				_inprogress = true;
			}
		}
		return true;
	}

	public boolean processLicense(KernelEvent kernelEvent) {
		// Don't handle licence information
		return false;
	}

	public boolean processExcelImport(KernelEvent kernelEvent) {
		Dag extracted = WmiExcelUtils.importExcel(kernelEvent.getDag(), null);
		if (extracted != null) {
			kernelEvent.setResponseAsDag(extracted);
		}
		return true;
	}
	
	/**
	 * INFO events go to the frame window only and leave _result unchanged; all other streams
	 * replace _result.
	 */
	public boolean processText(KernelEvent kernelEvent) {
		String result = null;
		if ("INFO".equals(kernelEvent.getStreamName())) {
			VmFrameWindow frameWindow = getFrameWindow();
			frameWindow.evaluationInfoUpdate(kernelEvent.getDag());
		} else {
			result = DagBuilder.lPrint(kernelEvent.getDag());
			// A quoted result loses its first and last characters, e.g. "\"x=1\"" becomes "x=1".
			// The closing quote is assumed to be present.
			if (result.startsWith("\"")) {
				result = result.substring(1, result.length() - 1);
			}
			if (_doGraphInsert) {
				doGraphInsert(result);
			}
			_result = result;
		}
		return true;
	}

	/**
	 * Add the new literal to the simulation associated with the adapter
	 * @param escaped Text of the result
	 */
	protected void doGraphInsert(String escaped) {
		_graph.addLiteral(escaped);
	}
	
	/**
	 * Takes the lock and calls notifyAll so that threads waiting on this adapter see the new
	 * state.
	 */
	public void setComputationDone(boolean arg) {
		synchronized(this) {
			this._computationDone = arg;
			notifyAll();
		}
    }
	
	public void setComputationError(Dag error) {
		_computationerror = error;
    }
	
	/**
	 * Reads the flag without taking the lock.
	 */
	public boolean isComplete() {
    	return this._computationDone;
    }

	public Dag getError() {
		return _computationerror;
	}
	
	public boolean wasAborted() {
		return _aborted;
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.components.VmFrameWindow.VmKernelShutdownListener#notifyKernelShutdown()
	 */
	public void notifyKernelShutdown() {
		synchronized (this) {
			_computationDone = true;
			_dagResult = null;
			_result = null;
			_aborted = true;
			notifyAll();
		}		
	}
	
}
