/*
 * Contract for a view whose placement is changed from a vector, where updatePosition and
 * updateRotation take a vector and a local flag, and getRotationType reports the kind of rotation
 * used.
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public interface MsgPositionedView {
	public void updatePosition(Vector3f v, boolean local) throws WmiNoReadAccessException, WmiNoWriteAccessException;
	
	public void updateRotation(Vector3f v, boolean local) throws WmiNoReadAccessException, WmiNoWriteAccessException;
	
	public MsgViewUtil.RotationType getRotationType();
}
