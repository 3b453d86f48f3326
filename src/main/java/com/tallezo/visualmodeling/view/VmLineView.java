package com.tallezo.visualmodeling.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DLineView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.model.VmLineModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Shape;
import java.util.List;

/**
 * Provides a visual rendering for a visual model line.
 */
public class VmLineView extends G2DLineView implements VmContentView
{
    // The threshold for determining if the coordinates of the end points are
    // equal
    private static final double END_POINT_EQUALITY_THRESHOLD = 0.5;

    // The threshold for determining if a line section produced by subdivision
    // has become sufficiently straight.
    private static final double FLATNESS_THRESHOLD = 0.5;

    // A limit on the number of recursive calls permitted in order to compute
    // line coordinates.
    private static final int BEZIER_RECURSION_LIMIT = 10;

    // Holds the cached visibility constraint for this line
    private Dag _visibilityConstraint = null;

    /**
     * Constructor for the view.
     *
     * @param model The model that this view represents.
     * @param view  The view in which this view is contained.
     */
    public VmLineView(WmiModel model, WmiMathDocumentView view)
    {
        super(model, view);
    }

    /**
     * Constructor for subclasses of this view. This allows the passing of an alternative
     * primitive to be used by this view.
     *
     * @param model The model that this view represents.
     * @param view  The view in which this view is contained.
     * @param primitive The primitive for this graphics view
     */
    protected VmLineView(WmiModel model, WmiMathDocumentView view, G2DDrawingPrimitive primitive)
    {
        super(model, view, primitive);
    }

