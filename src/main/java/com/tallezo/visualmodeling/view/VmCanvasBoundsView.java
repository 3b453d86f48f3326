package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DPrimitiveView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;
import com.tallezo.visualmodeling.controller.edit.VmPinTool;
import com.tallezo.visualmodeling.model.VmCanvasBoundsModel;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A view of a VmCanvasBoundsModel whose commit also refits the canvas bounds around whatever is
 * selected in the document.
 */
public class  VmCanvasBoundsView
    extends G2DPrimitiveView
{
    /**
     * Constructor. The G2DPrimtive is created implicitly
     *
     * @param model The model that this view represents
     * @param documentView The WmiMathDocumentView containing this view
     * @param primitiveType The G2DPrimitiveFactory type
     */
    public VmCanvasBoundsView(WmiModel model, WmiMathDocumentView documentView,
        G2DPrimitiveFactory.PrimitiveType primitiveType)
    {
        super(model, documentView,
            G2DPrimitiveFactory.getInstance().createPrimitive(documentView, null, primitiveType));
    }

    /**
     * Constructor. The G2DPrimitive is created implicitly based on the type retrieved from the given <code>model</code>
     *
     * @param model The VmCanvasBoundsModel that this view represents
     * @param documentView The WmiMathDocumentView containing this view
     */
    public VmCanvasBoundsView(WmiModel model, WmiMathDocumentView documentView)
    {
        // A model that is not a VmCanvasBoundsModel gets a plain rectangle primitive.
        this(model, documentView,
            model instanceof VmCanvasBoundsModel ? ((VmCanvasBoundsModel)model).getIconPrimitive() : G2DPrimitiveFactory.PrimitiveType.RECTANGLE);
    }

    /**
     * Commit changes made to this view.
     */
    public void commit()
        throws WmiNoWriteAccessException
    {
        // The base commit runs first, so the model sees this view's own edits before the bounds
        // are refit.
        super.commit();

        // collect the models of all selected views
        WmiSelection selection = this.getDocumentView().getSelection();
        // Stays empty when the selection is not aggregate, so the bounds update then gets no
        // selected models.
        Set selectedModelSet = new HashSet();
        if (selection instanceof WmiAggregateSelection) {
            WmiAggregateSelection aggregateSelection = (WmiAggregateSelection)selection;
            Iterator viewIter = aggregateSelection.getViewIterator();
            while(viewIter.hasNext()) {
                Object next = viewIter.next();
                if (next instanceof WmiView) {
                    WmiModel selected = ((WmiView)next).getModel();
                    if (selected != null) {
                        selectedModelSet.add(selected);
                    }
                }
            }
        }
        WmiModel model = this.getModel();
        if (model instanceof VmCanvasBoundsModel) {
            try {
                VmCanvasBoundsModel canvasBoundsModel = (VmCanvasBoundsModel) model;
                // Dependencies are armed before the update so that the resize it causes is
                // propagated to them.
                canvasBoundsModel.armResizeDependencies();
                canvasBoundsModel.updateCanvasBounds(selectedModelSet);
            } catch (WmiNoReadAccessException e) {
                // A read failure is logged, not thrown, so the commit itself still succeeds.
                WmiErrorLog.log(e);
            }
        }

    }

    /**
     * Finds a point on the outline of the primitive's shape along the path
     * from the shape's center towards the given point.
     */
    public Point2D getNearestBoundaryPoint(Point2D point)
    {
        Point2D boundaryPoint = null;
        if (this.primitive != null) {
            Shape shape = this.primitive.getShape();
            if (shape != null) {
                Rectangle2D rectangle2D = shape.getBounds2D();
                double centerX = rectangle2D.getCenterX(); // point that is inside the bounding box
                double centerY = rectangle2D.getCenterY();
                double outsideX = point.getX();           // point that is outside the bounding box
                double outsideY = point.getY();

                // With the point exactly at the center, the difference is zero and the search
                // below has no direction to move in.
                if (outsideX == centerX && outsideY == centerY) {
                    // move the point off the center so that a path direction exists
                    outsideX += 1.;
                }
                else {
                    // snap to grid if requested
                    WmiMathDocumentView documentView = getDocumentView();
                    if (VmPinTool.isSnapToGridEnabled(documentView)) {
                        G2DAbstractCanvasView.GridProperties gridProperties = documentView.getGridProperties();
                        if (gridProperties != null) {
                            outsideX = gridProperties.snapToVerticalGrid((int) outsideX);
                            outsideY = gridProperties.snapToHorizontalGrid((int) outsideY);
                            // After snapping, the path is forced onto one axis, picking the axis
                            // with the larger offset. For center (0,0) and snapped (50,10),
                            // centerY becomes 10 and the path is horizontal.
                            if (Math.abs(outsideX - centerX) < Math.abs(outsideY - centerY)) {
                                // path becomes vertical
                                centerX = outsideX;
                            }
                            else {
                                // path becomes horizontal
                                centerY = outsideY;
                            }
                        }
                    }
                }

                // follow the given path, doubling the length each time, until we find a point that is outside the shape
                while (shape.contains(outsideX, outsideY)) {
                    // nudge the point if it is too close to the inside point
                    if (Math.abs(outsideX - centerX) + Math.abs(outsideY - centerY) < 1) {
                        // Without this nudge, two points that have come together would stay
                        // together when doubled and the loop would never end.
                        outsideX += 1;
                    }
                    // Each pass moves the outer point one more segment length further out and
                    // makes the old outer point the new inner one. With inner 0 and outer 10, the
                    // next pair is 10 and 20.
                    double swap = outsideX;
                    outsideX = (2 * outsideX - centerX);
                    centerX = swap;
                    swap = outsideY;
                    outsideY = (2 * outsideY - centerY);
                    centerY = swap;
                }

                // now bisect the line and see which side is the boundary
                double distanceDx = outsideX - centerX;
                double distanceDy = outsideY - centerY;
                double distanceSs = distanceDx*distanceDx + distanceDy*distanceDy;
                // Stops once the inside and outside points are no more than one unit apart, that
                // is when the squared distance is at most 1.
                while (distanceSs > 1.) {
                    double midpointX = 0.5*(outsideX + centerX);
                    double midpointY = 0.5*(outsideY + centerY);
                    if (shape.contains(midpointX, midpointY)) {
                        // midpoint is inside, so replace this with inside point
                        centerX = midpointX;
                        centerY = midpointY;
                    } else {
                        // midpoint is outside, so replace this with outside point
                        outsideX = midpointX;
                        outsideY = midpointY;
                    }
                    // recalculate distance for loop condition
                    distanceDx = outsideX - centerX;
                    distanceDy = outsideY - centerY;
                    distanceSs = distanceDx*distanceDx + distanceDy*distanceDy;
                }

                // Now, outsideX, outsideY is a relatively close (confirmed) point on the boundary of the shape
                boundaryPoint = new Point2D.Double(outsideX, outsideY);
            }
        }
        // if all else fails, just return null
        return boundaryPoint;
    }
}
