/*
 * Collects a subsystem of components, boundary names and a simulation graph, then builds the
 * kernel input that turns them into generated model text. Each instance takes a class name from a
 * static counter, such as "DFPSubsys1". Callers add components, nodes, connections and probes,
 * register boundaries through addBoundary, and then call generateModelica. That call builds the
 * input with getInput, which may rename components and rewrite the caller's graph connections. It
 * then sends the request to the engine, waits for the reply and stores the returned text as the
 * graph's DFP annotation.
 */
package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.encoder.KernelEncoder;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * The VMDFPSubsystem is an Class that provides an inteface for subsystem definitions
 * that are generated via DFP.
 */
public class VmDFPSubsystem {
		
	private static final int CHOICE_TO_LEVEL[] = { 0, 1, 3, 5 };
	
	private final static String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";	

	/**
	 * Shared by all instances; each constructor increments it before use, so numbering starts at 1
	 * after a reset.
	 */
	private static int _dfpclassnum = 0;
	private static WmiLPrintOptions PRINT_OPTIONS;
	private static KernelEncoder DFP_ENCODER = new EncodeOnly();
	
	static {
		PRINT_OPTIONS = new WmiLPrintOptions();
		PRINT_OPTIONS.setEscapeResult(true);
		PRINT_OPTIONS.setInLineIfPossible(true);
	}
	
	private static String nextDFPClassName() {
		return "DFPSubsys" + ++_dfpclassnum;
	}
	
	/**
	 * After this call, the next subsystem is named "DFPSubsys1" again.
	 */
	public static void resetModelCounter() {
		_dfpclassnum = 0;
	}
	
	private Set<String> _components;
	private Map<String, String> _boundaries;
	private VmSimulationGraph _graph;

	public VmDFPSubsystem() {
		_components = new HashSet<String>();
		_boundaries = new HashMap<String, String>();
		_graph = new VmSimulationGraph(nextDFPClassName());
	}
	
	/**
	 * Finds the first key whose value equals connection, removes only that entry, and returns its
	 * key, or null if none matches.
	 */
	public String removeBoundary(String connection) {
		String result = null;
		List<String> remove = new ArrayList<String>(); 
		for (String key : _boundaries.keySet()) {
			if (_boundaries.get(key).equals(connection)) {
				remove.add(key);
				result = key;
				break;
			}
		}
		for (String key : remove) {
			_boundaries.remove(key);
		}
		return result;
	}
	
	/**
	 * Derives a boundary key from a dotted path. For "sub.comp.frame_a" the first segment is
	 * dropped to give "comp.frame_a", then the last segment is split off. The map stores "comp" ->
	 * "sub.comp" and the method returns "comp.frame_a". A name with one dot, such as "a.b", gives
	 * key "b", value "a.b" and no field.
	 */
	public String addBoundary(String name) {
		String result = name;
		int n = result.indexOf(".");
		if (n >= 0) {
			result = result.substring(n+1);
		}
		n = result.lastIndexOf(".");
		String field = "";
		if (n >= 0) {
			result = result.substring(0, n);
			n = name.lastIndexOf(".");
			if (n >= 0) {
				field = name.substring(n);
				name = name.substring(0, n);
			}
		}
		// If the key is taken by a different path, numbered suffixes are tried ("comp1", "comp2",
		// ...) until a free key or one holding the same path is found. Adding the same path twice
		// therefore returns the same key.
		String base = result;
		int i = 0;
		String value = _boundaries.get(result);
		if ((value != null) && (!value.equals(name))) {
			result = base + ++i;
			value = _boundaries.get(result);
			while ((value != null) && (!value.equals(name))) {
				result = base + ++i;
				value = _boundaries.get(result);
			}
		}
		// The "::" replacement happens after the collision search, so the stored key may differ
		// from the one that was checked.
		result = result.replaceAll("::", "__");
		_boundaries.put(result, name);
		return result + field;
	}
	
	/**
	 * Copies every boundary of sys; a key present in both takes sys's value.
	 */
	public void addBoundaries(VmDFPSubsystem sys) {
		for (String key : sys._boundaries.keySet()) {
			String value = sys._boundaries.get(key);
			_boundaries.put(key, value);
		}
	}
	
