package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics2d.G2DAbstractModel;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Provides a set of services for constructing <code>VisualModel</code>
 * objects and their composites.
 */
public class VmModelFactory
{
    // Default margins for offsetting the model when it gets placed inside
    // the Maple document. This avoids having the model data close to the
    // edge and make the component look better.
    private static final int DEFAULT_TOP_MARGIN = 100;
    private static final int DEFAULT_LEFT_MARGIN = 100;

    /**
     * Translate the children of the canvas so that its bounds start at
     * the default margins.
     */
    public static void translateCoordinates(VmCanvasModel model)
    throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Shift so the minimum corner lands at the margins; for example, a minimum of 30,250 gives
        // a translation of 70,-150.
        Rectangle2D bounds = model.getBounds2D();
                
        // Obtain the translation transform.
        AffineTransform transform = AffineTransform.getTranslateInstance(
                DEFAULT_LEFT_MARGIN - bounds.getMinX(),
                DEFAULT_TOP_MARGIN - bounds.getMinY());

        int count = model.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel child = model.getChild(i);
            if (child instanceof VmScalableModel) {
                ((VmScalableModel) child).applyTransform(transform);
            }
        }
        // Move the bounds to the margin offset, keeping their width and height
        model.setBounds2D(new Rectangle2D.Float(DEFAULT_LEFT_MARGIN, DEFAULT_TOP_MARGIN, (float)bounds.getWidth(),(float)bounds.getHeight()));
    }

    /**
      * Create a transform for the models. 
      *
      * @param oldBounds the old bounds
      * @param newBounds the new bounds
      */
     public static VmPositionUpdater getTransform(Rectangle2D oldBounds, Rectangle2D newBounds)
     {
        // A zero old width or height gives an infinite or NaN scale. For example, old 0..100 and
        // new 0..200 give scale 2 and a shift of 50.
        float scaleX = (float)newBounds.getWidth() / (float)oldBounds.getWidth();
        float scaleY = (float)newBounds.getHeight() / (float)oldBounds.getHeight();
        float transX = (float)(newBounds.getCenterX() - oldBounds.getCenterX());
        float transY = (float)(newBounds.getCenterY() - oldBounds.getCenterY());
    	VmPositionUpdater state = new VmPositionUpdater();
    	// Scaling is about the old center, so the center itself is only translated.
    	state.setOrigin(oldBounds.getCenterX(), oldBounds.getCenterY());
    	state.setTranslation(transX, transY);
    	state.setScale(scaleX, scaleY);
    	
    	return state;
     }
     
     /**
     * Transform the bounds of the model.
     * 
     * @param trans the transform
     * @param model the model to be transformed
     */
    public static void transformBoundedModel(AffineTransform trans, G2DAbstractModel model)
    throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        Rectangle2D bounds = model.getBounds2D();
        if (bounds != null) {
            Point2D min = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
            Point2D max = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
            min = trans.transform(min, null);
            max = trans.transform(max, null);
            float newBounds[][] = new float[2][2];
            newBounds[0][0] = (float)min.getX();
            newBounds[1][0] = (float)min.getY();
            newBounds[0][1] = (float)max.getX();
            newBounds[1][1] = (float)max.getY();
            // Flip or negative-scale transforms can swap the corners, so each axis is reordered to
            // keep min at or below max.
            if (newBounds[0][0] > newBounds[0][1]) {
                float tmp = newBounds[0][0];
                newBounds[0][0] = newBounds[0][1];
                newBounds[0][1] = tmp;
            }
            if (newBounds[1][0] > newBounds[1][1]) {
                float tmp = newBounds[1][0];
                newBounds[1][0] = newBounds[1][1];
                newBounds[1][1] = tmp;
            }
            // The second column becomes the extent: for example, x from 10 to 40 is stored as 10
            // and 30.
            newBounds[0][1] -= newBounds[0][0];
            newBounds[1][1] -= newBounds[1][0];
            model.setDataArray(GfxArrayFactory.createSingleStructureArray(newBounds, true));
        }
    }
    
}
