package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView.GridProperties;
import com.tallezo.visualmodeling.controller.edit.VmLineSegment.LineStyle;
import com.tallezo.visualmodeling.controller.edit.routing.Direction;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.view.VmCanvasBoundsView;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.visualmodeling.view.VmIconView.VmConnectorPlaceholder;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The path that a connector follows when drawn. Internally the connection
 * is constructed as a path of linesegments from the source to the end point.
 *
 */
public class VmConnectionPath {

    private static final int MIN_COMPONENT_GAP = 10;
    private static final float INTERSECTION_TEST_THRESHOLD = 5f;
   
    private static boolean _triggerEndPointUpdate = true;

    private Point _startPoint;
    private VmConnectionView _connectionView;
    private List<VmLineSegment> _segments;
    private Direction _startDir;
    private Direction _endDir;

    /**
     * Creates a new connection path starting and a placeholder location.
     * @param vmConnectionView - the vm connection view that is to follow this path
     * @param placeholder - the placeholder for the connection
     */
    public VmConnectionPath(VmConnectionView vmConnectionView, VmConnectorPlaceholder placeholder) throws WmiNoReadAccessException {
        _connectionView = vmConnectionView;
        _segments = new ArrayList<VmLineSegment>();
        Point2D p = placeholder.getLocation();
        int x = (int) Math.round(p.getX());
        int y = (int) Math.round(p.getY());
        _startPoint = new Point(x, y);
        WmiCompositeView parentView = vmConnectionView.getParentView();
        VmDiagramView diagramView = null;
        if (parentView instanceof VmDiagramView) {
            diagramView = (VmDiagramView) parentView;
        }
        _startDir = (diagramView != null) ? computePreferredDirection(diagramView, placeholder) : Direction.NONE;
        _endDir = Direction.NONE;
    }

    /**
     * Creates a new connection path
     * @param vmConnectionView - the vm connection view that is to follow this path
     * @param p - the location of the vm connection start point
     * @param d - the direction that the first connection segment is to follow
     */
    public VmConnectionPath(VmConnectionView vmConnectionView, Point p, Direction d) {
        _connectionView = vmConnectionView;
        _segments = new ArrayList<VmLineSegment>();
        _startPoint = p;
        _startDir = d;
        _endDir = Direction.NONE;
    }

    /**
     * Adds a point to the connection path.
     * It is assumed that the path is being drawn interactively and the point
     * represents the fixed positio of the end point. Presumably the last point
     * is then the new mouse position representing the movable end point of the 
     * active segment. Hence the the active segment is frozen before the new point
     * is added.
     * @param p - the end point for the new segment
     * @param s - the style of the new segment
     */
    public void addPoint(Point p, LineStyle s) {
        // The first segment starts at the path start; later segments start where the previous one
        // ends, so the path stays continuous.
        Point startPoint = _startPoint;
        if (_segments.size() > 0) {
            startPoint = getLastSegment().getEndPoint();
        }
        addSegment(new VmLineSegment(startPoint, p, s));
    }

    /**
     * Moves the end point of the active segment of the connection path.
     * The active segment is always the last.
     * @param p - the new end point
     */
    public void moveLastPoint(Point p) {
        // With no segments there is nothing to move and the call is ignored.
        if (_segments.size() > 0) {
            VmLineSegment active = getLastSegment();
            active.setEndPoint(p);
        }
    }

    /**
     * Updates the line style of the active segment.
     * @param s - the new line style.
     */
    public void updateActiveLineStyle(LineStyle s) {
        VmLineSegment active = getLastSegment();
        if (active != null) {
            active.setLineStyle(s);
        }
    }

    /**
     * Returns the number of segments on this connection path.
     * @return the number of segments on this connection path.
     */
    public int getSize() {
        return _segments.size();
    }

    /**
     * Returns an iterator over all the segemnts on this connection path
     * @return an iterator over all the segemnts on this connection path
     */
    public Iterator<VmLineSegment> getPath() {
        return _segments.iterator();
    }

    /**
     * Returns the last segment in the path.
     * @return the last segment in the path.
     */
    public VmLineSegment getLastSegment() {
      int size = _segments.size();
      return (size > 0) ? _segments.get(size - 1) : null;
    }

