/*
 * Loads a submodel's contents from a DAG into a VmSubmodel parent, throwing IOException for any
 * other parent. A set DAG has each element passed to the inherited loadModel with the same parent;
 * any other DAG records the model kind as the "type" attribute.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

public class VmSubmodelReader extends VmDagReader {

	/**
	 * The value stored under "type"; "model" with the no-argument constructor.
	 */
	private String _modelKind;

	public VmSubmodelReader() {
		this("model");
	}

	public VmSubmodelReader(String modelKind) {
		this._modelKind = modelKind;
	}

	protected WmiModel load(String xmlElement, Dag dag, WmiModel parent) 
		throws WmiNoReadAccessException, WmiNoWriteAccessException,IOException {
		
		VmSubmodel submodel = (parent instanceof VmSubmodel ? (VmSubmodel)parent : null);
		if (submodel == null) {
			throw new IOException("Invalid form for submodel specification");
		}
		
		// 30 is the set DAG type
		if (dag.getType() == 30) {
			int len = dag.getLength();
			for (int i = 0; i < len; i++) {
				Dag current = dag.getChild(i);
				loadModel(current, parent);
			}
		}
		else {
			// The DAG's own content is not read in this branch.
			submodel.addAttribute("type", _modelKind);
		}

		return submodel;
	}

}