	/**
	 * Returns the map's live key view, so removing a boundary changes sets a caller already holds.
	 */
	public Set<String> getBoundaries() {
		return _boundaries.keySet();
	}
	
	public void addComponent(String component) {
		_components.add(component);
	}
	
	public void addComponents(VmDFPSubsystem sys) {
		_components.addAll(sys._components);
	}
	
	public boolean hasComponent(String component) {
		if (_components == null) {
			return false;
		}
		return _components.contains(component);
	}
	
	public Set<String> getComponents() {
		return _components;
	}
	
	public void addConnection(String key, VmGraphConnection connection) {
		_graph.addConnection(key, connection);
	}
	
	public void addNode(VmGraphComponent node) {
		_graph.addNode(node);
	}
	
	public void addProbe(String key, ProbeInfo probe) {
		_graph.addProbe(key, probe);
	}
	
	public VmSimulationGraph getGraph() {
		return _graph;
	}
	
	public String getClassName() {
		return _graph.getModelName();
	}
	
	/**
	 * For class "DFPSubsys3" this gives "DFPSubsys3inst", the prefix getInput uses to match
	 * connection endpoints.
	 */
	public String getInstanceName() {
		return _graph.getModelName() + "inst";
	}
	
	/**
	 * Each boundary becomes one equation string, such as "comp = sub.comp", added to the graph.
	 */
	public void generateBoundaryEquations() {
		List<String> equations = new ArrayList<String>();
		for (String key : _boundaries.keySet()) {
			String value = _boundaries.get(key);
			equations.add(key + " = " + value);
		}
		_graph.addEquations(equations);
	}
	
	/**
	 * A null subsystem counts as success; otherwise the result comes from the instance method,
	 * which always returns true.
	 */
	public static boolean generateModelica(VmDocumentModel mod, VmMathEngine.VmEngineConnection conn, VmSimulationGraph graph, VmDFPSubsystem sys) {
		boolean successful = true;
		if (sys != null) {
			successful = sys.generateModelica(mod, conn, graph);
		}
		return successful;
	}
	
	private boolean generateModelica(VmDocumentModel mod, VmMathEngine.VmEngineConnection conn, VmSimulationGraph graph) {
		generateDFPcacheData(mod, conn, graph);
		return true;
	}

	/* Generate Modelica text via MapleSim:-Multibody:-GetModelica and store it as the DFP annotation of the given graph. */
	private void generateDFPcacheData(VmDocumentModel mod, VmMathEngine.VmEngineConnection conn, VmSimulationGraph graph) {
		// Builds the call as nested dags from the three names plus the argument sequence from
		// getInput; getInput also stores that input in _DFPinput.
		_DFPinput = getInput(graph, true);
		Dag mapleSimName = DagUtil.createNameDag("MapleSim");
		Dag multibodyName = DagUtil.createNameDag("Multibody");
		Dag multibodyAccess = Dag.createDag(9, new Dag[] { mapleSimName, multibodyName}, null, false);
		Dag getModelicaName = DagUtil.createNameDag("GetModelica");
		Dag getModelicaAccess = Dag.createDag(9, new Dag[] { multibodyAccess, getModelicaName}, null, false);
		Dag inputArgs = Dag.createDag(29, new Dag[] { _DFPinput }, null, false);
		Dag getModelicaInvocation = Dag.createDag(18, new Dag[] { getModelicaAccess, inputArgs}, null, false);

		// The static encoder is swapped for a pass-through encoder around the call and restored
		// afterwards, so the text in the request and the reply is not re-encoded.
		KernelEncoder saveInputKernelEncoder = RuntimeLocale.getKernelEncoder();
		setKernelEncoder(DFP_ENCODER);
		VmSimulationPrepKernelAdapter kernelAdapter = new VmSimulationPrepKernelAdapter(graph, false);
		// Sends the command while holding the adapter's monitor, then waits until the adapter
		// reports completion. Interrupts are ignored, so this blocks until a reply arrives.
		synchronized (kernelAdapter) {
			conn.sendCommand(getModelicaInvocation, kernelAdapter);
			while (!kernelAdapter.isComplete()) {
				try {
					kernelAdapter.wait();
				} catch (InterruptedException e) {
					// continue
				}
			}
			conn.release();
		}
		Dag dag = kernelAdapter.getDagResult();
		// A one-child wrapper of type 29 is unwrapped first; the annotation is set only when the
		// remaining dag has type 7, otherwise the graph is left unchanged.
		if (dag != null) {
			if ((dag.getType() == 29) && (dag.getLength() == 1)) {
				dag = dag.getChild(0);
			}
			if (dag.getType() == 7) {
				graph.setDFPAnnotation(dag.getDataOnly());
			}
		}
		setKernelEncoder(saveInputKernelEncoder);
		VmMathEngine.removeKernelShutdownListener(kernelAdapter);	
	}
	
