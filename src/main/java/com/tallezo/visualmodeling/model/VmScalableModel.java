package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.awt.geom.AffineTransform;

/**
 * This interface defines the functionality that a model should possess
 * if it can have scaling transformations applied to it.
 */
public interface VmScalableModel extends WmiModel {
	
	/**
	 * Apply the specified geometric transformation to this model.
	 */
	public void applyTransform(AffineTransform xform) 
	throws WmiNoReadAccessException, WmiNoWriteAccessException;
	
	/**
	 * Create a copy of this model.
	 * 
	 * @return a new model that is a copy of this model.
	 */
	public VmScalableModel createCopy() 
	throws WmiNoReadAccessException, WmiNoWriteAccessException;
	
}
