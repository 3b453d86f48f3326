/*
 * Base for composite models that have no extents of their own. getBounds2D walks up through
 * composite parents until one, such as a bounded composite, supplies a rectangle.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics2d.G2DAbstractCompositeModel;

import java.awt.geom.Rectangle2D;

public abstract class VmAbstractCompositeModel extends
        G2DAbstractCompositeModel
{
    
    public VmAbstractCompositeModel(WmiMathDocumentModel doc) {
        super(doc);
    }
    
    // Delegates to the nearest composite ancestor's bounds
    public Rectangle2D getBounds2D() 
        throws WmiNoReadAccessException 
    {
        // The result is null when the parent is not a composite of this kind.
        Rectangle2D bounds = null;
        WmiCompositeModel parent = getParent();
        if(parent instanceof VmAbstractCompositeModel) {
            bounds = ((VmAbstractCompositeModel)parent).getBounds2D();
        }

        return bounds;
    }
}
