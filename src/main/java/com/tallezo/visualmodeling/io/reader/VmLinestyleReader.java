/*
 * Turns a line style name from a type 8 dag into a numeric style and sets it on the component's
 * G2DAttributeSet. Names not found in NAMES leave the component unchanged.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;

import java.io.IOException;

public class VmLinestyleReader extends VmDagReader
{
	private static final String[] NAMES = {"solid", "dash", "dot", "dashdot", "longdash", "spacedash",
			"spacedot"};
	/**
	 * Parallel to NAMES: a match at index i writes VALUES[i], so "dash" gives 3 and "dot" gives 2.
	 * Both arrays must keep the same order and length.
	 */
	private static final int[] VALUES = {1, 3, 2, 4, 5, 6, 7};

	/**
	 * Takes an index into NAMES, not a style value. Index 1 returns "dash" even though its style
	 * value is 3, and any out-of-range index returns null.
	 */
	public static String getStyleName(int index)
	{
		if (index >= 0 && index < NAMES.length) {
			return NAMES[index];
		} else {
			return null;
		}
	}

	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
																			 WmiNoWriteAccessException, IOException
	{

		if (dag.getType() == 8) {
			String str = dag.getData();

			for (int i = 0; i < NAMES.length; i++) {
				if (NAMES[i].equals(str)) {
					WmiAttributeSet attributes = component.getAttributes();

					if (attributes instanceof G2DAttributeSet) {
						// Make any changes to line style here
						((G2DAttributeSet)attributes).setLineStyle(VALUES[i]);
					}
					// push the changes to the component

					component.setAttributes(attributes);
					// Stops at the first matching name, since each name appears once.
					break;
				}
			}
		}

		return component;
	}
}