    /**
     * Generates a list of vertices that define a polyline
     * @return the list of points that represent the vertices of a polyline.
     */
    public List<Point> createPolyline() {
        // Only the first segment's start point is added directly; each segment handler appends the
        // rest of its vertices, reading the last entries to find the incoming direction.
        List<Point> polyline = new ArrayList<Point>();
        int nSegments = _segments.size();
        if (nSegments > 0) {
            Point lastPoint;
            VmLineSegment segment = _segments.get(0);
            lastPoint = segment.getStartPoint();
            polyline.add(lastPoint);
            for (int i = 0; i < nSegments; i++) {
                segment = _segments.get(i);
                LineStyle ls = segment.getStyle();
                if (ls == null) {
                    ls = LineStyle.AUTO;
                }

                // If this is the final segment we want to adjust it to take into account
                // the desired diections at the termination end. The termination end of 
                // the connection (as opposed to the source end) is the terminus.
                if (i == nSegments - 1 && (ls == LineStyle.AUTO || ls == LineStyle.NAUTO)) {
                    if (_endDir != null && _endDir != Direction.NONE) {
                        // Get the direction of the last segment in the polyline so far
                        int size = polyline.size();
                        Direction incomingDir = _startDir;
                        // With two or fewer points the incoming direction is the start direction;
                        // this threshold differs from the size > 1 test in makeGammaLine and
                        // makeZedLine.
                        if (size > 2) {
                            Point tmpLastPoint = polyline.get(size - 1);
                            incomingDir = Direction.direction(polyline.get(size - 2), tmpLastPoint);
                        }
                        // If the connection arrives at an angle the same as the preferred terminus
                        // direction then alter the line style so that it will draw a z-shape so that
                        // the final segment will eventually contain the end point
                        if (incomingDir == _endDir || incomingDir == Direction.opposite(_endDir)) {
                            ls = (ls == LineStyle.AUTO) ? LineStyle.ZED : LineStyle.GAMMA;
                        }
                        else if (incomingDir != Direction.NONE) {
                            ls = (ls == LineStyle.AUTO) ? LineStyle.GAMMA : LineStyle.ZED;                            
                        }
                    }
                }

                switch (ls) {
                    case AUTO : 
                    case ZED : {
                        VmDocumentView viewPort = (VmDocumentView) ((_connectionView == null) ? null : _connectionView.getDocumentView());
                        makeZedLine(segment, polyline, _startDir, viewPort);
                        break;
                    }
                    case DIRECT :
                        makeDirectLine(segment, polyline);
                        break;

                    case GAMMA :
                    case NAUTO :
                        makeGammaLine(segment, polyline);
                        break;
                }
            }
        }
        // The polyline is reduced in place so consecutive collinear, reversing or duplicate
        // vertices are removed before returning.
        postProcessPolyline(_connectionView, polyline);
        return polyline;
    }

    /**
     * Enables/disables processing of connection end point update requests.
     * 
     * @param b - true to enable, false to disable
     */
    public static void armEndpointUpdate(boolean b) {
      _triggerEndPointUpdate = b;
    }
    
