/*
 * Holds a 2D line whose points can be moved in place by an affine transform and duplicated, and
 * supplies an attribute set with two extra attributes: a Dag for visibility and a string for
 * smoothness. applyTransform rewrites each point of the writable data array and stores the array
 * back. createCopy clones the model and attaches the data array to the clone. The nested key
 * classes connect generic attribute access to the set's getters and setters, and getKeys appends
 * them after the inherited keys.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultLineAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DLineModel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class VmLineModel extends G2DLineModel implements VmScalableModel
{
    /**
     * Constructor
     * @param model
     * @param array
     */
    public VmLineModel(WmiMathDocumentModel model, GfxArray array)
    {
        super(model, array);
    }

    public WmiModelTag getTag() 
    {
        return VmModelTag.VM_LINE_TAG;
    }
    
    /**
     * Apply the provided transform to the prams of this plot
     * 
     * @param transform
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public void applyTransform(AffineTransform transform)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        GfxMutableArray dataArray = getDataArrayForWrite();
        // Takes the value count at index 0 as the number of points to visit; each point is read as
        // an x,y pair.
        int count = dataArray.getValueCount(0);
        Point2D pt = new Point2D.Double(0.0, 0.0);
        for (int i = 0; i < count; i++) {
            double[] p = dataArray.getPoint2Dv(i);
            pt.setLocation(p[0], p[1]);
            // transform with a null destination returns a new point, so pt is reassigned; e.g. a
            // translation by (100, 50) maps (2, 3) to (102, 53).
            pt = transform.transform(pt, null);
            dataArray.setValue2D(i, pt.getX(), pt.getY());
        }
        // Hands the rewritten array back to the model only after every point has been updated.
        setDataArray(dataArray);
    }
    
    /**
     * Create a copy of the model.
     * 
     * @return the copy of the model
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public VmLineModel createCopy() 
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmLineModel copy = null;
        try {
           copy = (VmLineModel)this.clone();
           // Points the inherited pending field at the clone itself instead of leaving the value
           // copied from this model.
           copy.pending = copy;
           // Gives the copy the data array obtained for write from this model.
           copy.setDataArray(getDataArrayForWrite());
        } catch (CloneNotSupportedException e) {
            WmiErrorLog.log(e);
        }
        return copy;
    }

    protected WmiAttributeSet createCompatibleAttributeSet()
    {
        // Returning this subclass makes the visibility and smooth keys part of the attribute sets
        // this model creates.
        return new VmLineAttributeSet();
    }
    
    public static class VmLineAttributeSet extends G2DDefaultLineAttributeSet
    {
        public static final String VISIBLE = "visible";
        public static final String SMOOTH = "smooth";
        /**
         * Each key is one shared static instance used by every set.
         */
        private static final WmiAttributeKey VISIBILITY_KEY = new VisibilityKey();
        private static final WmiAttributeKey SMOOTH_KEY = new SmoothKey();

        private Dag _visibility;
        private String _smoothness;
        
        public void setVisibility(Dag visibility)
        {
	        _visibility = visibility;
        }
        
        public Dag getVisibility()
        {
	        return _visibility;
        }
        
        public void setSmoothness(String smoothness)
        {
            _smoothness = smoothness;
        }
        
        public String getSmoothness()
        {
            return _smoothness;
        }
        
        public WmiAttributeKey[] getKeys()
        {
            WmiAttributeKey[] super_keys = super.getKeys();
            // Appends the two keys after the inherited ones; e.g. 5 inherited keys give an array
            // of 7, with visibility at index 5 and smooth at 6.
            WmiAttributeKey[] keys = new WmiAttributeKey[super_keys.length + 2];
            System.arraycopy(super_keys, 0, keys, 0, super_keys.length);              
            keys[super_keys.length] = VISIBILITY_KEY;
            keys[super_keys.length + 1] = SMOOTH_KEY;

            return keys;
        }
        
        private static class VisibilityKey extends WmiUntypedAttributeKey
        {
            private VisibilityKey()
            {
                super(VmLineAttributeSet.VISIBLE, null);
            }
            
            public Object getValue(WmiAttributeSet set)
            {
                // Casts without checking, so the set must be a VmLineAttributeSet.
                return ((VmLineAttributeSet)set).getVisibility();
            }

            public void setValue(WmiAttributeSet set, Object dag)
            {
	            // Values that are not Dag instances, null included, are ignored, so visibility
	            // keeps its previous value.
	            if(dag instanceof Dag)
	            {
	                ((VmLineAttributeSet)set).setVisibility((Dag)dag);
	            }
            }
            
        }

        private static class SmoothKey extends WmiStringAttributeKey
        {
            private SmoothKey()
            {
                super(VmLineAttributeSet.SMOOTH, null);
            }
            
            public String getStringValue(WmiAttributeSet set)
            {
                String smooth = null;
                
		        // Other set types read as null rather than failing.
		        if (set instanceof VmLineAttributeSet)
		        {
		            smooth = ((VmLineAttributeSet)set).getSmoothness();
		        }
		        
	            return smooth;
            }

            public void setStringValue(WmiAttributeSet set, String smooth)
            {
                // Writes to other set types are dropped.
                if (set instanceof VmLineAttributeSet)
                {
                    ((VmLineAttributeSet)set).setSmoothness(smooth);
                }
            }
            
        }

    }

}