	/**
	 * Writes RuntimeLocale's static kernelEncoder field through reflection; any failure is only
	 * logged, leaving the previous encoder in place.
	 */
	private void setKernelEncoder(KernelEncoder kernelEncoder) {
		try {
			Class<?> clazz = VmDFPSubsystem.class.getClassLoader().loadClass("com.tallezo.util.RuntimeLocale");
			Field kernelEncoderField = clazz.getDeclaredField("kernelEncoder");
			kernelEncoderField.setAccessible(true);
			kernelEncoderField.set(null, kernelEncoder);
		} catch (Exception e) {	
			WmiErrorLog.log(e);
		}
	}
	
	/**
	 * Returns every string unchanged and reports that every character, and therefore the whole
	 * string, can be encoded.
	 */
	private static class EncodeOnly extends KernelEncoder {
		
		public EncodeOnly() {	
			super(null);	
		}
		
		public String toUnicode(String unicodeStr, boolean toInput) {
			return unicodeStr;
		}

		public String toUnicode(String unicodeStr) {
			return unicodeStr;
		}
			
		public boolean canEncodeCharacter(char arg0) {
			return true;
		}
		
		public int canEncodeUpTo(String arg0) {
			return arg0.length();
		}		
	}

	private Dag _DFPinput = null;
	
	/**
	 * Returns an expression sequence of class name, boundary-name list, component dag, and a flag.
	 * As side effects it may drop boundaries whose components were renamed and rewrite endpoints
	 * in the graph passed in, not in _graph.
	 */
	public Dag getInput(VmSimulationGraph graph, boolean fullModelica) {
		Map<String,String> boundariesReversed = new HashMap<String, String>();
				
		// Reverses the boundary map, path to key, for use in createDag.
		for (String key : _boundaries.keySet()) {
			boundariesReversed.put(_boundaries.get(key), key);
		}
		
		Dag dag = DagUtil.createListDag(null);
				
		/*
		* The renaming map maps all of the original Modelica component names to renamed names.
		* This Dag argument to _graph.createDag() causes the _graph to update the Modelica component names.
		*/
		Map<String,String> renamingMap = _graph.createDag(dag, boundariesReversed);  
		// Each entry maps an old component name to its new one; an unchanged name maps to itself.
		Iterator<String> modelicaNames = renamingMap.keySet().iterator();
		String oldName, newName;
		while (modelicaNames.hasNext()) {
			oldName = modelicaNames.next();
			// A boundary key that was renamed no longer names a component, so its entry is
			// dropped.
			if (!oldName.equals(renamingMap.get(oldName))){
				if (_boundaries.containsKey(oldName)) {
					_boundaries.remove(oldName);
				}
			}
			// Update _graph connections
			newName = getInstanceName() + "." + renamingMap.get(oldName);
			oldName = getInstanceName() + "." + oldName;
			Map<String, VmGraphConnection> connectionMap = graph.getConnections();
			Iterator<String> conMapIter = connectionMap.keySet().iterator();
			while (conMapIter.hasNext()) {
				VmGraphConnection connection = connectionMap.get(conMapIter.next());
				
				if (connection.getConnectTo().equals(oldName)) {
					connection.setConnectTo(newName);
				} 
				if (connection.getConnectFrom().equals(oldName)) {
					connection.setConnectFrom(newName);
				} 
			}
		}

		
		// Built after the removals above, so only surviving boundary keys reach the kernel.
		Dag[] boundaries = new Dag[_boundaries.size()];
		int i = 0;
		for (String b : _boundaries.keySet()) {
			boundaries[i++] = DagUtil.createStringDag(b);
			boundariesReversed.put(_boundaries.get(b), b);
		}	
		Dag list = DagUtil.createListDag(boundaries);
		
		// The flag comes from the dfp.full system property and is false when the property is
		// unset.
		String fullModelicaProperty = System.getProperty("dfp.full");
		boolean fullModelicaString = fullModelicaProperty != null ? Boolean.valueOf(fullModelicaProperty).booleanValue() : false;
			
		Dag[] expSequence = new Dag[4];
		expSequence[0] = DagUtil.createStringDag(getClassName());
		expSequence[1] = list;
		expSequence[2] = dag;
		// With fullModelica the flag is passed as the equation fullmodelica = true/false;
		// otherwise it is passed as the bare name true or false.
		expSequence[3] = fullModelica ? DagUtil.createEquationDag(new Dag[] {
				DagUtil.createNameDag("fullmodelica"), 
				DagUtil.createNameDag(fullModelicaString ? "true" : "false") }) 
				: DagUtil.createNameDag(fullModelicaString ? "true" : "false");
						
		Dag dagResult = VmUnicodeEscapeEncoder.escapeUnicode(DagUtil.createExpSeqDag(expSequence));
		
		// Setting dfp.debug to "true" in any letter case prints the finished input to standard
		// error.
		String debug = System.getProperty("dfp.debug");
		if (debug != null) {
			debug = debug.toString();
			if ((debug != null) && (debug.compareToIgnoreCase("true") == 0)) {
				String lisp = DagBuilder.lPrint(dagResult, PRINT_OPTIONS);
				System.err.println(VmModelFormatter.linebreak(lisp));
			}
		}
		return dagResult;
	}

