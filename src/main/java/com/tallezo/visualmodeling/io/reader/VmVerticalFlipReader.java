package com.tallezo.visualmodeling.io.reader;

import com.tallezo.visualmodeling.model.VmIconModel;

/**
 * Applies a vertical flip flag to icon models. The reading is shared with the horizontal flip
 * reader; only the attribute that is set differs.
 */
public class VmVerticalFlipReader extends VmHorizontalFlipReader
{
	/**
	 * Called by the shared flip reading with the parsed flag; only the vertical flip is changed.
	 */
	protected void updateAttribute(VmIconModel.VmIconAttributeSet attrs, boolean value)
	{
		attrs.setVerticalFlip(value);
	}
}
