/*
 * Stores the data string of a type 8 dag as the "infoclass" attribute of a VmSubmodel. Any other
 * component or dag type is returned untouched.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

public class VmInfoclassReader extends VmDagReader
{
	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
																			 WmiNoWriteAccessException, IOException
	{
		if (component instanceof VmSubmodel) {
			if (dag.getType() == 8) {
				component.addAttribute("infoclass", dag.getData());
			}
		}
		return component;
	}
}