    /**
     * Updates the layout of this view if it is not valid and caches the visibility constraint
     * of the line.
     *
     * @throws WmiNoReadAccessException
     */
    public void layoutView() throws WmiNoReadAccessException
    {
        if (!isLayoutValid())
        {
            super.layoutView();
            WmiAttributeSet attributeSet = getModel().getAttributesForRead();
            if (attributeSet instanceof VmLineModel.VmLineAttributeSet)
            {
                _visibilityConstraint = ((VmLineModel.VmLineAttributeSet)attributeSet).getVisibility();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void collectContents(List<VmRenderable> results, List<VmSubmodel.VmModelParameter> effectiveInputParameters)
    {
        // Don't draw the component if it is not valid with respect to the renderer link inputParameters
        boolean isVisible = true;
        if (_visibilityConstraint != null)
        {
            isVisible = VmSyntaxTools.evalb(_visibilityConstraint, effectiveInputParameters);
        }
        if (isVisible)
        {
            Shape shape = primitive.getShape();
            if (shape != null && gstate != null)
            {
                results.add(new VmRenderable(shape, gstate));
            }
        }
    }

    /**
     * Updates the underlying primitive used to render to the graphics canvas
     */
    protected void updatePrimitive()
    {
        boolean splineSmoothing = false;
        WmiModel theModel = getModel();
        WmiMathDocumentModel theDocument = theModel != null ? theModel.getDocument() : null;
        if (theDocument != null)
        {
            WmiModelLock.readLock(theDocument, true);
            try
            {
                WmiAttributeSet attributeSet = theModel.getAttributesForRead();
                if (attributeSet instanceof VmLineModel.VmLineAttributeSet)
                {
                    String smoothAttVal = ((VmLineModel.VmLineAttributeSet)attributeSet).getSmoothness();
                    if (smoothAttVal != null && smoothAttVal.compareToIgnoreCase("bezier") == 0)
                    {
                        splineSmoothing = true;
                    }

                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            finally
            {
                WmiModelLock.readUnlock(theDocument);
            }
        }

        int numPoints = gdata != null ? gdata.getValueCount(0) : 0;
        // Fewer than three points have no interior corner to round, so the line is drawn as given.
        if (!splineSmoothing || numPoints < 3)
        {
            super.updatePrimitive();
        }
        else
        {
            float[][] pointData = null;
            // A quadratic bezier curve is computed for each corner point C1 with
            // its neighbours C0 and C2. The curve starts at the midpoint of C0 and
            // C1, is controlled by C1 and ends at the midpoint of C1 and C2; for
            // an open line the first and last curves start or end at the terminal
            // points instead. The curve segments are produced by recursively
            // subdividing the bezier curve and connecting it with short line
            // segments.
            float[][] input = gdata.getStructureFvv(0);
            PointList pointsX = new PointList();
            PointList pointsY = new PointList();

            // If last and first of input are the same, ignore the last.
            boolean closed = gdata.isClosed();
            if (closed)
            {
                float startX = input[0][0];
                float startY = input[1][0];
                float endX = input[0][numPoints - 1];
                float endY = input[1][numPoints - 1];
                // The last point is dropped when it repeats the first within a summed x and y
                // distance of 0.5, so the shared corner is not smoothed twice.
                if (Math.abs(endX - startX) + Math.abs(endY - startY) < END_POINT_EQUALITY_THRESHOLD)
                {
                    numPoints--;
                }
            }
            for (int i = 0; i < numPoints; i++)
            {
                quadraticBezier(pointsX, pointsY, input, numPoints, i, closed);
            }

            // Add the last point since one corner of the pair is not considered
            // during the recursive subdivision.
            if (!closed)
            {
                pointsX.add(input[0][numPoints - 1]);
                pointsY.add(input[1][numPoints - 1]);
            }
            pointData = new float[2][];
            pointData[0] = pointsX.toArray();
            pointData[1] = pointsY.toArray();

            if (pointData != null)
            {
                GfxMutableArray array = GfxArrayFactory.createSingleStructureArray(pointData, closed);
                G2DPrimitiveFactory.getInstance().updatePrimitive(this, array, primitive);
            }
        }
    }


    /**
     * Adds line components for a single corner pair.
     *
     * @param pX    <code>PointList</code> in which X coordinates are accumulated
     * @param pY    <code>PointList</code> in which Y coordinates are accumulated
     * @param input The input point structure.
     * @param i     The index of the current corner pair.
     */
    private void quadraticBezier(PointList pX, PointList pY, float[][] input, int numPoints, int i, boolean closed)
    {
        // For an open line the end points are not corners. Their coordinates enter only as start
        // and end of the neighbouring curves, and the last one is added after the loop.
        if ((i == 0 || i == (numPoints - 1)) && !closed)
        {
            return;
        }

        // Wraparound indices only matter for closed lines, where corner 0 joins the last point and
        // the first point.
        int previous = i - 1;
        if (previous < 0)
        {
            previous = numPoints - 1;
        }
        int next = i + 1;
        if (next == numPoints)
        {
            next = 0;
        }

        // Obtain the corner points
        double p0 = 0.5 * (input[0][previous] + input[0][i]);
        double p1 = 0.5 * (input[1][previous] + input[1][i]);
        double q0 = input[0][i];
        double q1 = input[1][i];
        double r0 = 0.5 * (input[0][next] + input[0][i]);
        double r1 = 0.5 * (input[1][next] + input[1][i]);

        // Set terminal points if this is the first or last corner point pair.
        if (i == 1 && !closed)
        {
            p0 = input[0][previous];
            p1 = input[1][previous];
        }
        else if (i == (numPoints - 1) && !closed)
        {
            r0 = input[0][next];
            r1 = input[1][next];
        }

        // Produce recursive subdivision
        pX.add((float)p0);
        pY.add((float)p1);
        quadraticBezier(pX, pY, p0, p1, q0, q1, r0, r1, 1);
    }

    /**
     * Adds line components for a particular set of corner points and a particular recursion level.
     *
     * @param pX   <code>PointList</code> in which X coordinates are accumulated
     * @param pY   <code>PointList</code> in which Y coordinates are accumulated
     * @param p0   the x-component of the first corner point
     * @param p1   the y-component of the first corner point
     * @param q0   the x-component of the second corner point
     * @param q1   the y-component of the second corner point
     * @param r0   the x-component of the third corner point
     * @param r1   the y-component of the third corner point
     * @param iter the recursion level.
     */
    private void quadraticBezier(PointList pX, PointList pY, double p0, double p1, double q0, double q1, double r0, double r1, int iter)
    {
        boolean satisfactory = false;
        double dx = r0 - p0;
        double dy = r1 - p1;
        double sqDist = 0;
        double n = 0;
        double m = 0;
        double r = 0;
        // Dividing by the larger component avoids dividing by zero when the chord is axis-aligned.
        // If both are zero, the result is NaN, the flatness test fails, and only the depth limit
        // stops the recursion.
        if (Math.abs(dy) > Math.abs(dx))
        {
            m = dx / dy;
            r = (p1 * r0 - r1 * p0) / dy;
            n = q0 - m * q1 + r;
            // This is the squared distance from the control point q to the chord p–r. A value
            // below 0.5 means the curve is flat enough to be replaced by that chord.
            sqDist = n * n / (m * m + 1.0);
        }
        else
        {
            m = dy / dx;
            r = (p0 * r1 - r0 * p1) / dx;
            n = q1 - m * q0 + r;
            sqDist = n * n / (m * m + 1.0);
        }
        // Recursion stops after depth 10 whatever the flatness, which caps each corner at about
        // 2^10 segments.
        if (sqDist < FLATNESS_THRESHOLD || iter > BEZIER_RECURSION_LIMIT)
        {

            satisfactory = true;
        }
        if (!satisfactory)
        {
            // Here, we create two new bezier curves to continue. The points for
            // these curves are formed by subdividing the existing curve.
            double p1x = 0.5 * (p0 + q0);
            double p1y = 0.5 * (p1 + q1);
            double r1x = 0.5 * (q0 + r0);
            double r1y = 0.5 * (q1 + r1);
            double q1x = 0.5 * (p1x + r1x);
            double q1y = 0.5 * (p1y + r1y);

            // Subdivide the first part of the curve further and add it's points.
            quadraticBezier(pX, pY, p0, p1, p1x, p1y, q1x, q1y, iter + 1);
            // The split point is added between the two halves, so the points stay in order along
            // the curve.
            pX.add((float)q1x);
            pY.add((float)q1y);

            // Subdivide the second part of the curve further and add it's points.
            quadraticBezier(pX, pY, q1x, q1y, r1x, r1y, r0, r1, iter + 1);

        }
    }

    /**
     * Simple float array based extensible array used for accumulating and
     * converting point data.
     */
    protected static class PointList
    {
        private float[] data;
        private int length;

        /**
         * Creates an empty point list.
         */
        public PointList()
        {
            this.data = new float[10];
            this.length = 0;
        }

        /**
         * Adds a single floating point point to the data set. The array will be doubled in size
         * to accept new elements if necessary.
         *
         * @param pt The data point.
         */
        public void add(float pt)
        {
            if (this.length == this.data.length)
            {
                // copy data to bigger array
                float[] tmp = new float[2 * this.length];
                System.arraycopy(this.data, 0, tmp, 0, this.length);
                this.data = tmp;
            }
            this.data[this.length++] = pt;
        }

        /**
         * Returns a new array containing the accumulated data.
         */
        public float[] toArray()
        {
            float[] result = new float[this.length];
            System.arraycopy(this.data, 0, result, 0, this.length);
            return result;
        }
    }
}
