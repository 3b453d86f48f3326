package com.tallezo.visualmodeling.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.maplesim.plugin.MapleSimAnnotateCommand;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimConnectionHandle;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DLineModel;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.G2DViewUpdateListener;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DIntPolylinePrimitive;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.controller.edit.VmConnectionPath;
import com.tallezo.visualmodeling.controller.edit.VmEditConnectTool;
import com.tallezo.visualmodeling.controller.edit.VmPinTool;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VmConnectionView extends VmLineView implements G2DViewUpdateListener, VmConnectionManager.VmConnectionSubscriber, VmProbeView.VmProbeConnection
{

    public static final int REPAINT_BORDER = 5;

    /**
     * Flag that may be used to enable low level routing debugging.
     */
    private static final boolean DEBUG_CONNECTION_ROUTING = false;

    /**
     * The pattern of on/off dashes in a dotted line.
     */
    protected final static float[] DOT_PATTERN = {2, 5};

    private VmDiagramView _diagram = null;
    private ArrayList<VmProbeView> probes;

    private VmConnectionPath _connectionPath = null;
    private String _endPinName = null;
    private String _startPinName = null;
    private Point2D _startPinPosition = null;
    private Point2D _endPinPosition = null;
    private boolean _splitInhibit = false;
    private boolean _active = true;

    public VmConnectionView(WmiModel model, WmiMathDocumentView docView)
    {
        this(model, docView, new ConnectorPrimitive());
    }

    public VmConnectionView(WmiModel model, WmiMathDocumentView docView, G2DDrawingPrimitive primitive)
    {
        super(model, docView, primitive);
        probes = new ArrayList<VmProbeView>();
    }

    public void setConnectionPath(VmConnectionPath connectionPath)
    {
        _connectionPath = connectionPath;
        updatePrimitive();
    }

    public VmConnectionPath getConnectionPath()
    {
        return _connectionPath;
    }

    public String getStartPinName()
    {
        return _startPinName;
    }

    public void setStartPinName(String name)
    {
        _startPinName = name;
    }

    /**
     * Accessor to get the end pin name
     *
     * @return Returns the end pin name
     */
    public String getEndPinName()
    {
        return _endPinName;
    }

    /**
     * Sets the end pin name
     *
     * @param pinName The end pin name
     */
    public void setEndPinName(String pinName)
    {
        _endPinName = pinName;
    }

    /**
     * Gets the connection path as an array of float values
     * @return the x and y coordinates of the path, or null if the primitive is not a connector
     */
    public float[][] getConnectionPathArray()
    {
        float[][] points = null;
        if (primitive instanceof ConnectorPrimitive)
        {
            points = ((ConnectorPrimitive) primitive).getPath();
        }
        return points;
    }

    public void addProbeView(VmProbeView probeView)
    {
        if (!probes.contains(probeView))
        {
            probes.add(probeView);
            probeView.addViewUpdateListener(this);
        }
    }

    public void removeProbeView(VmProbeView probeView)
    {
        probes.remove(probeView);
    }

    public void postProcessPolyline()
    {
        if (gdata != null)
        {
            gdata = VmConnectionPath.postProcessPolyline(this, gdata);
            updatePrimitive();
        }
    }


    public void updateView() throws WmiNoReadAccessException
    {
        // update the view
        WmiModel model = getModel();

        if (model instanceof VmConnectionModel)
        {
            VmConnectionModel connModel = (VmConnectionModel)model;
            String oldStartPinName = _startPinName;
            String oldEndPinName = _endPinName;

            // extract the updated pin names; these properties
            // are located in the model
            _startPinName = connModel.getStartPinName();
            _endPinName = connModel.getEndPinName();

            // Pin names are compared by reference here but with equals() below. Unsubscribe
            // uses the old name, while subscribe happens only when the value actually
            // differs.
            if (_startPinName != oldStartPinName && oldStartPinName != null)
            {
                VmDiagramView diagramView = getDiagram();
                if (diagramView != null)
                {
                    diagramView.unsubscribe(this, oldStartPinName);
                }
            }
            if (_endPinName != oldEndPinName && oldEndPinName != null)
            {
                VmDiagramView diagramView = getDiagram();
                if (diagramView != null)
                {
                    diagramView.unsubscribe(this, oldEndPinName);
                }
            }

            // This reloads geometry from the model, which discards any unsaved pending edits in
            // gdata.
            gdata = connModel.getDataArrayForRead();
            if (gdata instanceof GfxMutableArray)
            {
                // can't use mutable array for geometry info.  commit it and
                // use the read-only version
                gdata = ((GfxMutableArray)gdata).commitToArray();
            }
            bounds2d = connModel.getBounds2D();
            gstate = createCompatibleGraphicsState(connModel);
            WmiAttributeSet set = model.getAttributesForRead();
            spatial = (G2DSpatialState)set.getAttribute(G2DAttributeKeys.SPATIAL_STATE_KEY);
            // spatial is assumed to be present in the attribute set; a missing spatial state
            // throws a NullPointerException here.
            transform = spatial.getTransform();

            VmDiagramView diagramView = getDiagram();
            if (diagramView != null)
            {
                if (_startPinName != null && !_startPinName.equals(oldStartPinName))
                {
                    diagramView.subscribe(this, _startPinName);
                }
                if (_endPinName != null && !_endPinName.equals(oldEndPinName))
                {
                    diagramView.subscribe(this, _endPinName);
                }
            }
        }

        // The order of these steps matters: validity is updated first, then listeners such as
        // probes are told, then the primitive and probes are rebuilt from the new gdata.
        modifyValidityOnUpdateView();

        // Tell all listeners that this view has been updated (and thus changed)
        notifyViewUpdated();
        updatePrimitive();
    }

    /**
     * Commit any updates to the model if they are pending
     *
     * @throws WmiNoWriteAccessException If the model cannot be updated
     */
    public void commit() throws WmiNoWriteAccessException
    {
        WmiModel model = getModel();
        if (_connectionPath != null)
        {
            // An in-progress route takes priority and becomes the pending data. An empty or null
            // polyline keeps the existing gdata, and the route is cleared either way.
            List<Point> points = _connectionPath.createPolyline();
            if (points != null && points.size() > 0)
            {
                GfxMutableArray mutableArray = GfxArrayFactory.createEmptySingleStructureArrayF();
                for (Point pt : points)
                {
                    mutableArray.appendValue2F(pt.x, pt.y);
                }
                setPendingData(mutableArray);
            }
            _connectionPath = null;
        }

        if (model instanceof VmConnectionModel)
        {
            VmConnectionModel connModel = (VmConnectionModel)model;

            // copy new pin names into model
            connModel.setStartPinName(_startPinName);
            connModel.setEndPinName(_endPinName);

            // Mutable arrays are frozen before being stored so that the model never holds a live
            // editable array.
            if (gdata instanceof GfxMutableArray)
            {
                // can't use mutable array for geometry info.  commit it and
                // use the read-only version
                gdata = ((GfxMutableArray)gdata).commitToArray();
            }

            // copy points into underlying data array
            if (gdata != null)
            {
                // just copy the geometry data into the model
                connModel.setDataArray(gdata);
            }
        }
        // Committing re-enables splitting for the next edit.
        _splitInhibit = false;
    }

    public void setPendingStartPin(VmConnectionManager.VmConnectionPublisher publisher)
    {
        setPendingStartPin(publisher,0);
    }

    public void setPendingStartPin(VmConnectionManager.VmConnectionPublisher publisher, int index)
    {
        if (_startPinName != null)
        {
            VmDiagramView diagramView = getDiagram();
            if (diagramView != null)
            {
                diagramView.unsubscribe(this, _startPinName);
            }
        }
        if (publisher != null)
        {
            String publisherName = publisher.getConnectorName();
            // The stored pin name carries the index suffix, but the subscription uses the plain
            // publisher name, because notifications arrive under the connector name.
            _startPinName = adjustPinName(publisherName, index);
            VmDiagramView diagramView = getDiagram();
            if (diagramView != null)
            {
                diagramView.subscribe(this, publisherName);
            }
        }
    }

    public void setPendingEndPin(VmConnectionManager.VmConnectionPublisher publisher)
    {
        setPendingEndPin(publisher,0);
    }

    public void setPendingEndPin(VmConnectionManager.VmConnectionPublisher publisher, int index)
    {
        if (_endPinName != null)
        {
            VmDiagramView diagramView = getDiagram();
            if (diagramView != null)
            {
                diagramView.unsubscribe(this, _endPinName);
            }
        }
        if (publisher != null)
        {
            String publisherName = publisher.getConnectorName();
            _endPinName = adjustPinName(publisherName, index);
            VmDiagramView diagramView = getDiagram();
            if (diagramView != null)
            {
                diagramView.subscribe(this, publisherName);
            }
        }
    }

    /**
     * Adjusts a pin name to have an index appended.  The index is not appended if the index is 0.
     * Any index already present in the name is replaced.
     * @param name The connection name
     * @param index The index to append
     * @return the adjusted pin name
     */
    private String adjustPinName(String name, int index)
    {
        // An index of 0 or less leaves the name untouched. For example, ("pin[3]", 5) becomes
        // "pin[5]", while ("pin", 0) stays "pin". A '[' at position 0 is not treated as a suffix.
        if(index > 0 && name != null){
            int startIdx = name.indexOf("[");
            if(startIdx > 0){
                name = name.substring(0, startIdx);
            }

            name = name+"[" + index + "]";
        }

        return name;
    }

    /**
     * Gets the diagram view that this connection is in
     *
     * @return The VmDiagramView or null if there is no parent diagram view
     */
    public VmDiagramView getDiagram()
    {
        // The parent diagram is cached after the first successful lookup; release() clears the
        // cache.
        if (_diagram == null)
        {
            WmiCompositeView parentView = getParentView();
            if (parentView instanceof VmDiagramView)
            {
                _diagram = (VmDiagramView)parentView;
            }
        }
        return _diagram;
    }

    /**
     * Removes the array index reference from a pin name
     *
     * @param pinName The name with the index
     * @return The pin name without the array index
     */
    private String getShortPinName(String pinName)
    {
        String rv = pinName;
        if (pinName != null)
        {
            int startIdx = pinName.indexOf("[");
            if (startIdx > 0)
            {
                rv = pinName.substring(0, startIdx);
            }
        }
        return rv;
    }

    /**
     * Determine the position of all of the pins that this view owns
     *
     * @throws WmiNoReadAccessException If the connections cannot be found
     */
    protected void layoutPins() throws WmiNoReadAccessException
    {
        // pins do not apply to a connection
    }

    /**
     * Updates the pin model for each of pin view for the connection.
     *
     * @throws WmiNoWriteAccessException If the connections cannot be retrieved
     */
    protected void updatePins() throws WmiNoWriteAccessException
    {
        // pins do not apply to a connection
    }

    /**
     * Retrieves the connection name for this probe connection.  This name can be used to query into
     * the model for any additional information (such as solution data).
     *
     * @return The requested name or null if no appropriate data can be retrieved
     *
     * @see com.tallezo.visualmodeling.view.VmProbeView.VmProbeConnection#getProbeConnectionName()
     */
    public String getProbeConnectionName()
    {
        return ((VmConnectionModel)getModel()).getConnectionName();
    }

    /**
     * Compute intersection point for the connection and given rectangle.
     *
     * @param probeRectangle bounding rectangle
     *
     * @return Point2D type point where connection intersect the bounding rectangle.
     */
    public Point2D getIntersection(Rectangle2D probeRectangle)
    {
        // Each segment of the polyline is intersected with the rectangle sides;
        // the best fitting intersection over all segments is kept.
        Point2D ptIntersect = null;
        float[][] points = getConnectionPathArray();
        // The path array must be non-null; with a non-connector primitive this throws. A path of
        // one point yields null.
        int numberOfPoints = points[0].length;
        double[] dbXY = new double[2];
        // Seeding the best fit with MAX_VALUE means the first non-parallel side always wins. After
        // that, a candidate replaces the best only if its parameters lie strictly closer to [0,1].
        dbXY[0] = Double.MAX_VALUE;
        dbXY[1] = Double.MAX_VALUE;

        for (int i=1; i<numberOfPoints; i++)
        {
            float X3 = points[0][i-1];
            float Y3 = points[1][i-1];
            float X5 = points[0][i];
            float Y5 = points[1][i];

            ptIntersect = VmConnectionView.getIntersection(probeRectangle, new Point2D.Double(X3,Y3), new Point2D.Double(X5,Y5), ptIntersect, dbXY);
        }

        return ptIntersect;
    }

    /**
     * Compute the intersection point of a line segment with the sides of a rectangle
     *
     * @param rect - rectangle whose sides are tested
     * @param startPoint - start point of the segment
     * @param endPoint - end point of the segment
     * @param point - previously found intersection point
     * @param mu - line parameters of the best intersection found so far
     * @return - intersection point
     */
    public static Point2D getIntersection(Rectangle2D rect,
                                           Point2D startPoint,
                                           Point2D endPoint,
                                           Point2D point,
                                           double[] mu)
    {
        Point2D ptIntersect = null;

        // The four sides are tested in a fixed order: top, left, bottom, right. On ties the
        // earlier side wins because the comparison is strict.
        ptIntersect = new Point2D.Double(rect.getMinX(),rect.getMinY());
        Point2D ptX2 = new Point2D.Double(rect.getMaxX(),rect.getMinY());
        Point2D ptY2 = new Point2D.Double(rect.getMinX(),rect.getMaxY());
        Point2D ptX4 = new Point2D.Double(rect.getMaxX(),rect.getMaxY());

        point = getIntersection(ptIntersect,ptX2,startPoint,endPoint,point,mu);
        point = getIntersection(ptIntersect,ptY2,startPoint,endPoint,point,mu);
        point = getIntersection(ptY2,ptX4,startPoint,endPoint,point,mu);
        point = getIntersection(ptX2,ptX4,startPoint,endPoint,point,mu);

        return point;
    }

    /**
     * Intersect one rectangle side with a line segment.  The new intersection replaces the
     * previous one when its line parameters lie closer to the range [0,1].
     * @param borderStartPoint - start point of the rectangle side
     * @param borderEndPoint - end point of the rectangle side
     * @param startPoint - start point of the segment
     * @param endPoint - end point of the segment
     * @param ptLastIntersection - previously found intersection point
     * @param mu - line parameters of the best intersection found so far; updated when a better one is found
     * @return the better of the new and the previous intersection point
     */
    private static Point2D getIntersection(Point2D borderStartPoint,
                                           Point2D borderEndPoint,
                                           Point2D startPoint,
                                           Point2D endPoint,
                                           Point2D ptLastIntersection,
                                           double[] mu)
    {
        Point2D ptIntersect = ptLastIntersection;

        double borderDx = borderEndPoint.getX() - borderStartPoint.getX();
        double lineDx = endPoint.getX() - startPoint.getX();
        double borderDy = borderEndPoint.getY() - borderStartPoint.getY();
        double lineDy = endPoint.getY() - startPoint.getY();
        double offsetX = startPoint.getX() - borderStartPoint.getX();
        double offsetY = startPoint.getY() - borderStartPoint.getY();
        double denominator = borderDx * lineDy - borderDy * lineDx;

        // parallel lines have no intersection
        if (denominator != 0)
        {
            // solve borderStart + muBorder * borderDelta = start + muLine * lineDelta
            double muBorder = (offsetX * lineDy - lineDx * offsetY) / denominator;
            double muLine = (borderDy * offsetX - borderDx * offsetY) / denominator;
            // A fit of 0 means the crossing lies on both the side and the segment. A positive fit
            // means extended lines meet outside them, but the point is still kept if it is the
            // best so far.
            if (intersectionFitTest(muBorder, muLine) < intersectionFitTest(mu[0], mu[1]))
            {
                mu[0] = muBorder;
                mu[1] = muLine;
                ptIntersect = new Point2D.Double(muBorder * borderDx + borderStartPoint.getX(),
                                                 muBorder * borderDy + borderStartPoint.getY());
            }
        }

        return ptIntersect;
    }

    /**
     * For two line parameters get how far they lie outside the range [0,1].
     *
     * @param ta
     *            - first line parameter
     * @param mu
     *            - second line parameter
     * @return - the larger distance of the two parameters from the range [0,1]
     */
    private static double intersectionFitTest(double ta, double mu)
    {
        // This returns the larger overshoot of the two parameters. For example, (1.2, -0.5) gives
        // max(0.2, 0.5) = 0.5.
        return Math.max(ta < 0 ? -ta : (ta > 1 ? ta - 1: 0),
                        mu < 0 ? -mu : (mu > 1 ?  mu - 1: 0));
    }

    /**
     * Get the connection point that is on the line or as close as
     * possible to where <code>point</code> is on the connection.
     * The point is clamped to the closest line segment.
     *
     * @param point - Point2D type point
     */
    public Point2D getProbeConnectionPoint(Point2D point)
    {
        return getProbeConnectionPoint(point, true, null, null);
    }

    /**
     * Get the connection point that is on the line or as close as
     * possible to where <code>point</code> is on the connection.
     * If <code>doClampPoint</code> is true, then the connection point
     * will be the closest point to the line segment where <code>point</code> is.
     *
     * <P>Notes: <code>doclampPoint</code> is necessary because <code>point</code>
     * gets projected onto the line defined by the two points of the segment that
     * it is closest to, if it would intersect between the points in the line segment
     * then it is the same as clamping the point otherwise it would be projected off the
     * end of the line segment.</p>
     *
     * @param point - Point2D type point
     * @param doClampPoint - boolean flag which alows to get the point as close as possible to the connection point.
     * @param closestIdx If this is <code>null</code> it is ignored.  Otherwise its first element
     * is set to the index of the start point of the segment closest to <code>point</code>.
     * @param gridProperties If null the results are not affected.  If not null the value of the
     * grid properties could affect the snapping that occurs when the results are determined.  If
     * the segment considered is orthogonal then the result will be aligned along the segment to lie
     * on the horizontal/vertical spacing (so move the assumed X value on a horizontal segment so it
     * is the on the verticalFineSpacing).
     *
     */
    public Point2D getProbeConnectionPoint(Point2D point, boolean doClampPoint, int[] closestIdx, G2DAbstractCanvasView.GridProperties gridProperties)
    {
        Point2D.Float intersectionPoint = null;
        double x = point.getX();
        double y = point.getY();
        float data[][] = getConnectionPathArray();

        if (data != null)
        {
            int numberOfPoints = data[0].length;
            // Distances are compared squared, starting at Float.MAX_VALUE, so any real segment
            // point replaces it.
            double smallestDistSq = Float.MAX_VALUE;

            for (int i=1; i<numberOfPoints; i++)
            {
                float X3 = data[0][i-1];
                float Y3 = data[1][i-1];
                float X5 = data[0][i];
                float Y5 = data[1][i];
                double xDelta = X5 - X3;
                double yDelta = Y5 - Y3;
                // The tiny epsilon prevents division by zero on zero-length segments. Such a
                // segment then gives mu ≈ 0, which is its start point.
                double denom = (xDelta * xDelta) + (yDelta * yDelta) + 0.0000000001D;
                double mu = ((x - X3) *  xDelta) + ((y - Y3) * yDelta);

                mu /= denom;

                // Without clamping, a segment is considered only if the perpendicular foot lies
                // within it, so the method may return null.
                if (mu >= 0 && mu <= 1 || doClampPoint)
                {
                    if (mu < 0)
                    {
                        mu = 0;
                    }
                    else if (mu > 1)
                    {
                        mu = 1;
                    }

                    if (gridProperties != null){
                        // snap the point along an orthogonal segment to the nearest fine grid line,
                        // as long as it stays on the segment
                        if(xDelta == 0 && yDelta != 0){
                            int space = gridProperties.getHorizontalFineSpacing();
                            // The point is snapped to the nearest multiple of the fine spacing.
                            // For example, Y3 = 0, yDelta = 40, mu = 0.3 and space = 10 give y =
                            // 12, which rounds to 10, so mu becomes 0.25. Snaps that would leave
                            // the segment are rejected.
                            double muNormal = ((double)(Math.round((Y3 + (mu * yDelta)) / space) * space) - Y3) / yDelta;
                            if(muNormal >= 0 && muNormal <= 1){
                                mu = muNormal;
                            }
                        } else if (xDelta != 0 && yDelta == 0){
                            int space = gridProperties.getVerticalFineSpacing();
                            double muNormal = ((double)(Math.round((X3 + (mu * xDelta)) / space) * space) - X3) / xDelta;
                            if(muNormal >= 0 && muNormal <= 1){
                                mu = muNormal;
                            }
                        }
                    }

                    // get the intersection point on the line to the probe point
                    float xi = (float)(X3 + (mu * (X5 - X3)));
                    float yi = (float)(Y3 + (mu * (Y5 - Y3)));

                    double distanceX = x - xi;
                    double distanceY = y - yi;
                    double distSq = distanceX * distanceX + distanceY * distanceY;
                    if (distSq < smallestDistSq)
                    {
                        smallestDistSq = distSq;
                        intersectionPoint = new Point2D.Float(xi,yi);
                        if (closestIdx != null)
                        {
                            // This records the index of the segment's start point, which is what
                            // split() uses to divide the polyline.
                            closestIdx[0] = i - 1;
                        }
                    }
                }
            }
        }
        return intersectionPoint;
    }

    public boolean isSplitableConnection()
    {
        // A connection is splittable only if it has a connector primitive, is not inhibited, and
        // is attached to at least one pin.
        return (primitive instanceof ConnectorPrimitive)
            && !_splitInhibit
            && (_endPinName != null || _startPinName != null);
    }

    /**
     * Split a connection, returning an array of connections containing
     * the original connection data, split at the point <code>point</code>.
     *
     * @param point
     * the point at which the connection is to be split
     *
     * @return Returns an array of two connections.  The first contains the data
     * up to the split point, and the second contains the data starting at the
     * split point.  Each of the two new connections has the same attributes as
     * the original.
     *
     */
    public VmConnectionModel[] split(Point2D point) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmConnectionModel [] result = null;
        int segmentIndex[] = new int[1];
        G2DAbstractCanvasView.GridProperties gridProperties = null;
        VmDocumentView docView = (VmDocumentView)getDocumentView();
        if(VmPinTool.isSnapToGridEnabled(docView)){
            gridProperties = docView.getGridProperties();
        }

        Point2D splitPoint = getProbeConnectionPoint(point, true, segmentIndex, gridProperties);

        if (splitPoint != null)
        {
            int splitIndex = segmentIndex[0];
            float origData[][] = getConnectionPathArray();
            // The first part has points 0..splitIndex plus the split point. The second part has
            // the split point plus points splitIndex+1..end. For example, 4 points split on
            // segment 1 give 3 points and 3 points.
            float data0[][] = createDataArray(splitIndex+2);
            float data1[][] = createDataArray(origData[0].length-splitIndex);

            for (int i=0; i<=splitIndex; i++){
                data0[0][i] = origData[0][i];
                data0[1][i] = origData[1][i];
            }
            for (int i=splitIndex+1, j=1; i<origData[0].length; i++, j++){
                data1[0][j] = origData[0][i];
                data1[1][j] = origData[1][i];
            }

            float splitX = (float)splitPoint.getX();
            float splitY = (float)splitPoint.getY();

            // Add the split point to the data set for each segment
            data1[0][0] = splitX;
            data1[1][0] = splitY;
            data0[0][splitIndex + 1] = splitX;
            data0[1][splitIndex + 1] = splitY;

            GfxMutableArray newArray0 = GfxArrayFactory.createSingleStructureArray(data0, false);
            GfxMutableArray newArray1 = GfxArrayFactory.createSingleStructureArray(data1, false);

            WmiMathDocumentModel doc = getModel().getDocument();
            result = new VmConnectionModel[2];
            result[0] = new VmConnectionModel(doc, newArray0);
            result[1] = new VmConnectionModel(doc, newArray1);

            WmiAttributeSet attribs = getModel().getAttributes();
            // Each half takes its own copy of the original connection's attributes.
            result[0].setAttributes(attribs);
            result[1].setAttributes(attribs);
        }

        return result;
    }

    /** Constructs a float 2D array with the given number of points */
    private float[][] createDataArray(int size)  {
      float[][] data = new float[2][];
      data[0] = new float[size];
      data[1] = new float[size];
      return data;
    }

    /**
     * For a given point find the first horizontal or vertical segment of this connection
     * that the point lies on, and report whether that segment runs towards lower coordinates.
     * If no such segment is found then return false.
     *
     * @param probePoint - probe located on drawing area.
     * @return - true if the segment containing the point runs from a higher to a lower coordinate.
     */
    public boolean getDirection(Point2D probePoint)
    {
        boolean ret = false;

        float[][] points = getConnectionPathArray();

        int numberOfPoints = points[0].length;
        for (int i=1; i<numberOfPoints; i++)
        {
            final float X3 = points[0][i-1];
            final float Y3 = points[1][i-1];
            final float X5 = points[0][i];
            final float Y5 = points[1][i];

            double probeX = probePoint.getX();
            double probeY = probePoint.getY();

            // Segments count as vertical or horizontal within 1e-5; diagonal segments are never
            // matched.
            if (Math.abs(X3 - X5)< 0.00001D)
            {
                // vertical segment: check whether the probe lies on it
                if (Math.abs(X3 - probeX) < 0.00001D &&
                    isWithin(probeY, Y3,Y5))
                {
                    // For a vertical segment, the result is true when the y coordinate decreases
                    // or stays the same along the path, so a degenerate zero-length segment also
                    // reports true.
                    ret = Y3 >= Y5;
                    break;
                }
            }
            else if (Math.abs(Y3 - Y5) < 0.00001D)
            {
                // horizontal segment: check whether the probe lies on it
                if (Math.abs(Y3 - probeY) < 0.00001D &&
                        isWithin(probeX, X3,X5))
                {
                    ret = X3 >= X5;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Get the connection as a series of line segments
     * @param reverse true if the segments should be reversed and in reverse order
     * @return the list of line segments
     */
    private LinkedList<Line2D> getPath(boolean reverse)
    {
        LinkedList<Line2D> path = new LinkedList<Line2D>();
        float[][] data = getConnectionPathArray();
        int numberOfPoints = data[0].length;

        for (int i=1; i<numberOfPoints; i++)
        {
            float X3 = data[0][i-1];
            float Y3 = data[1][i-1];
            float X5 = data[0][i];
            float Y5 = data[1][i];
            Point2D.Float start = new Point2D.Float(X3, Y3);
            Point2D.Float end = new Point2D.Float(X5, Y5);
            Line2D.Float section = new Line2D.Float();

            if(reverse){
                // walk the path from its end to its start
                section.setLine(end, start);
                // When reversing, each segment is flipped and prepended, so the list runs from the
                // path end to the path start.
                path.addFirst(section);
            } else {
                section.setLine(start, end);
                path.addLast(section);
            }
        }

        return path;
    }

    /**
     * For a given probe line segment determine the flow direction of the
     * connection where the probe crosses or attaches to it.
     *
     *@param probe line segment of the probe
     *@param reverse if true the connection path is traversed from its end to its start
     *@return the direction of the connection at the probe, or
     *        ProbeDirection.UNDEFINED if it cannot be determined.
     */
    public ProbeDirection getArrowDirection(Line2D probe, boolean reverse)
    {
        ProbeDirection direction = ProbeDirection.UNDEFINED;

        LinkedList<Line2D> path = getPath(reverse);
        for (int i=0;i<path.size();i++)
        {
            Line2D line = path.get(i);

            if (line.intersectsLine(probe))
            {
                // Get the neutral direction for the line
                ProbeDirection lineDirection = getDirection(line);

                // Determine where the probe can attach
                Point2D l0 = line.getP1();
                Point2D l1 = line.getP2();
                Point2D p0 = probe.getP1();
                Point2D p1 = probe.getP2();

                // Endpoints are compared with exact equals, so an attach point must coincide
                // exactly with a vertex to count as attached.
                if (l0.equals(p0) || l0.equals(p1) || l1.equals(p0) || l1.equals(p1))
                {
                    // The probe attaches at an end of this section
                    if (l0.equals(p0) || l0.equals(p1))
                    {
                        // The start of this line section is the attach point of the probe;
                        // only the first section takes its own direction
                        if (i == 0)
                        {
                            direction = lineDirection;
                        }
                    }
                    else
                    {
                        // The end of this line section is the attach point for the probe
                        if (i == (path.size()-1))
                        {
                            // This is the last path section, the direction is indicated by this one
                            direction = lineDirection;
                        }
                        else
                        {
                            // This is not the last path section, combine it with the
                            // next path section to determine the direction
                            Line2D pair = path.get(i+1);

                            ProbeDirection pairDir = getDirection(pair);
                            direction = ProbeDirection.combine(lineDirection, pairDir);
                        }
                    }
                }
                else
                {
                    // The probe crosses this section away from its ends
                    direction = lineDirection;
                }

                break;
            }
        }

        return direction;
    }

    /**
     * Get the direction of a line from its start to its end
     * @param line line describing the connection
     * @return the probe direction
     */
    private ProbeDirection getDirection(Line2D line){
        ProbeDirection probeDir = ProbeDirection.UNDEFINED;
        //single directional line
        Point2D start = line.getP1();
        Point2D end = line.getP2();
        // Only an exact x equality counts as vertical. Equal endpoints, giving a zero-length line,
        // report UP.
        if(start.getX() == end.getX()){
            if(end.getY() > start.getY()){
                // end is lower so we are flowing downward
                probeDir = ProbeDirection.DOWN;
            } else {
                // end is higher so we are flowing upward
                probeDir = ProbeDirection.UP;
            }
        } else {
            if(end.getX() > start.getX()){
                probeDir = ProbeDirection.RIGHT;
            } else {
                probeDir = ProbeDirection.LEFT;
            }
        }

        return probeDir;
    }

    private boolean isWithin(double value, double edge1, double edge2)
    {

        if (edge1 > edge2){
            double tmp = edge2;
            edge2 = edge1;
            edge1 = tmp;
        }

        // The bounds are inclusive and may be given in either order.
        return (edge1 <= value && value <= edge2);
    }

    /**
     * Locate the starting end of the connection
     * @return connection start point, null if connection data not found
     */
    public Point2D getConnectionStartPosition() {
        float[][] data = getConnectionPathArray();

        int len = data != null ? data[0].length : 0;

        // Returns null for a non-connector primitive or an empty path.
        return (len > 0)?(new Point2D.Float(data[0][0], data[1][0])): null;
    }

    /**
     * Locate the terminating end of the connection
     * @return connection end point, null if connection data not found
     */
    public Point2D getConnectionEndPosition() {
        float[][] data = getConnectionPathArray();
        int len = data != null ? data[0].length : 0;

        return (len > 0)?(new Point2D.Float(data[0][len-1], data[1][len-1])): null;
    }

    protected void updatePrimitive()
    {
        if (primitive instanceof ConnectorPrimitive)
        {
            ((ConnectorPrimitive)primitive).setActive(_active);
        }
        super.updatePrimitive();
        updateProbes();
    }



    /**
     * Render the view to the display
     *
     * @param g2d Graphics2D to draw the view to
     * @param gfxState Effective graphics state for the view
     */
    public void drawContents(Graphics2D g2d, G2DGraphicsState gfxState)
    {
        if (gfxState != null)
        {
            if (gfxState.copyFillStateIntoGraphics(this, g2d))
            {
                // have a fill color; fill the contents
                drawFill(g2d);
            }
            if (gfxState.copyOutlineStateIntoGraphics(this, g2d))
            {
                drawOutline(g2d);
            }
        }
        else
        {
            drawOutline(g2d);
        }
    }

    private void updateProbes()
    {
        for (VmProbeView probe : this.probes)
        {
            probe.updatePrimitive();
        }
    }

    public boolean isActive()
    {
        return _active;
    }

    /**
     * Called when a view this connection listens to is deleted.  A deleted probe
     * is detached from this connection.
     *
     * @param view View that is deleted
     *
     * @throws WmiNoWriteAccessException If the probe cannot be removed
     */
    public void viewDeleted(G2DView view) throws WmiNoWriteAccessException
    {
        if (view instanceof VmProbeView)
        {
            VmProbeView probe = (VmProbeView)view;
            probe.removeViewUpdateListener(this);
            removeProbeView(probe);
        }
    }
    public void viewUpdated(G2DView view) {
      // nothing to do
    }

    /**
     * This method performs layout of all components that belong to this view.
     *
     * <p>Layout, in this context, is defined as updating the view so that the view is
     * consistent with the content of the model (the model takes precedence on
     * any discrepancies between the view and model).</p>
     *
     * @throws WmiNoReadAccessException If the view does not have read access
     */
    public void layoutView() throws WmiNoReadAccessException
    {
        if (!isLayoutValid())
        {
            if (gdata != null)
            {
                float [][] points = gdata.getStructureFvv(0);
                int numPoints = gdata.getValueCount(0);
                if (numPoints > 0)
                {
                    float start_x = points[0][0];
                    float start_y = points[1][0];
                    float end_x = points[0][numPoints-1];
                    float end_y = points[1][numPoints-1];
                    float start_dx = 0, start_dy = 0;
                    float end_dx = 0, end_dy = 0;

                    // get the deltas since the last layout
                    if (_startPinPosition != null)
                    {
                        start_dx = (float)(_startPinPosition.getX() - start_x);
                        start_dy = (float)(_startPinPosition.getY() - start_y);
                    }
                    else
                    {
                        // On the first layout, the pin positions are initialized from the path
                        // ends, so both deltas are zero and no rerouting happens.
                        _startPinPosition = new Point2D.Float(start_x, start_y);
                    }
                    if (_endPinPosition != null)
                    {
                        end_dx = (float)(_endPinPosition.getX() - end_x);
                        end_dy = (float)(_endPinPosition.getY() - end_y);
                    }
                    else
                    {
                        _endPinPosition = new Point2D.Float(end_x, end_y);
                    }

                    float start_d2 = start_dx * start_dx + start_dy * start_dy;
                    float end_d2 = end_dx * end_dx + end_dy * end_dy;

                    GfxMutableArray newArray = null;
                    // A squared displacement of 0.5 is the threshold for an end to count as moved.
                    // When only one end has moved, just that endpoint is rerouted and the rest of
                    // the polyline is kept.
                    if (start_d2 > 0.5f && end_d2 < 0.5f)
                    {
                        // only the start pin has changed.  Apply the new starting point.
                        newArray = VmConnectionPath.updateEndpoint(this, gdata, 0, _startPinPosition);
                    }
                    else if (start_d2 < 0.5f && end_d2 > 0.5f)
                    {
                        // only the end pin has changed.  Apply the new ending point.
                        newArray = VmConnectionPath.updateEndpoint(this, gdata, numPoints-1, _endPinPosition);
                    }
                    else if (start_d2 > 0.5f && end_d2 > 0.5f)
                    {
                        // both ends have changed.
                        // Move the polyline by the start displacement.
                        for (int pos = 0; pos < numPoints; pos++)
                        {
                            points[0][pos] += start_dx;
                            points[1][pos] += start_dy;
                        }

                        // If the end moved differently from the start, reconnect the end point.
                        float end_dx2 = end_dx - start_dx;  // note that end_dx, start_dx are deltas with respect to the last set position.
                        float end_dy2 = end_dy - start_dy;
                        float fudge_d2 = end_dx2 * end_dx2 + end_dy2 * end_dy2;
                        if (fudge_d2 > 0.5f)
                        {
                            newArray = VmConnectionPath.updateEndpoint(this, gdata, numPoints-1, _endPinPosition);
                        }
                    }

                    if (newArray != null)
                    {
                        setPendingData(newArray);
                    }
                }

                // get the active state back
                WmiAttributeSet attribs = getModel().getAttributesForRead();
                // The active flag is read back from the model only when gdata exists. Otherwise
                // the previous value of _active is kept.
                if (attribs instanceof VmConnectionModel.ConnectionAttributeSet)
                {
                    _active = ((VmConnectionModel.ConnectionAttributeSet)attribs).isActive();
                }
            }

            // make sure vectors are updated
            updatePrimitive();
            
            // The view is marked valid only after updatePrimitive runs, so probes and the
            // primitive see the new geometry before any repaint.
            markValid(1);
            checkRepaint();
        }
    }

    /**
     * Called by the connection manager to notify the connection that
     * one of its subscribed connectors has moved.  The exact connector that moved
     * is discerned from the publisher's connector name.
     *
     * @param publisher utility class that manages publisher and origin
     */
    public synchronized void connectionUpdateNotify(VmConnectionManager.VmConnectionPublisher publisher)
    {
        WmiModel model = getModel();
        // The first test uses the non-short-circuit '&', so publisher.getSourceIcon().getModel()
        // is evaluated even when getModel() returned null; a null source icon throws here whether
        // or not this view has a model.
        boolean invalidate = model != null & publisher.getSourceIcon().getModel() != null && gdata != null;
        if (invalidate)
        {
            String publisherName = publisher.getConnectorName();
            if (publisherName == null)
            {
                return;
            }
            else
            {
                boolean isFixed = false;
                float [][] path = getConnectionPathArray();
                if (path != null)
                {
                    int posLast = path[0].length - 1;
                    if (posLast > 0)
                    {
                        Point2D start = new Point2D.Float(path[0][0], path[1][0]);   // starting point
                        Point2D end = new Point2D.Float(path[0][posLast], path[1][posLast]); // ending point
                        double start_dx = 0, start_dy = 0;
                        double end_dx = 0, end_dy = 0;

                        // get the deltas to the last known position
                        if (_startPinPosition != null)
                        {
                            start_dx = _startPinPosition.getX() - start.getX();
                            start_dy = _startPinPosition.getY() - start.getY();
                        }

                        if (_endPinPosition != null)
                        {
                            end_dx = _endPinPosition.getX() - end.getX();
                            end_dy = _endPinPosition.getY() - end.getY();
                        }

                        // A publisher can announce either the exact pin name, e.g. "p[2]", or its
                        // short form, e.g. "p", so both are matched. Both branches route
                        // through getOrigin to apply array-index offsets.
                        if (publisherName.equals(_startPinName) || publisherName.equals(getShortPinName(_startPinName)))
                        {
                            _startPinPosition = getOrigin(publisher, _startPinName);
                            // check for significant change (more than one pixel)
                            double start_dx2 = _startPinPosition.getX() - start.getX() - end_dx;
                            double start_dy2 = _startPinPosition.getY() - start.getY() - end_dy;
                            if (isSelected(_endPinName))
                            {
                                // When the icon at the other end is also selected, a relayout
                                // happens only if the relative shift is under one pixel squared.
                                // When the other end is not selected, the connection always
                                // relayouts.
                                isFixed = start_dx2*start_dx2 + start_dy2*start_dy2 < 1.0;
                            }
                            else
                            {
                                isFixed = true;
                            }
                        }
                        else if (publisherName.equals(_endPinName) || publisherName.equals(getShortPinName(_endPinName)))
                        {
                            // The end pin applies the array-index adjustment, like the start pin.
                            _endPinPosition = getOrigin(publisher, _endPinName);

                            // check for movement (more than one pixel)
                            double end_dx2 = _endPinPosition.getX() - end.getX() - start_dx;
                            double end_dy2 = _endPinPosition.getY() - end.getY() - start_dy;
                            if (isSelected(_startPinName))
                            {
                                isFixed = end_dx2*end_dx2 + end_dy2*end_dy2 < 1.0;
                            }
                            else
                            {
                                isFixed = true;
                            }
                        }
                    }
                }

                // isFixed stays false when the name matches neither pin, or when the path has
                // fewer than two points; in those cases nothing is invalidated or repainted.
                if (isFixed)
                {
                    // this view has moved; need to initiate a re-layout
                    markInvalid(1);
                    if (model != null)
                    {
                        Rectangle2D oldRect = gdata != null ? G2DLineModel.computePolylineBounds(gdata) : null;
                        Rectangle2D rect = null;
                        WmiMathDocumentModel doc = model.getDocument();
                        // layoutView reads the model, so it is run under a read lock on the
                        // document. The lock is always released in the finally block, even if
                        // layout throws.
                        WmiModelLock.readLock(doc, true);

                        try
                        {
                            layoutView();
                            rect = G2DLineModel.computePolylineBounds(gdata);
                        }
                        catch(WmiNoReadAccessException e)
                        {
                            WmiErrorLog.log(e);
                        }
                        finally
                        {
                            WmiModelLock.readUnlock(doc);
                        }
                        WmiMathDocumentView docView = getDocumentView();

                        if (docView != null)
                        {
                            // notify the document view that this view area needs updating
                            if (rect != null)
                            {
                                int x = (int)rect.getMinX();
                                int y = (int)rect.getMinY();
                                // The repaint call below converts maxX and maxY to extents by
                                // subtracting x and y.
                                int maxX = (int)rect.getMaxX();
                                int maxY = (int)rect.getMaxY();

                                // repaint rectangle is the union of the old rectangle and the new bounds
                                if (oldRect != null)
                                {
                                    if (oldRect.getMinX() < rect.getMinX())
                                    {
                                        x = (int)oldRect.getMinX();
                                    }
                                    if (oldRect.getMinY() < rect.getMinY())
                                    {
                                        y = (int)oldRect.getMinY();
                                    }
                                    if (oldRect.getMaxX() > rect.getMaxX())
                                    {
                                        maxX = (int)oldRect.getMaxX();
                                    }
                                    if (oldRect.getMaxY() > rect.getMaxY())
                                    {
                                        maxY = (int)oldRect.getMaxY();
                                    }
                                }
                                // The repaint area is padded by REPAINT_BORDER on every side, so
                                // stroke width and end markers are included. For example, bounds
                                // 10..50 in x give a repaint starting at 5 with width 50.
                                docView.repaint(x - REPAINT_BORDER,y - REPAINT_BORDER,maxX-x+2*REPAINT_BORDER,maxY-y+2*REPAINT_BORDER);
                            }
                            else
                            {
                                docView.repaint();
                            }
                        }
                    }
                }
            }
        }
    }

    /** Determines the effective position of an anchor, given a connector name and a publisher.
    *
    * @param publisher - a VmConnectionPublisher that represents the VmConnector
    * @param pinName - String representing the anchor identity (e.g. "terminal_1[4]")
    *
    * @return a Point2D representing the position of the anchor
    */
   private Point2D getOrigin(VmConnectionManager.VmConnectionPublisher publisher, String pinName)
   {
       Rectangle2D bounds = publisher.getConnectorBounds();
       Point2D origin = new Point2D.Double(bounds.getCenterX(),bounds.getCenterY());

       int index = 0;                                            // compute array index, if any
       // Indexes are parsed from names like "p[4]". A missing ']' or a non-numeric index leaves
       // index at 0, so the plain center is used.
       int start = pinName.indexOf("[");
       if (start > 0)
       {
           int end = pinName.indexOf("]", start);
           if (end > 0)
           {
               String indexValue = pinName.substring(start+1, end);
               try
               {
                   index = Integer.parseInt(indexValue);        // convert value to integer
               }
               catch(NumberFormatException e)
               {
                   WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmConnectionView.class, "Unexpected form for pin name: " + pinName);
               }
           }
       }
       if (index > 0)
       {
           // There is an array index; use that to reposition the origin if the connector
           // is elongated enough to show separate array elements.
           double height = bounds.getHeight();
           double width = bounds.getWidth();

           boolean doVectorOffsets = false;
           // Offsets apply only when the connector is at least twice as long as it is wide, in
           // either direction.
           if (height/width > 2 || height/width < 0.5)             // only interested in dimensions with aspect > 2:1
           {
               doVectorOffsets = true;
           }

           WmiMathDocumentModel doc = null;
           if (publisher instanceof VmIconView.VmConnectorPlaceholder)
           {
               VmIconView iView = publisher.getSourceIcon();
               if (iView != null)
               {
                   WmiModel m = iView.getModel();
                   if (m != null)
                   {
                       doc = m.getDocument();
                   }
               }
           }
           if (doVectorOffsets && doc != null)
           {
               int size = 0;                                        // size of flat vector, computed from given binding
               WmiModelLock.readLock(doc, true);
               try
               {
                   Dag d = VmEditConnectTool.getPinDimension((VmIconView.VmConnectorPlaceholder)publisher);
                   if (d != null && d.getLength() == 1)
                   {
                       Dag child = d.getChild(0);
                       // The pin dimension is used only when it is a single child of type 2 that
                       // parses as an integer; otherwise size stays 0 and the center is kept.
                       if (child.getType() == 2)
                       {
                           try
                           {
                               size = Integer.parseInt(child.getData());
                           }
                           catch(NumberFormatException ex)
                           {
                               WmiErrorLog.log(ex);
                           }
                       }
                   }
               }
               catch(WmiNoReadAccessException ex)
               {
                   WmiErrorLog.log(ex);
               }
               finally
               {
                   WmiModelLock.readUnlock(doc);
               }
               if (size > 0)
               {
                   // one-dimensional vector; place the pin at an even spacing along the
                   // longer side, measured from its lower (left or top) end
                   double offset = index/(double)(size+1);

                   if (height > width)
                   {
                       // vertical dimension; adjust y
                       origin.setLocation(origin.getX(),bounds.getMinY()+offset*height);
                   }
                   else
                   {
                       // horizontal dimension; adjust x
                       origin.setLocation(bounds.getMinX()+offset*width,origin.getY());
                   }
               }
           }
       }
       return origin;
   }

    /**
    * Determine whether a selected icon contains the named member.
    *
    * @param member
    * the "name.member" combination to search for
    *
    * @return boolean true if a selected icon contains the member
    */
    public boolean isSelected(String member){
       boolean result = false;
       WmiMathDocumentView docView = getDocumentView();
       if (docView != null)
       {
           WmiSelection selectedModels = docView.getSelection();
           if (selectedModels instanceof G2DSelection) // diagram shape selection
           {
             G2DSelection selection = (G2DSelection)selectedModels;
             Iterator iter = selection.getViewIterator();
             while (iter.hasNext())
             {
               Object obj = iter.next();
               if (obj instanceof VmIconView)
               {
                 VmIconView iView = (VmIconView)obj;
                 result = contains(iView, member);
                 if(result){
                   break;
                 }
               }
             }
           }
       }

       return result;
    }

    /**
    * A subroutine of isSelected(String).
    *
    * If the icon or submodel contains (directly or indirectly) the member, then this
    * connection has an implicit relationship to the selections.
    *
    * @param iView
    *  the icon to be considered
    * @param member
    *  the name of the member to find
    *
    * @return boolean
    *  did this icon contain (directly or indirectly) the mentioned member?
    */
    private boolean contains(VmIconView iView, String member){
      boolean result = false;
      String componentName = iView.getComponentName();
      // Only the last dot-separated part of the component name is compared.
      int i = componentName != null? componentName.lastIndexOf("."): -1;
      if(i > 0){
        componentName = componentName.substring(i+1);
      }
      int j = member != null ? member.indexOf("."): -1;
      if(j > 0 && componentName != null && componentName.equals(member.substring(0,j))){
        // the named component is this icon; look for the member in its submodel
        // (only one sublevel of submodel is searched)
        member = member.substring(j+1);

        String submodelName = iView.getModelName();
        WmiMathDocumentView docView = iView.getDocumentView();
        if(docView instanceof VmDocumentView){
          VmDocumentModel model = (VmDocumentModel)docView.getModel();
          if(model != null){
            WmiModelLock.readLock(model, true);
            try{
              VmSubmodel childModel = model.getSubmodel(submodelName);
              if(childModel != null){
                VmDiagramModel diagramModel = childModel.getDiagramCanvas();
                int kidCount = diagramModel.getChildCount();
                for(int kid = 0; kid < kidCount; kid++){
                  WmiModel kidModel = diagramModel.getChild(kid);
                  if(kidModel instanceof VmIconModel){
                    VmIconModel iModel = (VmIconModel)kidModel;
                    String kidName = iModel.getComponentName();
                    int lastIndex = kidName.lastIndexOf(".");
                    if(lastIndex > 0){
                      kidName = kidName.substring(lastIndex+1);
                    }
                    if(kidName.equals(member)){
                      // found a match so we are done!
                      result = true;
                      break;
                    }
                  }
                }
              }
            } catch(WmiNoReadAccessException e){
              WmiErrorLog.log(e);
            } finally {
              WmiModelLock.readUnlock(model);
            }
          }
        }
      } else {
        // componentName may be null here if the icon has no component name, which throws.
        result = componentName.equals(member);
      }
      return result;
    }

    /**
     * Update the connection to connect to the new connection
     * publisher name.  The start or end pin name that refers to the old
     * publisher is renamed, this connection is unsubscribed from the old
     * publisher and subscribed to the new one, so future movements of the
     * publisher will trigger updates to the connection
     *
     * @param oldName
     *            The name of the old publisher to disconnect from
     * @param newName
     *            The name of the new publisher
     *
     * @throws WmiNoWriteAccessException
     *             If the connection model cannot be modified
     */
    public void publisherUpdateNotify(String oldName, String newName) throws WmiNoWriteAccessException
    {
        VmConnectionModel connModel = (VmConnectionModel)getModel();

        // A null start pin name gives a null short name, so the equals is false and the end pin is
        // tried next.
        if (oldName.equals(getShortPinName(_startPinName)))
        {
            // replace substitutes every occurrence of the old name inside the pin name, not just
            // the prefix.
            _startPinName = _startPinName.replace(oldName, newName);
            connModel.setStartPinName(_startPinName);
        }
        else if (oldName.equals(getShortPinName(_endPinName)))
        {
            _endPinName = _endPinName.replace(oldName, newName);
            connModel.setEndPinName(_endPinName);
        }

        // This relies on _diagram having been cached earlier; it is null before getDiagram is
        // first called or after release.
        _diagram.unsubscribe(this, oldName);
        _diagram.subscribe(this, newName);
    }

    /**
     * Helper method to unsubscribe this connection from the currently
     * subscribed start and end pin names.
     */
    private void releaseOldPinNames()
    {
        if (_diagram != null)
        {
            if (_startPinName != null)
            {
                // Subscriptions are made under short names, so they are released under short names
                // as well.
                _diagram.unsubscribe(this, getShortPinName(_startPinName));
            }
            if (_endPinName != null)
            {
                _diagram.unsubscribe(this, getShortPinName(_endPinName));
            }
        }
    }



    /**
     * Releases the view and unsubscribes it from its pins.
     */
    public void release()
    {
        // The superclass is released first, then the pin subscriptions, and only after that is the
        // cached diagram cleared, because unsubscribing needs it.
        super.release();
        releaseOldPinNames();
        _diagram = null;
    }

    /**
     * Sets whether this connection is prevented from being split.
     * @param value true to prevent splitting
     */
    public void setSplitInhibit(boolean value){
        _splitInhibit = value;
    }


    /**
     * Defines drawing primitive that represents a connector
     */
    public static class ConnectorPrimitive extends G2DIntPolylinePrimitive
    {
        private static final int INACTIVE_WASH_OFFSET = 200;
        private static final int INACTIVE_WASH_MAX = 240;

        private boolean _active = true;
        private MapleSimConnectionHandle _handle = null;
        private Shape _path = null;

        public ConnectorPrimitive()
        {
            super();
        }

        /**
         * Rebuilds primitive data associated with this line primitive.
         *
         * @param view G2DAbstractView being used to display the primitive
         * @param array A GfxArray containing new data for this primitive.
         */
        public void update(G2DAbstractView view, GfxArray array)
        {
            closed = false;
            boolean fullUpdate = true;

            if (view instanceof VmConnectionView)
            {
                VmConnectionPath path = ((VmConnectionView)view).getConnectionPath();
                // A route in progress overrides the model array, and in that case bounds are left
                // untouched.
                if (path != null)
                {
                    List<Point> pathList = path.createPolyline();
                    length = pathList.size();
                    fdata = new float[2][length];  // open polyline

                    for (int i=0; i<length; i++)
                    {
                        Point point = pathList.get(i);
                        fdata[0][i] = point.x;
                        fdata[1][i] = point.y;
                    }

                    fullUpdate = false;
                }
            }

            if (fullUpdate && array != null)
            {
                fdata = array.getStructureFvv(0);
                length = array.getValueCount(0);

                bounds = G2DLineModel.computePolylineBounds(array);
            }
            shape = null;
            closedShape = null;
            // Plugin annotation state is built only when plugins are present; otherwise _handle
            // and _path stay unset.
            if(MapleSimPluginFactory.getPluginCount() > 0){
                WmiModel model = view.getModel();
                if(model instanceof VmConnectionModel){
                    VmConnectionModel  connModel = (VmConnectionModel) model;
                    _handle = VmPluginTools.createConnectionHandle(connModel);
                }
                _path = createShape();
            }
        }

        /**
         * Accessor to get the connection path as an 2D array
         *
         * @return The path as a 2D array of floats
         */
        public float[][] getPath()
        {
            float[][] rvCoords = this.fdata;
            if (rvCoords != null && this.length != rvCoords[0].length)
            {

                // The arrays are trimmed to the logical length, and the trimmed copy replaces
                // fdata, so later calls return it directly.
                rvCoords = new float[2][this.length];
                System.arraycopy(this.fdata[0], 0, rvCoords[0], 0, this.length);
                System.arraycopy(this.fdata[1], 0, rvCoords[1], 0, this.length);
                this.fdata= rvCoords;
            }
            return rvCoords;
        }

       /**
        * Create a shape matching the coordinates contained in the primitive
        * @return - the shape formed by the points in the primitive
        */
       private Shape createShape(){
               Shape newShape = null;
               float[][] coords = fdata;
               if(coords != null && length > 0){
                   GeneralPath newPath = new GeneralPath();
                   newPath.moveTo(coords[0][0], coords[1][0]);
                   for(int i = 1; i < length; i++){
                       newPath.lineTo(coords[0][i],coords[1][i]);
                   }
                   newShape = newPath;
               }
               return newShape;
          }

       /**
        * Render the outline of the primitive with the given graphics context and view
        * Renders any line end details
        * @param g2d graphics context
        * @param view view
        */
       public void drawOutline(Graphics2D g2d, G2DAbstractView view){
           Color restoreColor = g2d.getColor();
           if(_active == false){
               int red = restoreColor.getRed();
               int green = restoreColor.getGreen();
               int blue = restoreColor.getBlue();
               // wash the color out towards light gray for an inactive connection
               red = Math.min(INACTIVE_WASH_OFFSET + red, INACTIVE_WASH_MAX);
               green = Math.min(INACTIVE_WASH_OFFSET + green, INACTIVE_WASH_MAX);
               blue = Math.min(INACTIVE_WASH_OFFSET + blue, INACTIVE_WASH_MAX);
               Color inactiveColor = new Color(red, green, blue );
               g2d.setColor(inactiveColor);
           }
           super.drawOutline(g2d, view);

           if(view instanceof VmConnectionView){
               VmConnectionView connView = (VmConnectionView)view;
               String nameA = connView.getStartPinName();
               String nameB = connView.getEndPinName();

               // An end with no pin gets an X marker drawn over its endpoint.
               if(nameA == null){
                   drawDangleTerminator(g2d,true);
               }
               if(nameB == null){
                   drawDangleTerminator(g2d,false);
               }
           }
           if(_handle != null){
               MapleSimAnnotateCommand.paintAnnotations(g2d, _path, _handle);
           }

           // The caller's color is restored even after the inactive wash was applied.
           g2d.setColor(restoreColor);
       }

       /**
        * Draw a terminator to signifiy that the specified end of the
        * connection is not terminate on a pin
        * @param g2d graphcis contexts
        * @param from true to terminate from the start of the node list
        */
       private void drawDangleTerminator(Graphics2D g2d, boolean from){
           float[][] path = getPath();
           // Terminators are drawn only for paths with at least two points; each is a 6 by 6 pixel
           // cross.
           if(path != null && path[0].length > 1){
               int position = from? 0 : path[0].length -1;
               float x = path[0][position];
               float y = path[1][position];
               int newX = 3;
               int newY = 3;
               g2d.drawLine((int)x-newX, (int)y-newY, (int)x+newX, (int)y+newY);
               g2d.drawLine((int)x+newX, (int)y-newY, (int)x-newX, (int)y+newY);
           }
       }

       public void setActive(boolean isActive){
           _active = isActive;
       }
    }
}