	/**
	 * Builds a three-item list: class name, boundary names, and the graph written as text using
	 * the reversed boundary map.
	 */
	public Dag getDag() {
		Dag[] args = new Dag[3];
		args[0] = DagUtil.createStringDag(getClassName());
		Set<String> bks = _boundaries.keySet();
		Dag[] bds = new Dag[bks.size()];
		int i = 0;
		Map<String, String> mod = new HashMap<String, String>();
		for (String b : bks) {
			bds[i++] = DagUtil.createStringDag(b);
			mod.put(_boundaries.get(b), b);
		}
		args[1] = DagUtil.createListDag(bds);
		StringBuffer buffer = new StringBuffer();
		_graph.toString(buffer, "dfp", mod);
		args[2] = DagUtil.createStringDag(buffer.toString());
		return DagUtil.createListDag(args);
	}

	/**
	 * For each _graph connection whose source (or else target) component is id, an endpoint ending
	 * in "p1" becomes id.frame_a and any other becomes id.frame_b. Returns false once any endpoint
	 * maps to frame_b.
	 */
	public boolean renameProbeConnections(String id) {
		boolean acausal = true;
		Map<String,VmGraphConnection> connections = _graph.getConnections();
		for (String connectionKey : connections.keySet()) {
			VmGraphConnection connection = connections.get(connectionKey);
			String from = basename(connection.getFrom());
			String to = basename(connection.getTo());
			if (from.equals(id)) {
				if (connection.getFrom().endsWith("p1")) {
					connection.setConnectFrom(from + ".frame_a");
				} else {
					acausal = false;
					connection.setConnectFrom(from + ".frame_b");
				}
			} else if (to.equals(id)) {
				if (connection.getTo().endsWith("p1")) {
					connection.setConnectTo(to + ".frame_a");
				} else {
					acausal = false;
					connection.setConnectTo(to + ".frame_b");
				}
			}
		}
		return acausal;
	}
	
	/**
	 * Keeps the text before the first dot, so "P1.p2" gives "P1"; a path without a dot, or null,
	 * is returned as is.
	 */
	private String basename(String path) {
		int i = path != null ? path.indexOf(".") : -1;
		if (i >= 0) {
			path = path.substring(0, i);
		}
		return path;
	}
}
