/*
 * Adds a bounds option to the argument list that VmDagWriter.createDag turns into a function dag.
 * The option holds the model's rectangle as four doubles. Subclasses such as VmCanvasWriter call
 * this method first and then append their own options.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DBoundedModel;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmTextModel;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * This class writes a bounds option for the model Element.
 * 
 */
public class VmBoundsWriter extends VmDagWriter {
    /**
     * Built once and shared as the key of every bounds option this class writes.
     */
    private static final Dag BOUNDS_KEY = DagUtil.createNameDag("bounds");
    
    @Override
    protected void writeArguments(WmiModel model, List<Dag> args) throws WmiNoReadAccessException {
        Rectangle2D bounds = null;
        // The first matching instanceof branch wins, so a model of several of these types takes
        // its bounds from the earliest branch.
        if (model instanceof VmCanvasModel) {
            bounds = ((VmCanvasModel)model).getBounds2D();
            
        } else if (model instanceof G2DBoundedModel) {
            bounds = ((G2DBoundedModel)model).getBounds2D(); 
 
        } else if (model instanceof VmTextModel) {
            bounds = ((VmTextModel)model).getBounds2D();
        }
        
        // Bounds stay null for a model of none of the three types, or when its getter returns
        // null, and then no option is added.
        if (bounds != null) {
            // Create the option bounds = [x, y, width, height]
            Dag x = DagUtil.createDoubleDag(bounds.getX());
            Dag y = DagUtil.createDoubleDag(bounds.getY());
            Dag w = DagUtil.createDoubleDag(bounds.getWidth());
            Dag h = DagUtil.createDoubleDag(bounds.getHeight());

            // For example, a rectangle at (10, 20) with size 30 by 40 gives the list 10.0, 20.0,
            // 30.0, 40.0, in that order.
            Dag boundsList = Dag.createDag(30, new Dag[] { x, y, w, h }, null, false);

            Dag option = Dag.createDag(20, new Dag[] { BOUNDS_KEY, boundsList }, null, false);
            
            args.add(option);
        }
    }
}
