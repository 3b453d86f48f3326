/*
 * Sets an icon's horizontal-flip flag from a boolean-valued dag. It acts only when the component
 * is a VmIconModel whose attributes are a VmIconAttributeSet and the dag has type 8. The flag is
 * true only for the exact text "true".
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.io.IOException;

public class VmHorizontalFlipReader extends VmDagReader
{
	protected WmiModel load(String name, Dag dag, WmiModel component) throws WmiNoReadAccessException,
																			  WmiNoWriteAccessException, IOException
	{

		if (component instanceof VmIconModel) {
			WmiAttributeSet attrs = component.getAttributes();

			if (attrs instanceof VmIconModel.VmIconAttributeSet) {
				VmIconModel.VmIconAttributeSet iconAttrs = (VmIconModel.VmIconAttributeSet)attrs;
				if (dag.getType() == 8) {
					updateAttribute(iconAttrs, dag.getData().equals("true"));
					// The changed attribute set is passed back to the component through
					// setAttributes.
					component.setAttributes(attrs);
				}
			}
		}

		return component;
	}

	/**
	 * Protected, so a subclass can override it to send the same boolean to another icon attribute.
	 */
	protected void updateAttribute(VmIconModel.VmIconAttributeSet attrs, boolean value)
	{
		attrs.setHorizontalFlip(value);
	}

}
