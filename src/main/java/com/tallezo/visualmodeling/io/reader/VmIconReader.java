package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

/**
 * Picks the model that later icon entries are read into.
 */
public class VmIconReader extends VmDagReader
{
	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
																			 WmiNoWriteAccessException
	{

		// On a subsystem the icon content goes into its icon canvas; on any other
		// composite model a new icon model is appended and used instead.
		if (component instanceof VmSubmodel) {
			component = ((VmSubmodel)component).getIconCanvas();
		} else if (component instanceof WmiCompositeModel) {
			// A new icon is appended on every read, so reading twice adds two icons.
			VmIconModel iconModel = new VmIconModel(component.getDocument());

			// Default insert position is the end of the parent
			((WmiCompositeModel)component).appendChild(iconModel);
			component = iconModel;
		}
		// A model that is neither a subsystem nor composite is returned unchanged.
		return component;
	}
}
