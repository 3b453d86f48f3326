/*
 * Sets the start arrowhead of a line from its DAG and returns the parent unchanged in identity.
 * Only a VmLineModel parent with a DAG other than EMPTY_DAG is touched; the arrowhead is built by
 * the inherited getArrowHead.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowhead;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultLineAttributeSet;
import com.tallezo.visualmodeling.model.VmLineModel;

public class VmStartArrowReader extends VmEndArrowReader {


	public WmiModel load(String xmlElement, Dag dag, WmiModel parent) 
	throws WmiNoReadAccessException, WmiNoWriteAccessException {

		if (parent instanceof VmLineModel && ! dag.equals(EMPTY_DAG)) {
	        G2DArrowhead arrowhead = getArrowHead(dag);
	        // The cast requires the line's attributes to be a G2DDefaultLineAttributeSet; any
	        // other type throws ClassCastException.
	        G2DDefaultLineAttributeSet attrs = (G2DDefaultLineAttributeSet) parent.getAttributes();
			attrs.setStartArrowhead(arrowhead);
			// The edited set is passed back through setAttributes so the model receives the new
			// arrowhead.
			parent.setAttributes(attrs);
		}

		return parent;

	}
	
}
