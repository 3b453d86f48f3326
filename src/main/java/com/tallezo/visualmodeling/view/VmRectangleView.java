package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DPrimitiveView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Shape;
import java.util.List;

/**
 * Rectangle view that feeds its single shape and graphics state into the renderable list built by
 * nested content views.
 */
public class VmRectangleView extends G2DPrimitiveView implements VmContentView {

    public VmRectangleView(WmiModel model, WmiMathDocumentView view) {
        // The primitive is created without a model argument, as a rectangle; its shape comes from
        // the primitive later.
        super(model, view, G2DPrimitiveFactory.getInstance().createPrimitive(view, null, G2DPrimitiveFactory.PrimitiveType.RECTANGLE));
    }
    
    /**
     * Collect all of the graphical content associated with this rectangle.
     * Given the graphical nature of the rectangle, this will simply add the
     * rectangle to the list of contents.
     * 
     * @param content A list of graphical primitives.  This list is passed by 
     * reference through a nested set of VmContentViews.
     * @param params The parameter values to apply.  This collection is passed
     * by reference through a nested set of VmContentViews.
     */
    public void collectContents(List<VmRenderable> content, List<VmSubmodel.VmModelParameter> params) {
    	Shape shape = this.primitive.getShape();
        // Nothing is added when either the shape or the graphics state is missing, so the list may
        // end up empty.
        if (shape != null && this.gstate != null) {
            content.add(new VmRenderable(shape, this.gstate));
        }

    }

}
