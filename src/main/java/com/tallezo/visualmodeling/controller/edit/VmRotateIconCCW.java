package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.visualmodeling.model.VmIconModel;

/**
 * Implements a rotate icon counter-clockwise command.
 */
public class VmRotateIconCCW extends VmTransformIconCommand {

    /**
     * A version number for this class so that it can be serialized.
     */
    private static final long serialVersionUID = 8609623925795294909L;

    /**
     * ctor
     */
    public VmRotateIconCCW() {
        super("Edit.RotateCCW");
    }

    /**
     * Rotate the icon counter-clockwise using the icon's attributes.
     * @param attributes
     */
    @Override
    protected void updateAttributes(VmIconModel.VmIconAttributeSet attributes) {
        // Java's % keeps the sign of the dividend, so 0 becomes -90 and -270 becomes -360 % 360 =
        // 0. The angle stays between -270 and 270.
        attributes.setRotationAngle((attributes.getRotationAngle() - 90) % 360);
    }
}
