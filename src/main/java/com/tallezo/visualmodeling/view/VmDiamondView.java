/*
 * Draws a diamond primitive as a diagram view and, when asked for its contents, adds that shape
 * together with its graphics state as one renderable. The constructor gets the diamond from the
 * shared primitive factory, and collectContents reads it back from the inherited primitive.
 */
package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DPrimitiveView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Shape;
import java.util.List;

public class VmDiamondView extends G2DPrimitiveView implements VmContentView {

    /**
     * Constructor for VmDiamondView.
     * 
     * @param model 
     *          The model associated with this view.
     * @param parent 
     *          The parent view.
     */
    public VmDiamondView(WmiModel model, WmiMathDocumentView parent) {
        super(model, 
        		parent, 
                G2DPrimitiveFactory.getInstance().createPrimitive(parent, null, G2DPrimitiveFactory.PrimitiveType.DIAMOND));
    }
	
	
	/**
	 * @see com.tallezo.visualmodeling.view.VmContentView#collectContents(List, List)
	 */
	public void collectContents(List<VmRenderable> renderables, List<VmSubmodel.VmModelParameter> parameters)
	{
	    Shape shape = primitive.getShape();
	    // Adds nothing when either the shape or the graphics state is missing, so this view may
	    // contribute no renderable at all.
	    if (shape != null && gstate != null) {
	        renderables.add(new VmRenderable(shape, gstate));
	    }
	}

}
