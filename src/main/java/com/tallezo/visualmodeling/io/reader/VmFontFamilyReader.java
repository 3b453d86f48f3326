/*
 * Reads a font family entry without using its name or dag, and returns the component unchanged, so
 * no model or attribute is altered.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

public class VmFontFamilyReader extends VmDagReader
{
	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
			WmiNoWriteAccessException, IOException
	{
		return component;
	}
}