    /**
     * Updates the position of the specified vertex in an existing connection
     * path given the intended position of the end point. If the path was rectangularized
     * then the new path will also be rectangularized.
     * 
     * @param connectionParentView - the connection view that is class of the connection path
     * @param polyline - the polyline equivalent of the connection path
     * @param vertexIndex - the index of the point to update
     * @param p - the new intended position of the endpoint
     * @return the resulting vertex array or null if no change was made.
     */
    public static GfxMutableArray updateEndpoint(VmConnectionView connectionParentView, GfxArray polyline, int vertexIndex, Point2D p) {      
        // While updates are disarmed through armEndpointUpdate every call returns null, which
        // callers treat the same as "no change".
        if (!_triggerEndPointUpdate) {
          return null;
        }
        boolean inflateNeeded = false;
        
        AffineTransform t = connectionParentView.getTransform();
        // The mouse location is mapped back into the connection's untransformed coordinates,
        // overwriting p in place so the caller's point changes too; a transform that cannot be
        // inverted abandons the update.
        if (t != null && !t.isIdentity()) {
            try {
                // untransform the mouse location
                t.inverseTransform(p, p);
            } 
            catch (NoninvertibleTransformException e) {
                return null;
            }
        }
        
        int x = (int) Math.round(p.getX());
        int y = (int) Math.round(p.getY());
        GfxMutableArray newArray = null;
        Direction endDir = Direction.NONE;
        if (isManhattanized(polyline)) {
            float[][] oldVertices = polyline.getStructureFvv(0);
            int nvoc = polyline.getValueCount(0);

            // If we've degraded the polyline below 2 points, force a rebuild.
            // Note that I don't think that this deals very well with internal updates.
            // Only endpoint updates to manhattanized lines are supported at the moment.
            if (nvoc < 2) {
              float mouseX = (float)p.getX();
              float mouseY = (float)p.getY();
              float firstX = nvoc > 0 ? oldVertices[0][0] : mouseX;
              float firstY = nvoc > 0 ? oldVertices[1][0] : mouseY;
              GfxMutableArray replacement = GfxArrayFactory.createEmptySingleStructureArrayF();
              replacement.appendValue2F(firstX, firstY);
              replacement.appendValue2F(mouseX, mouseY);
              polyline = replacement;
              oldVertices = polyline.getStructureFvv(0);
              nvoc = polyline.getValueCount(0);
            }

            // The reference segment is the first segment when vertexIndex is 0, otherwise the
            // segment that ends at vertexIndex; endDir is its direction as stored, from lower to
            // higher index.
            int oldVertexIndex0 = 0;
            int oldVertexIndex1 = 1;
            if (vertexIndex > 0) {
                oldVertexIndex1 = vertexIndex;
                oldVertexIndex0 = vertexIndex - 1;
            }
            try {
              endDir = Direction.direction(new Point((int) oldVertices[0][oldVertexIndex0],(int) oldVertices[1][oldVertexIndex0]), 
                                          (new Point((int) oldVertices[0][oldVertexIndex1],(int) oldVertices[1][oldVertexIndex1])));
            } catch(Exception e) { System.out.println("stop"); }
            int oldEndPointX = Math.round(oldVertices[0][vertexIndex]);           
            int oldEndPointY = Math.round(oldVertices[1][vertexIndex]);
            // Comparison is on rounded integers, so a sub-pixel drag returns null and leaves the
            // polyline untouched.
            if (x ==  oldEndPointX && y == oldEndPointY) {
                return null; // nothing's changed, so return null 
            }

            // allocate a new array to hold the updated point.
            newArray = GfxArrayFactory.createMutableInstance(polyline);

            // Always update the adjacent point with the orthogonal
            // rectangular coordinate if it will be properly positioned.
            // for example: if the endpoint is on the left: 
            //    A * 
            //  
            //  B    C *-------*
            //       |x    y
            // We observe the case of the endpoint moving to the location of B
            // normally the vertex would only be moved from C to position B
            // making a 'notch'. But if we also move A in this case then we
            // obtain an alternate Z line.
            // A            *
            //               
            // B *           C *-------*
            //                x        y
            int index = 1;
            if (vertexIndex > 0) {
                index = vertexIndex - 1;
                endDir = Direction.opposite(endDir);
            }
            if (index >= 0 && index <= nvoc) {
                // The xa, ya values are made of C and the x, y values are made from B.
                float xa = oldVertices[0][index];   
                float ya = oldVertices[1][index];               
                
                // dx and dy come from Math.abs, so the tests below against -MIN_COMPONENT_GAP
                // never hold; only the EAST, SOUTH and NONE branches can move the neighbour.
                float dx = Math.abs(xa - oldEndPointX);
                float dy = Math.abs(ya - oldEndPointY);
                
                // The neighbour is only adjusted when it shares a row or column with the old
                // endpoint, i.e. the adjoining segment is axis aligned; a diagonal neighbour is
                // left alone.
                if (Math.min(dx, dy) < 1.0) {
                  // With only two vertices there is no neighbour that can move without moving the
                  // far end, so the path is rebuilt by inflation instead.
                  if (nvoc < 3) {
                    inflateNeeded = true;
                  }
                  else if ((dx > MIN_COMPONENT_GAP && endDir == Direction.EAST) || 
                          (dx < -MIN_COMPONENT_GAP && endDir == Direction.WEST) || 
                          (endDir == Direction.NONE && dx > dy && Math.abs(dx) > MIN_COMPONENT_GAP)) {
                      // Moving the neighbour to (xa, y) keeps its segment vertical after the
                      // endpoint moves to (x, y); for example a neighbour at (50,20) with the
                      // endpoint moving to (10,40) becomes (50,40).
                      newArray.setValue2D(index, xa, y);
                  }
                  else if ((dy > MIN_COMPONENT_GAP && endDir == Direction.SOUTH) || 
                          (dy < -MIN_COMPONENT_GAP && endDir == Direction.NORTH) || 
                          (endDir == Direction.NONE && dy > dx && Math.abs(dy) > MIN_COMPONENT_GAP)) {
                      newArray.setValue2D(index, x, ya);
                  }
                  else {
                    // The neighbour is too close (within MIN_COMPONENT_GAP) or lies on the wrong
                    // side for the direction, so the path is regenerated instead of moved.
                    inflateNeeded = true;
                  }
                }
            }
        }
        // Non-Manhattan polylines skip all neighbour adjustment and only have the single vertex
        // moved.
        if (newArray == null) {
          newArray = GfxArrayFactory.createMutableInstance(polyline);
        }

        // update the endpoint with the desired location.
        newArray.setValue2D(vertexIndex, x, y);

        GfxMutableArray inflation = null;
        
        // Inflation is only attempted for the first or last vertex; for an interior vertex the
        // plain moved array is returned.
        if (inflateNeeded) {
          if (vertexIndex == 0) {
            inflation = inflateStart(connectionParentView, newArray, endDir);
          }
          else if (vertexIndex == newArray.getValueCount(0) - 1) {
            inflation = inflateEnd(connectionParentView, newArray, endDir);
          }
        }
        // Inflation can return null when no usable pivot is found, in which case the simply moved
        // array is kept.
        if (inflation != null) {
          newArray = inflation;
        }
        return newArray;
    }

