/*
 * Builds the list of state variables for a submodel from a set DAG and stores it as the "state"
 * attribute. Each set entry is searched by the static extractDag for key = value functions, and
 * the typed helpers turn the found values into strings, booleans or raw DAGs. Parents other than
 * VmSubmodel are returned unchanged.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VmStateReader extends VmDagReader {

	protected WmiModel load(String key, Dag dag, WmiModel parent)
		throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
		
		if (parent instanceof VmSubmodel) {
			
			// extract state information
			List stateVars = null;
			int len = dag.getLength();
			// 30 is the set DAG type
			if (len > 0 && dag.getType() == 30) {
				stateVars = new ArrayList();
				for (int i = 0; i < len; i++) {
					Dag current = dag.getChild(i);
					// A key that is absent yields null from extractString and false from
					// extractBoolean, so missing options fall back to these defaults.
					String varName = extractString("name", current);
					String varType = extractString("type", current);
					String description = extractString("description", current);
					boolean flow = extractBoolean("flow", current);
					boolean discrete = extractBoolean("discrete", current);
					boolean isProtected = extractBoolean("protected", current);
					Dag dims = extractDimensions(current);
					Dag initValue = extractDag("start", current);
					Dag fixed = extractDag("fixed", current);
					Dag direction = extractDag("direction", current);
					Dag defaultValue = extractDag("value", current);
					Dag visibility = extractDag("visible", current);
					Dag streamVal = extractDag("stream", current);
					
					// Entries without both name and type are skipped; a set of three entries where
					// one lacks "type" yields a list of two.
					if (varName != null && varType != null) {
						VmSubmodel.VmModelStateVariable var = new VmSubmodel.VmModelStateVariable(varName, varType, flow, description, dims);
						var.setStartValue(initValue);
						var.setFixed(fixed);
						var.setDiscrete(discrete);
						var.setProtected(isProtected);
						if (direction != null) {
							// The direction is kept as the raw data string of its DAG.
							var.setDirection(direction.getData());
						}
						if (defaultValue != null) {
							var.setValue(defaultValue);
						}
						var.setVisibility(visibility);
						if (streamVal != null) {
							// Stream is true only when the value is the name true; a missing
							// stream leaves the variable's default.
							var.setStream(DagUtil.isNameNamed(streamVal, "true"));
						}
						
						stateVars.add(var);
					}
				}
			}

			// save the extracted data
			if (stateVars != null) {
				// An empty list is still stored if every entry was skipped.
				parent.addAttribute("state", stateVars);
			}
		}
		
		return parent;
	}
	
	public static Dag extractDimensions(Dag dag) {
		return extractDag("dims", dag);
	}
	
	/**
	 * Children are scanned in order and the first matching function wins, so a duplicated key
	 * keeps its first value; each matching function must have at least two children. Returns null
	 * when no child matches.
	 */
	private static Dag extractDag(String key, Dag parent) {
		Dag found = null;
		
		int l = parent.getLength();
		for (int i = 0; i < l; i++) {
			Dag child = parent.getChild(i);
			// look for a function (type 20) whose first child is a name (type 8) equal to the key
			if (child.getType() == 20) {
				Dag first = child.getChild(0);
				if (first.getType() == 8) {
					String name = first.getData();
					if (name != null && name.equals(key)) {
						found = child.getChild(1);
						break;
					}
				}
			}
		}

		return found;
	}
	
	private String extractString(String key, Dag parent) {
		Dag dataDag = extractDag(key, parent);
		return (dataDag != null ? dataDag.getData() : null);
	}

	private boolean extractBoolean(String key, Dag parent) {
		Dag dataDag = extractDag(key, parent);
		String data = (dataDag != null ? dataDag.getData() : null); 
		// Only the exact text "true" gives true; absent keys and any other value give false.
		if (data != null && data.equals("true")) {
			return true;
		}
		return false;
	}

}
