/*
 * Lets a view expose its initial angles and rotation type, and write a new rotation back to its
 * model as an absolute or a relative value.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public interface MsgRotatableView
{
    float[] getAngles();
    MsgViewUtil.RotationType getRotationType();
    void updateRotation(Vector3f rotation, boolean relative) throws WmiNoReadAccessException, WmiNoWriteAccessException;
}
