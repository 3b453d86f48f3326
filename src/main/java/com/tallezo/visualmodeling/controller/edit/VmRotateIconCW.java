package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.visualmodeling.model.VmIconModel;

/**
 * Implements a rotate icon clockwise command.
 */
public class VmRotateIconCW extends VmTransformIconCommand {
    /**
     * A version number for this class so that it can be serialized.
     */
	private static final long serialVersionUID = 5566336743129840223L;

	/**
	 * ctor
	 */
	public VmRotateIconCW() {
		super("Edit.RotateCW");
	}
	
	/**
	 * Rotate the icon clockwise using the icon's attributes.
	 * @param attributes
	 */
	@Override
	protected void updateAttributes(VmIconModel.VmIconAttributeSet attributes) {
        // Example: 270 + 90 = 360, and 360 % 360 = 0. Values stay below 360 when starting from a
        // non-negative angle.
        attributes.setRotationAngle((attributes.getRotationAngle() + 90) % 360);
	}
}
