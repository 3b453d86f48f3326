/*
 * Collects import names for a VmSubmodel. The data strings of a type 30 dag's children become a
 * list stored under the "imports" attribute, and children with null data are skipped. For example,
 * children holding "A", null and "B" store ["A", "B"].
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VmImportsReader extends VmDagReader
{
	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
																			 WmiNoWriteAccessException, IOException
	{

		if (component instanceof VmSubmodel) {
			List importsList = null;
			int numElements = dag.getLength();

			if (numElements > 0 && dag.getType() == 30) {
				importsList = new ArrayList();

				for (int i = 0; i < numElements; i++) {
					Dag headDag = dag.getChild(i);
					String importName = headDag.getData();
					if (importName != null) {
						importsList.add(importName);
					}
				}
			}

			// An empty dag or one of another type leaves the list null, so no attribute is added.
			if (importsList != null) {
				component.addAttribute("imports", importsList);
			}
		}

		return component;
	}
}
