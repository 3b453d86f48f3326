package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmTextModel;

import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Class for reading of bounds data from a dag.  Applies to icons,
 * graphics and textareas.
 *
 */
public class VmBoundsReader extends VmDagReader {
    
    /**
     * Constructor.
     */
    public VmBoundsReader() {
        super();
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.io.reader.VmDagReader#load(java.lang.String, com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiModel)
     */
    protected WmiModel load(String propertyName, Dag element, WmiModel modelToDecorate) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        // Bounds must be a type 30 dag of exactly four children in [x,y,w,h] order, otherwise the
        // read fails with an IOException.
        if ((element.getType() != 30) || (element.getLength() != 4)) {
            throw new IOException("expect bounds to be in the form [x,y,w,h]");
        }
        
        float x = getFloatValue(element, 0);
        float y = getFloatValue(element, 1);
        float w = getFloatValue(element, 2);
        float h = getFloatValue(element, 3);

        // //
        // if this is an icon then apply an affine transform to any child
        // models to scale them to fit the new bounds
        // //
        if (modelToDecorate instanceof VmIconModel) {
            VmIconModel icon = (VmIconModel) modelToDecorate;
            
            Rectangle2D oldBounds = icon.getBounds2D();
            Rectangle2D newBounds = new Rectangle2D.Float(x, y, w, h);
            
            // An icon with children is transformed from its old bounds to the new bounds, so the
            // children are scaled along with it. A childless icon just takes the new rectangle.
            if (icon.getChildCount() > 0) {
                icon.applyTransform(VmModelFactory.getTransform(oldBounds, newBounds).getTransform());
            }
            else {
                icon.setBounds2D(newBounds);
            }
        }

        // //
        // if it is an icon canvas set the bounds
        // //
        if (modelToDecorate instanceof VmCanvasModel) {
            ((VmCanvasModel) modelToDecorate).setBounds2D(new Rectangle2D.Float(x, y, w, h));
        }
        
        // //
        // if it is a textarea set the bounds
        // //
        else if (modelToDecorate instanceof VmTextModel) {
            ((VmTextModel) modelToDecorate).setBounds2D(new Rectangle2D.Float(x, y, w, h));
        }
        
        else if (modelToDecorate instanceof G2DDataModel) {
            // //
            // set bounds
            // //
            float[][] array = new float[2][2];
            // The data array keeps the position in column 0 and the size in column 1. For example
            // [10,20,30,40] gives {{10,30},{20,40}}.
            array[0][0] = x;
            array[1][0] = y;
            array[0][1] = w;
            array[1][1] = h;
            GfxMutableArray gfxArray = GfxArrayFactory.createSingleStructureArray(array, true);
            
            ((G2DDataModel) modelToDecorate).setDataArray(gfxArray);
        }
                        
        return modelToDecorate;
    }
    
    /**
     * Extract a Maple engine float value from a dag, throwing
     * an exception if the extraction fails.
     * 
     * @param parent
     * @param index
     * @return
     * @throws IOException
     */
    private float getFloatValue(Dag parent, int index) throws IOException {
        // A child that cannot be parsed comes back as NaN, and that is turned into an IOException
        // so bad bounds are never stored.
        double val = DagUtil.parseDouble(parent.getChild(index));
        
        if (Double.isNaN(val)) {
            throw new IOException("expect numeric values for bounds");
        }
        
        // The value is narrowed to float, so precision beyond float range is lost.
        return (float) val;
    }
    
}