    /**
     * Tests if the polygon defined by the array is Manhattanized - i.e. it is arranged such
     * that any two adjacent line segments contain either a horizontal component or a vertical
     * component but not both.
     * @param polygon - the polygon to test 
     * @return true if the polygon is Manhattanized else false.
     */
    public static boolean isManhattanized(GfxArray polygon) {
        // Differences under one unit are truncated to zero by the int cast, so near-axis segments
        // still count as Manhattan; a polygon with one vertex is Manhattan.
        boolean manhattanized = true;
        int nvoc = polygon.getValueCount(0);
        float[][] oldVertices = polygon.getStructureFvv(0);
        float x0 = oldVertices[0][0];
        float y0 = oldVertices[1][0];
        for (int i = 1; i < nvoc; i++) {
            float x1 = oldVertices[0][i];
            float y1 = oldVertices[1][i];
            // Both flags false means a zero-length segment, which is allowed.
            boolean horizontal = (int) Math.abs(x1 - x0) != 0;
            boolean vertical = (int) Math.abs(y1 - y0) != 0;
            if (horizontal && vertical) {
                manhattanized = false;
                break;
            }
            x0 = x1;
            y0 = y1;
        }
        return manhattanized;
    }

    /**
     * Removes duplicate vertices and vertices that continue or reverse a straight run,
     * so that the polyline has fewer zero length segments.
     * 
     * @param parentView - the vm connection view that is the parent of this connection
     * @param polygon - The array to process
     * @return the processed polygon array
     */
    public static GfxArray postProcessPolyline(VmConnectionView parentView, GfxArray polygon) {
        // Vertices are rounded to integer points before reduction, so the returned array can
        // differ from the input even if no vertex is removed.
        int nvoc = polygon.getValueCount(0);
        float[][] vertices = polygon.getStructureFvv(0);
        List<Point> points = new ArrayList<Point>();
        for (int i = 0; i < nvoc; i++) {
            int x = Math.round(vertices[0][i]);
            int y = Math.round(vertices[1][i]);
            Point p = new Point(x, y);
            points.add(p);
        }
        postProcessPolyline(parentView, points);
        GfxMutableArray mutablePolygon = GfxArrayFactory.createEmptySingleStructureArrayF();
        Iterator<Point> it = points.iterator();
        while (it.hasNext()) {
            Point p = it.next();
            mutablePolygon.appendValue2F(p.x, p.y);
        }
        return mutablePolygon;
    }
    
    /**
     * Calculates the preferred end direction of this connection path.
     * @param endPlaceholder the connection end placeholder.
     */
    public void calculateEndDirection(VmConnectorPlaceholder endPlaceholder) {
        // With no view or no placeholder the end direction is cleared; a parent that is not a
        // diagram leaves the previous value unchanged.
        if (_connectionView == null || endPlaceholder == null) {
            _endDir = Direction.NONE;
        }
        else {
            WmiCompositeView parentView = _connectionView.getParentView();
            if (parentView instanceof VmDiagramView) {
                // The preferred direction is reversed because it describes leaving the end icon,
                // while _endDir is the direction of arrival.
                _endDir = Direction.opposite(computePreferredDirection((VmDiagramView) parentView, endPlaceholder));
            }
        }
    }

    private void addSegment(VmLineSegment segment) {
        _segments.add(segment);
    }


    private static Direction computePreferredDirection(VmDiagramView diagramView, VmConnectorPlaceholder placeholder) {
        Direction d;
        d = Direction.NONE;
        VmIconView sourceIcon = placeholder.getSourceIcon();
        if (sourceIcon != null) {
            WmiCompositeView parentView = sourceIcon.getParentView();
            if (parentView instanceof VmDiagramView) {
                Rectangle2D bounds = getCanvasBounds((VmDiagramView)parentView);
                if (bounds != null) {
                    Rectangle2D iconBounds = sourceIcon.getBounds();
                    // Figure out the direction that takes the shortest path to one
                    // of the canvas bounds edges.
                    double dyn = Math.abs(iconBounds.getCenterY() - bounds.getMinY());
                    double dys = Math.abs(iconBounds.getCenterY() - bounds.getMaxY());
                    double dxw = Math.abs(iconBounds.getCenterX() - bounds.getMinX());
                    double dxe = Math.abs(iconBounds.getCenterX() - bounds.getMaxX());
                    // The icon centre's nearest canvas edge picks the initial direction; a tie
                    // between vertical and horizontal distances falls to WEST or EAST.
                    if (Math.min(dyn, dys) < Math.min(dxw, dxe)) {
                        d = (dyn < dys) ? Direction.NORTH : Direction.SOUTH;
                    }
                    else {
                        d = (dxw < dxe) ? Direction.WEST : Direction.EAST;
                    }
                    // For components allow override of direction based on
                    // component name and rotation of the icon.
                    String name = placeholder.getConnectorName();
                    // Only names with a dot after the first character carry an instance name; the
                    // prefix before the last dot is the icon's component name.
                    int pos = name.lastIndexOf(".");
                    if (pos > 0) {
                        String instanceName = name.substring(0, pos);
                        // get the view representing this connector
                        VmIconView sibView = getIcon(diagramView, instanceName);
                        WmiAttributeSet attributes = null;
                        if (sibView != null) {
                           // Get the model attributes representing the icon's view.
                           WmiModel iconModel = sibView.getModel();
                           WmiMathDocumentModel mathDoc = iconModel.getDocument();
                           // The attribute read must happen under the document read lock, released
                           // in finally even when access is refused.
                           WmiModelLock.readLock(mathDoc, true);
                           try {
                               attributes = iconModel.getAttributesForRead();
                           }
                           catch (WmiNoReadAccessException e) {
                               WmiErrorLog.log(e);
                           } finally {
                               WmiModelLock.readUnlock(mathDoc);
                           }
                        }
                        if (attributes instanceof VmIconAttributeSet) {
                           VmIconAttributeSet atts = (VmIconAttributeSet) attributes;
                           // The model name is compared as written here, so changing its spelling
                           // changes which icons get the NORTH override.
                           if ((atts.getModelName()).equals("Modelica.Mechanics.Rotaional.Fixed")) {
                              // the fixed icon has a vertical connection but is always
                              // drawn horizontally regardless of rotation angle
                              d = Direction.NORTH;
                           }
                           int angle = atts.getRotationAngle();
                           boolean hFlip = atts.getHorizontalFlip();
                           boolean vFlip = atts.getVerticalFlip();
                           // Flips are applied before rotation, and each flip only reverses the
                           // axis it mirrors.
                           if (hFlip) {
                              if (d == Direction.EAST || d == Direction.WEST) {
                                 d = Direction.opposite(d);
                              }
                           }
                           if (vFlip) {
                              if (d == Direction.NORTH || d == Direction.SOUTH) {
                                 d = Direction.opposite(d);
                              }
                           }
                           // Only whole quarter turns change the direction; for example 200
                           // degrees gives two clockwise steps and 45 gives none.
                           if (angle != 0) {
                              d = adjustStartDirForRotation(d, angle);
                           }
                        }
                    }
                }
            }
        }
        return d;
    }

