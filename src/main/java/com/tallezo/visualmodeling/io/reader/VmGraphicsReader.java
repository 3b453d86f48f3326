package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

public class VmGraphicsReader extends VmDagReader
{
	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
																			 WmiNoWriteAccessException, IOException
	{
		// Only a list (type 30) is accepted; every child is loaded into the same component in
		// order.
		if (dag.getType() == 30) {
			// loop through all of the graphical components.  We will read them, without caring
			// what we are working on.
			int numChildren = dag.getLength();
			for (int i = 0; i < numChildren; i++) {
				Dag child = dag.getChild(i);
				loadModel(child, component);
			}
		} else {
			// Any non-list dag stops the read with an IOException.
			throw new IOException("expecting a list of graphical components");
		}
		return component;
	}
}
