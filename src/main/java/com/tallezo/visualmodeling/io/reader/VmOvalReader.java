/*
 * Creates a VmOvalModel in the composite component's document, appends it as the parent's last
 * child, and returns the oval in place of the parent.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmOvalModel;

import java.io.IOException;

public class VmOvalReader extends VmDagReader
{
	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
																			 WmiNoWriteAccessException, IOException
	{
		// Unlike the line reader, a non-composite component is rejected with an IOException, not
		// returned as it is.
		if (component instanceof WmiCompositeModel){
			VmOvalModel ovalModel = new VmOvalModel(component.getDocument(), null);

			// Default insert position is the end of the parent
			((WmiCompositeModel)component).appendChild(ovalModel);
			component = ovalModel;
		} else
			throw new IOException("Cannot insert an oval into a non-composite model");

		return component;
	}
}