   /**
    * Returns the connection canvas bounds
    * @param diagramView - the diagram parent view t search the canvas for its vm canvas bounds
    * @return canvas bounds.
    */
   private static Rectangle2D getCanvasBounds(VmDiagramView diagramView) {
       Rectangle2D bounds = null;
       VmCanvasBoundsView boundsView = null;
       // Only the first canvas bounds child is used; without one the result is null and no
       // preferred direction is computed.
       int nViews = diagramView.getChildCount();
       for (int i = 0; i < nViews; i++) {
           WmiView view = diagramView.getChild(i);
           if (view instanceof VmCanvasBoundsView) {
               boundsView = (VmCanvasBoundsView) view;
               break;
           }
       }
       if (boundsView != null) {
           bounds = boundsView.getBounds2D();
       }
       return bounds;
   }
   
   private static VmIconView getIcon(VmDiagramView diagramView, String instanceName) {
      VmIconView iconView = null;
      int childCount = diagramView.getChildCount();
      for (int i = 0; i < childCount; i++) {
          WmiView view = diagramView.getChild(i);
          if (view instanceof VmIconView) {
              VmIconView candidate = (VmIconView) view;
              String name = candidate.getComponentName();
              // The first icon whose component name matches wins; null is returned when none does.
              if(instanceName.equals(name)) {
                 iconView = candidate;
                 break;
              }
          }
      }
      return iconView;   
   }

   private static Direction adjustStartDirForRotation(Direction startDir, int rotationAngle) {
       int angle = rotationAngle;
       Direction d = startDir;
       // Positive angles rotate clockwise and negative ones anticlockwise, one step per full 90
       // degrees, with the remainder ignored.
       while (angle >= 90) {
           d = Direction.clockwise(d);
           angle -= 90;
       }
       while (angle <= -90) {
           d = Direction.anticlockwise(d);
           angle += 90;
       }
       return d;
   }



    private boolean makeDirectLine(VmLineSegment segment, List<Point> polyline) {
        polyline.add(segment.getEndPoint());
        return true;
    }


    /**
     * Creates a gamma shaped line segment from a segemnts start point to its end point. The first
     * part of the gamma is drawn in a direction that continues a prior line in the specified polygon
     *
     * @param segment
     * @param polyline
     * @return true if the segment contains a gamma path.
     */
    private boolean makeGammaLine(VmLineSegment segment, List<Point> polyline) {
        Direction currentDir = _startDir;
        int size = polyline.size();
        if (size > 1) {
            Point tmpLastPoint = polyline.get(size - 1);
            currentDir = Direction.direction(polyline.get(size - 2), tmpLastPoint);
        }
        Point startPoint = segment.getStartPoint();
        Point middlePoint = new Point();
        Point endPoint = segment.getEndPoint();
        // dx and dy are already absolute, so a horizontal run is chosen without direction only
        // when the horizontal distance is strictly larger.
        int dx = Math.abs(startPoint.x - endPoint.x);
        int dy = Math.abs(startPoint.y - endPoint.y);
        boolean isHorizontal = false;
        if (currentDir == Direction.NONE) {
            isHorizontal = Math.abs(dx) > Math.abs(dy);
        }
        else {
            isHorizontal = currentDir == Direction.EAST || currentDir == Direction.WEST;
        }
        boolean validMiddlePoint = true;

        // If the end lies behind the current direction the single turn would fold back on the
        // incoming run, so a Z line is drawn instead.
        if (isHorizontal) {
            if (currentDir == Direction.EAST) {
                if (endPoint.x < startPoint.x) {
                    validMiddlePoint = false;
                }
            }
            else if (currentDir == Direction.WEST) {
                if (endPoint.x > startPoint.x) {
                    validMiddlePoint = false;
                }
            }
            // The corner keeps the start row and takes the end column, for example start (0,0) and
            // end (30,20) give (30,0).
            middlePoint.setLocation(endPoint.x, startPoint.y);
        }
        else {
            if (currentDir == Direction.SOUTH) {
                if (endPoint.y < startPoint.y) {
                    validMiddlePoint = false;
                }
            }
            else if (currentDir == Direction.NORTH) {
                if (endPoint.y > startPoint.y) {
                    validMiddlePoint = false;
                }
            }
            middlePoint.setLocation(startPoint.x, endPoint.y);
        }

        if (validMiddlePoint) {
            polyline.add(middlePoint);
            polyline.add(endPoint);
        }
        else {
            VmDocumentView viewPort = (VmDocumentView) ((_connectionView == null) ? null : _connectionView.getDocumentView());
            makeZedLine(segment, polyline, _startDir, viewPort);
        }
        return true;
    }

