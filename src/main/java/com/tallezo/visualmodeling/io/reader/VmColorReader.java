package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;

import java.io.IOException;

/**
 * Class for reading of color information for a model.  This
 * class can be sub-classed to override the behaviour.  As an
 * example, lines require that painting be applied to the
 * "outline" attribute.
 *
 */
public class VmColorReader extends VmDagReader {

    /**
     * Base class constructor.
     */
    public VmColorReader() {
        super();
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.io.reader.VmDagReader#load(java.lang.String, com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiModel)
     */
    protected WmiModel load(String propertyName, Dag element, WmiModel modelToDecorate) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        
        // If createPaint returns null, the model is left untouched.
        G2DPaintValue paint = createPaint(element);
        
        if (paint != null) {
            // //
            // if this is a drawing container and the color should be applied to every icon inside
            // //
            if (cascadeContainerColor() && (modelToDecorate instanceof WmiDrawingContainerModel)) {
                WmiDrawingContainerModel group = (WmiDrawingContainerModel) modelToDecorate; 
                int count = group.getChildCount();
                
                for (int i=0; i < count; i++) {
                    WmiModel child = group.getChild(i);
                    updateModel(child, paint);
                }
            }
            
            // //
            // otherwise just apply it to whatever is here
            // //
            else {
                updateModel(modelToDecorate, paint);
            }
        }
        
        return modelToDecorate;
    }

    /**
     * Return whether the color read from this reader should
     * be applied automatically to all children if a container
     * is being read.  When this is true and a container is
     * read all children will be given the color.  When the
     * flag is false, only the container will be given the
     * specified color.
     * 
     * @return
     */
    protected boolean cascadeContainerColor() {
        return true;
    }
    
    /**
     * Update the attributes on the model to set the colour.
     * 
     * @param modelToDecorate
     * @param paint
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    protected void updateModel(WmiModel modelToDecorate, G2DPaintValue paint) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiAttributeSet attrs = modelToDecorate.getAttributes();
        
        // Models with graphics attributes take the paint through update(). The text-style fallback
        // below applies only to flat colours (type 1).
        if (attrs instanceof G2DDefaultAttributeSet) {
            update((G2DDefaultAttributeSet) attrs, paint);
            modelToDecorate.setAttributes(attrs);
        }
        
        // //
        // if this is a plain colour (as it should be) and it does not
        // have the full set of formatting attributes use text properties
        // //
        else if (paint.getType() == 1) {
            // Composite models recurse into every descendant, so nested text all picks up the
            // foreground colour.
            if (modelToDecorate instanceof WmiCompositeModel) {
                WmiCompositeModel composite = (WmiCompositeModel) modelToDecorate;
                int count = composite.getChildCount();
                
                for (int i=0; i < count; i++) {
                    updateModel(composite.getChild(i), paint);
                }
            }
            else if (attrs instanceof WmiFontAttributeSet) {
                ((WmiFontAttributeSet) attrs).setForeground(paint.getColor());
                modelToDecorate.setAttributes(attrs);
            }
        }
    }

    /**
     * Create the G2DPaintValue that represents the colour specified in the dag.
     * This is done in a sub-method so that it can be overridden to create gradient
     * paints instead if neccessary.
     * 
     * @param dag
     * @return
     */
    protected G2DPaintValue createPaint(Dag dag) {
        int colorIndex = getColorIndex(dag);
        return G2DPaintValue.createFlatColorPaintValue(colorIndex);
    }
    
    /**
     * Extract a java.awt.Color index from the dag.  The extraction follows
     * the expected parsing for maplesim colours.
     * 
     * @param dag
     * @return
     */
    public static int getColorIndex(Dag dag) {
        int colorIndex = 0;
        // Anything that is not a three-element type 30 list yields 0. The components are packed as
        // 0xRRGGBB; for example [255,128,0] gives 0xFF8000. Component values are not
        // range-checked, so values above 255 would spill into the neighbouring colour.
        if ((dag.getType() == 30) && (dag.getLength() ==  3)) {
            int red = DagUtil.parseInt(dag.getChild(0)) << 16;
            int green = DagUtil.parseInt(dag.getChild(1)) << 8;
            int blue = DagUtil.parseInt(dag.getChild(2));
            colorIndex = red + green + blue;
        }
        return colorIndex;
    }

    /**
     * Update the appropriate attribute to set the paint.  Subclasses
     * override this to apply the paint to a different attribute.
     * 
     * @param attrs
     * @param color
     */
    protected void update(G2DDefaultAttributeSet attrs, G2DPaintValue color) {
        // The base reader paints the outline attribute; subclasses override this method to target
        // another attribute.
        attrs.setOutline(color);
    }
    
}
