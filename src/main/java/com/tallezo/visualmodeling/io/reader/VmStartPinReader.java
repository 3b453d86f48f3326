/*
 * Copies a connection's start pin name from a string DAG. Parents other than VmConnectionModel
 * pass through untouched and no type check is made for them.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;

import java.io.IOException;

public class VmStartPinReader extends VmDagReader {

	protected WmiModel load(String xmlElement, Dag dag, WmiModel parent)
		throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
		
		if (parent instanceof VmConnectionModel) {
			VmConnectionModel conn = (VmConnectionModel) parent;
			
			// 7 is the string DAG type
			if (dag.getType() == 7) {
				conn.setStartPinName(dag.getData());
			}
			else {
				// A DAG of any other type aborts loading rather than leaving the pin name unset.
				throw new IOException("Expecting a string for the start pin");
			}
		}
		
		return parent;
	}

}