    /**
     * Creates a z shaped line segment
     *
     * @param segment
     * @param polyline
     * @return true if the segment contains a z path.
     */
    public static boolean makeZedLine(VmLineSegment segment, List<Point> polyline, Direction startDir, VmDocumentView viewPort) {

        Point startPoint = segment.getStartPoint();
        Point middlePoint1 = new Point();
        Point middlePoint2 = new Point();
        Point endPoint = segment.getEndPoint();
        // dx and dy are start minus end, so end plus half of them is the midpoint; for example
        // start (0,0) and end (40,20) give a middle at (20,10).
        int dx = startPoint.x - endPoint.x;
        int dy = startPoint.y - endPoint.y;

        Direction currentDir = startDir;
        int size = polyline.size();
        if (size > 1) {
            Point tmpLastPoint = polyline.get(size - 1);
            currentDir = Direction.direction(polyline.get(size - 2), tmpLastPoint);
        }
        boolean isHorizontal = false;
        if (currentDir == Direction.NONE) {
            isHorizontal = Math.abs(dx) > Math.abs(dy);
        }
        else {
            isHorizontal = currentDir == Direction.EAST || currentDir == Direction.WEST;
        }
        int snapX = endPoint.x + dx / 2;
        int snapY = endPoint.y + dy / 2;
        // The midpoint is snapped to the grid only when snapping is on and a view with grid
        // properties exists.
        if (VmPinTool.isSnapToGridEnabled(viewPort) && viewPort != null) {
            GridProperties gp = viewPort.getGridProperties();
            if (gp != null) {
                snapX = gp.snapToVerticalGrid(snapX);
                snapY = gp.snapToHorizontalGrid(snapY);
            }
        }
        if (isHorizontal) {
            int x = snapX;
            // A midpoint behind the start would make the first leg reverse its incoming run, so it
            // is pushed MIN_COMPONENT_GAP ahead of the start instead.
            if (currentDir == Direction.EAST) {
                if (snapX < startPoint.x) {
                    x = startPoint.x + MIN_COMPONENT_GAP;
                }
            }
            else if (currentDir == Direction.WEST) {
                if (snapX > startPoint.x) {
                    x = startPoint.x - MIN_COMPONENT_GAP;
                }
            }
            middlePoint1.setLocation(x, startPoint.y);
            middlePoint2.setLocation(x, endPoint.y);
        }
        else {
            int y = snapY;
            if (currentDir == Direction.SOUTH) {
                if (snapY < startPoint.y) {
                    y = startPoint.y + MIN_COMPONENT_GAP;
                }
            }
            else if (currentDir == Direction.NORTH) {
                if (snapY > startPoint.y) {
                    y = startPoint.y - MIN_COMPONENT_GAP;
                }
            }
            middlePoint1.setLocation(startPoint.x, y);
            middlePoint2.setLocation(endPoint.x, y);
        }
        // Three points are always appended, even when the middle ones coincide with the ends;
        // later post-processing removes those.
        polyline.add(middlePoint1);
        polyline.add(middlePoint2);
        polyline.add(endPoint);
        return true;
    }

