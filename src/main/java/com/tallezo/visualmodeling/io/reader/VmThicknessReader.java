/*
 * Sets the line thickness of a model from a numeric DAG. The value is parsed as a double and a NaN
 * result throws IOException before the parent is touched, even for parents whose attributes would
 * not accept it. Only a G2DDefaultAttributeSet receives the thickness, narrowed to float; other
 * parents are returned unchanged.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;

import java.io.IOException;

public class VmThicknessReader extends VmDagReader {

	protected WmiModel load(String key, Dag dag, WmiModel parent)
		throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
	
		double thickness = DagUtil.parseDouble(dag);
		if (Double.isNaN(thickness)) {
			throw new IOException("expect numeric value for line thickness");
		}
		
		WmiAttributeSet attributes = parent.getAttributes();
		if (attributes instanceof G2DDefaultAttributeSet) {
			((G2DDefaultAttributeSet) attributes).setLineThickness((float)thickness);
			parent.setAttributes(attributes);
		}
		
		return parent;
	}
}
