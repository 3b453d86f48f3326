package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.visualmodeling.model.VmIconModel;

public class VmFlipIconHorizontal extends VmTransformIconCommand
{
	private static final long serialVersionUID = 3695159634245930992L;

	public VmFlipIconHorizontal()
    {
        super("Edit.FlipHorizontal");
    }

    /**
     * Reverse the horizontal flip of the component (not always true horizontally because
     * rotation is also involved).
     */
    protected void updateAttributes(VmIconModel.VmIconAttributeSet atts)
    {
        // At 90 or 270 degrees the icon's own axes are swapped against the screen, so the vertical
        // flag is toggled to flip along the screen horizontal. Any angle other than 0 or 180 takes
        // this branch.
        int angle = atts.getRotationAngle();
        if ((angle == 0) || (angle == 180)) {
			atts.setHorizontalFlip(!atts.getHorizontalFlip());
		} else {
			atts.setVerticalFlip(!atts.getVerticalFlip());
		}
    }
}