    private static GfxMutableArray inflateStart(VmConnectionView parentView, GfxArray polyline, Direction startDir) {
        GfxMutableArray mutablePolygon = null;
        float[][] vertices = polyline.getStructureFvv(0);
        int nvoc = polyline.getValueCount(0);
        VmConnectionPath path = null;
        int xEndOld = Math.round(vertices[0][0]);
        int yEndOld = Math.round(vertices[1][0]);
        Direction endPointDir = Direction.NONE;
        Point endPoint =  new Point(xEndOld, yEndOld);
        // Short polylines are redrawn from the moved start vertex as a single segment to the far
        // end, choosing a Z when the last leg runs parallel to startDir and a gamma otherwise.
        if (nvoc == 2 || nvoc == 3) {
          path = new VmConnectionPath(parentView, endPoint, startDir);
          int startPointX = Math.round(vertices[0][nvoc-1]);
          int startPointY = Math.round(vertices[1][nvoc-1]);
          int x = Math.round(vertices[0][nvoc - 2]);
          int y = Math.round(vertices[1][nvoc - 2]);
          // The direction of the line to us need not be considered for
          // 2 point case. The direction of the final
          // segment (incoming direction to the startpoint) is all that
          // matters in this case.
          endPointDir = Direction.direction(new Point(x, y), new Point(startPointX, startPointY));
          
          // The gamma line's initial turn is based on the direction of the line and not the
          // destination point's location wrt the start point.
          LineStyle style = LineStyle.GAMMA;
          if ((endPointDir == startDir || endPointDir == Direction.NONE || endPointDir == Direction.opposite(startDir))) {
            style = LineStyle.ZED;
          }
          path.addPoint(new Point(startPointX, startPointY), style);
        }
        else {
          // Longer polylines are walked forward from the start for the first segment parallel to
          // startDir; from there the old vertices are kept and only the part before it is redrawn.
          for (int i = 1; i < nvoc; i++) {
              int x = Math.round(vertices[0][i]);
              int y = Math.round(vertices[1][i]);
              
              // The direction of the line to us need not be considered for finding an inflation point,
              // but is needed for proper line termination. The context of following the line backwards towards 
              // the beginning of the path is important. It is the direction of the polyline as if you were  
              // following the direction of flow. If you can't reach the startpoint via a valid segment, then 
              // we need to terminate in the direction needed at the startpoint.
              endPointDir = Direction.direction(new Point(x, y), new Point(xEndOld, yEndOld));
              // The pivot vertex becomes the first target with a Z line and the rest follow as
              // direct segments, so the tail of the old path is kept.
              if (endPointDir == startDir || endPointDir == Direction.opposite(startDir)) {
                  path = new VmConnectionPath(parentView, endPoint, startDir);
                  path.addPoint(new Point(x, y), LineStyle.ZED);             
      
                  // look at the remaining points after the inflation point and 
                  // copy them to the new path
                  for (int j = i + 1; j < nvoc; j++) {
                      x = Math.round(vertices[0][j]);
                      y = Math.round(vertices[1][j]);
                      path.addPoint(new Point(x,y), LineStyle.DIRECT);
                  }
                  break;
              }
              xEndOld = x;
              yEndOld = y;
          }
        }
        // create a polyline from the path object
        if (path != null) {
            List<Point> newVertices = path.createPolyline();
            if (newVertices != null && newVertices.size() > 0) {
                mutablePolygon = GfxArrayFactory.createEmptySingleStructureArrayF();
                for (int i = 0; i < newVertices.size(); i++) {
                    Point p = newVertices.get(i);
                    mutablePolygon.appendValue2F(p.x, p.y);
                }
            }
        }
        return mutablePolygon;
    }

    private static GfxMutableArray inflateEnd(VmConnectionView parentView, GfxArray polyline, Direction startDir) {
        GfxMutableArray mutablePolygon = null;
       float[][] vertices = polyline.getStructureFvv(0);
       int nvoc = polyline.getValueCount(0);
       VmConnectionPath path = null;
       Direction endPointDir = Direction.NONE;
       // The end variant builds the path backwards from the last vertex, then the vertex list is
       // reversed below so the original order is kept.
       int xEndOld = Math.round(vertices[0][nvoc - 1]);
       int yEndOld = Math.round(vertices[1][nvoc - 1]);
       Point endPoint =  new Point(xEndOld, yEndOld);
       if (nvoc == 2 || nvoc == 3) {
          path = new VmConnectionPath(parentView, endPoint, startDir);
          int startPointX = Math.round(vertices[0][0]);
          int startPointY = Math.round(vertices[1][0]);
          int x = Math.round(vertices[0][1]);
          int y = Math.round(vertices[1][1]);

          endPointDir = Direction.direction(new Point(x, y), new Point(startPointX, startPointY));
          
          // The gamma line's initial turn is based on the preferred node start direction
          // We already know that the direction at the endpoint must be startDir or opposite
          // thereof so the choice boils down to:
          LineStyle style = LineStyle.GAMMA;
          if (startDir == endPointDir || startDir == Direction.opposite(endPointDir)) {
            style = LineStyle.ZED;
          }
          path.addPoint(new Point(startPointX, startPointY), style);
      }
       else {
          // Walks backward from the penultimate vertex to find the first segment, seen from the
          // end, that is parallel to startDir.
          for (int i = nvoc-2; i >= 0; i--) {
             int x = Math.round(vertices[0][i]);
             int y = Math.round(vertices[1][i]);
             endPointDir = Direction.direction(new Point(x, y), new Point(xEndOld, yEndOld));
             if (endPointDir == startDir || endPointDir == Direction.opposite(startDir)) {
                 path = new VmConnectionPath(parentView, endPoint, startDir);
                 path.addPoint(new Point(x, y), LineStyle.ZED);             
         
                 // look at the remaining points after the inflation point and 
                 // copy them to the new path
                 for (int j = i -1; j >= 0; j--) {
                     x = Math.round(vertices[0][j]);
                     y = Math.round(vertices[1][j]);
                     path.addPoint(new Point(x,y), LineStyle.DIRECT);
                 }
                 break;
             }
             xEndOld = x;
             yEndOld = y;
          }
       }
       
        // create a polyline from the path object
        if (path != null) {
            List<Point> newVertices = path.createPolyline();
            if (newVertices != null && newVertices.size() > 0) {
                mutablePolygon = GfxArrayFactory.createEmptySingleStructureArrayF();
                // Vertices are appended in reverse so the array again runs from the original start
                // to the moved end.
                for (int i = newVertices.size() - 1; i >= 0; i--) {
                    Point p = newVertices.get(i);
                    mutablePolygon.appendValue2F(p.x, p.y);
                }
            }
        }
        return mutablePolygon;
    }

