package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.visualmodeling.model.VmIconModel;

public class VmFlipIconVertical extends VmTransformIconCommand
{
	private static final long serialVersionUID = -2520187214082896517L;

	public VmFlipIconVertical()
    {
        super("Edit.FlipVertical");
    }

    /**
     * Reverse the verticalflip of the component (not always true vertically because
     * rotation is also involved).
     */
    protected void updateAttributes(VmIconModel.VmIconAttributeSet atts)
    {
        // At 90 or 270 degrees the icon's own axes are swapped against the screen, so the
        // horizontal flag is toggled to flip along the screen vertical. Any angle other than 0 or
        // 180 takes this branch.
        int angle = atts.getRotationAngle();
        if ((angle == 0) || (angle == 180)) {
			atts.setVerticalFlip(!atts.getVerticalFlip());
		} else {
			atts.setHorizontalFlip(!atts.getHorizontalFlip());
		}
    }
}
