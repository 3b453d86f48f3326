/*
 * Creates a VmLineModel in the composite component's document and appends it as the parent's last
 * child. It returns the new line in place of the parent. A non-composite component is returned as
 * it is, and nothing is added.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmLineModel;

public class VmLineReader extends VmDagReader
{
	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
																			 WmiNoWriteAccessException
	{
		if (component instanceof WmiCompositeModel) {
			VmLineModel lineModel = new VmLineModel(component.getDocument(), null);

			// Default insert position is the end of the parent
			((WmiCompositeModel)component).appendChild(lineModel);
			component = lineModel;
		}
		return component;
	}
}