    private static void postProcessPolyline(VmConnectionView conView, List<Point> polyline) {
        if (polyline != null && polyline.size() > 1) {
            // reduce vertex count if possible.
            Point startPoint = polyline.get(0);
            Point nextPoint = polyline.get(1);
            // The first two points fix the initial direction and are never removed; only interior
            // vertices can be dropped.
            Direction currentDir = Direction.direction(startPoint, nextPoint);
            int i = 2;
            while (i < polyline.size()) {
                Point intermediatePoint = polyline.get(i);
                Direction nextDir = Direction.direction(nextPoint, intermediatePoint);
                // A duplicate vertex is dropped and the direction kept, so a zero-length step does
                // not break the run.
                if (intermediatePoint.x == nextPoint.x && intermediatePoint.y == nextPoint.y) {
                    polyline.remove(i-1);
                    // treat it as if nextDir == currentDir
                    nextDir = currentDir;
                }
                else if (nextDir == currentDir) {
                    polyline.remove(i-1);
                }
                else if (nextDir == Direction.opposite(currentDir)) {
                    // A vertex where the path turns straight back is dropped too, merging the
                    // out-and-back into one segment.
                    polyline.remove(i-1);
                }
                else {
                    i++;
                }
                currentDir = nextDir;
                nextPoint = intermediatePoint;
            }
        }
    }

    private static boolean isValidPath(VmConnectionView conView, List<Point> polyline) {
        boolean valid = true;
        if (conView != null && polyline.size() > 1) {
            WmiCompositeView parent = conView.getParentView();
            if (parent instanceof VmDiagramView) {
              VmConnectionGraph graph = new VmConnectionGraph((VmDiagramModel) parent.getModel());
              
              int size = polyline.size();
              Point p0 = polyline.get(0);
              for (int i = 1; i < size; i++) {
                  Point p1 = polyline.get(i);
                  // Assume that the last marker or endpoint is in a legal
                  // position
                  if (i != size - 1 && graph.contains(p1)) {
                      valid = false;
                      break;
                  }
                  // An intersection marks the path invalid but the loop continues, unlike a
                  // blocked vertex which ends it.
                  if (containsIntersection(graph, p0, p1)) {
                      valid = false;
                  }
                  p0 = p1;
              }
            }
        }
        return valid;
    }
    
    private static boolean containsIntersection(VmConnectionGraph graph, Point p0, Point p1) {
        boolean valid = false;

        int x0 = p0.x;
        int y0 = p0.y;
        int dx = p1.x - x0;
        int dy = p1.y - y0;
        float d = (float) Math.sqrt((dx * dx) + (dy * dy));
        // Segments no longer than INTERSECTION_TEST_THRESHOLD are never reported; longer ones are
        // bisected and each half checked while the midpoint lies on the graph.
        if (d > INTERSECTION_TEST_THRESHOLD) {
            int xc = Math.round(x0 + dx * 0.5f);
            int yc = Math.round(y0 + dy * 0.5f);
            
            // Returns true as soon as a sampled midpoint is off the graph; the recursion ends
            // because each half is shorter.
            if (!graph.contains(xc, yc)) {
                valid = true;
            }
            else {
                Point pc = new Point(xc, yc);
                valid = containsIntersection(graph, p0, pc) || containsIntersection(graph, pc, p1);
            }
        }
        return valid;
    }
      
    private static List<Point> generatePath(VmConnectionView conView, List<Point> polyline) {
        List<Point> path = polyline;
        if (conView != null && polyline.size() > 1) {
            WmiCompositeView parent = conView.getParentView();
            if (parent instanceof VmDiagramView) {
              VmConnectionGraph graph = new VmConnectionGraph((VmDiagramModel) parent.getModel());

              Point p0 = polyline.get(0);
              Point p1 = polyline.get(polyline.size() - 1);
              VmPathFinder finder = new VmPathFinder(graph, p0, p1);
              path = finder.getPath();
              // When the finder yields no path, the original polyline is returned unchanged.
              if (path == null) {
                  path = polyline;
              }
            }
        }
        return path;
    }

}
