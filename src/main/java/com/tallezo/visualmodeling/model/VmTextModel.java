/*
 * Represents a text annotation as a 2D graphics model: its position and size live in the inherited
 * data array, and the text string is kept in a field. Text access goes through the document's lock
 * checks, and scaling is delegated to VmModelFactory.transformBoundedModel. Copies are made by
 * cloning and then giving the copy a data array of its own.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics2d.G2DAbstractModel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * This models a text annotation that is associated with a "canvas" model. 
 */
public class VmTextModel extends G2DAbstractModel implements VmScalableModel {
	/**
	 * May be null; equals treats two null texts as equal.
	 */
	private String _contents;
	
	
	/**
	 * This constructor creates a text annotation that is attached to the
	 * specified document and whose contents are empty.
	 * 
	 * @param document the host model's document
	 * @param array properly formatted text shape
	 */
	public VmTextModel( WmiMathDocumentModel document, GfxArray array ) {
		super( document, array );
		
		_contents = null;
	}
	
	
	public VmTextModel( WmiMathDocumentModel document, GfxArray array, String text ) {
		super( document, array );
		
		_contents = text;
	}

	
	/**
	 * Rebuilds the rectangle from the first two x and y values of the data array, matching the
	 * layout setBounds2D writes: x values minX then width, y values minY then height.
	 */
	public Rectangle2D.Float getBounds2D() throws WmiNoReadAccessException {
		GfxArray dataArray = getDataArrayForRead();

        return new Rectangle2D.Float( dataArray.getXValueF( 0 ), dataArray.getYValueF( 0 ),
                dataArray.getXValueF( 1 ), dataArray.getYValueF( 1 ) );
	}
	
	
	/**
	 * Set the boundary of this text annotation.
	 */
	public void setBounds2D( Rectangle2D rect ) throws WmiNoWriteAccessException {
		final float minX = (float) rect.getX();
		final float minY = (float) rect.getY();
		final float width = (float) rect.getWidth();
		final float height = (float) rect.getHeight();

		// A rect at (10, 20) of size 100 by 50 gives {{10, 100}, {20, 50}}, the x and y rows of
		// the stored structure.
		float[][] bounds = new float[][]{ { minX, width }, { minY, height } };		
		
		setDataArray(GfxArrayFactory.createSingleStructureArray( bounds, true ) );
	}

	
	public WmiModelTag getTag() {
		return VmModelTag.VM_TEXT_TAG;
	}


	public String getText() throws WmiNoReadAccessException {
		verifyReadLock();
		return _contents;
	}


	public void setText( String text ) throws WmiNoWriteAccessException {
		verifyWriteLock();
		
		_contents = text;
	}
	
	
	/**
	 * Apply the specified transform to the location of this model.
	 * @param transform the modifying tranform.
	 */
	public void applyTransform( AffineTransform transform ) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		VmModelFactory.transformBoundedModel( transform, this );
	}
	
	
	/**
	 * Logs the exception and returns null if cloning fails. Otherwise the clone's pending
	 * reference points at itself, and it receives the data array obtained for write, which can
	 * throw WmiNoWriteAccessException.
	 */
	public VmScalableModel createCopy() throws WmiNoReadAccessException, WmiNoWriteAccessException {
		VmTextModel copy = null;
		try {
			copy = (VmTextModel) this.clone();
			copy.pending = copy;
			copy.setDataArray( getDataArrayForWrite() );
		}
		catch( CloneNotSupportedException ex ) {
			WmiErrorLog.log(ex);
		}

		return copy;
	}

	/**
	 * Equal only when the inherited comparison holds and, for another text model, both texts are
	 * equal or both are null. The texts are read under a read lock on this model's document,
	 * released in a finally block; if reading fails, the error is logged and the inherited result
	 * stands.
	 */
	public boolean equals(Object other) {
		boolean equal = super.equals(other);
		
		if (equal && other instanceof VmTextModel) {
			VmTextModel model = (VmTextModel)other;
			
        	WmiMathDocumentModel document = this.getDocument();
            WmiModelLock.readLock(document, true);

            try {
    			String myText = this.getText();
    			String hisText = model.getText();
    			
    			equal = (myText != null && myText.equals(hisText)) || (myText == hisText);
            } catch (WmiNoReadAccessException e) {
            	WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(document);
            }
		}
		
		return equal;
	}
}
