package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingTool;
import com.tallezo.mathdoc.controller.graphics2d.G2DManipulator;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DLineModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DBoundsHotspot;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DCompoundHighlighter;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;
import com.tallezo.visualmodeling.controller.edit.VmPinTool;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmIconView;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Manipulator for visual modeling views. Adds editing of connection routing
 * by dragging connection segments, and centered scaling of icons.
 */
public class VmManipulator extends G2DManipulator
{
    // Operation codes specific to this manipulator.
    protected static final int CONNECTION_ROUTING_EDIT_OP = 100;
    /**
     * Placeholder operation used by mousePressed; if it is still set after the press analysis, the
     * press is handed to the superclass.
     */
    protected static final int UNKNOWN_EDIT_OP = 101;

    public static final String CONNECTION_EDIT_UNDO_KEY = "Connection_edit";
    
    private static final String RESOURCES = "com/tallezo/visualmodeling/controller/resources/VmController";
    private static final WmiResourcePackage resources = WmiResourcePackage.getResourcePackage(RESOURCES);
    
    // This marks that we don't have a segment yet.
    private static final int RESET_INDEX = -1;

    
    /**
     * Shared, stateless strategy instances; apply keeps no fields, so all manipulators can reuse
     * them.
     */
    private static final ConnectionUpdateStrategy GENERIC_CONNECTION_DRAG_UPDATE     = new ConnectionUpdateStrategy();
    private static final ConnectionUpdateStrategy STRAIGHT_LINE_DRAG_UPDATE          = new StraightLineSplitStrategy();
    private static final ConnectionUpdateStrategy CONNECTION_START_DRAG_UPDATE       = new StartSplitStrategy();
    private static final ConnectionUpdateStrategy CONNECTION_END_DRAG_UPDATE         = new EndSplitStrategy();
    
    // Used for tracking the state of what we are in the process of manipulating.
    private int _connectionUpdateIndex = RESET_INDEX;
    /**
     * Set only when a nearest segment was found, so a non-null connection implies a valid update
     * index at press time.
     */
    private VmConnectionView _connection = null;
    /**
     * Once set, this is never cleared here, so a later scale can still use an icon from an earlier
     * press.
     */
    private VmIconView _icon = null;
    
    public VmManipulator(G2DViewHighlighter viewHighlighter, G2DDrawingTool drawingTool) throws WmiNoReadAccessException
    {
        super(viewHighlighter, drawingTool);
        this.hideBoundHotspots(viewHighlighter);
    }

    public VmManipulator(G2DViewHighlighter viewHighlighter, G2DDrawingTool drawingTool, boolean lockResize, String moduleClass) throws WmiNoReadAccessException
    {
        super(viewHighlighter, drawingTool, lockResize, moduleClass);
        this.hideBoundHotspots(viewHighlighter);
    }
    
    /**
     * Called from both constructors after super(), so the hotspots are hidden whichever
     * constructor is used.
     */
    private void hideBoundHotspots(G2DViewHighlighter viewHighlighter){
    	// Disable the bounds resize hotspots.
    	if(viewHighlighter instanceof G2DCompoundHighlighter){
    		((G2DCompoundHighlighter)viewHighlighter).setBoundHotspotsVisible(false);
    	}
    }
    
    /**
     * Internal test for deciding if snapping to the grid is enabled.
     */
    protected boolean isSnapToGridEnabled()
    {
        // Passes null rather than a document view, so the answer does not depend on any particular
        // canvas.
        return VmPinTool.isSnapToGridEnabled(null);
    }
    
    /**
     * Override the behaviour so that the .x and .y are never negative
     */
    protected void updateBounds(MouseEvent event, double x, double y, double width, double height)
    {
        // Clamping happens before the superclass sees the values; width and height are passed
        // through unchanged.
        x = (x < 0)? 0 : x;
        y = (y < 0)? 0 : y;
        super.updateBounds(event, x, y, width, height);
    }
    
    /**
     * Rotation is disabled.
     */
    protected boolean isRotateEvent(MouseEvent event){
        return false;
    }
    
    /**
     * If a connection routing edit is in progress, update the connection;
     * otherwise fall back to the default action.
     *
     * @param event
     */
    public void mouseDragged(MouseEvent event)
    {       
        switch(operation){
            case CONNECTION_ROUTING_EDIT_OP:
                this.updateConnectionRouting(event);
                // Marks the drag as a modification so mouseReleased knows to post-process the
                // polyline.
                this.setModified();
                break;
            
            // the rest of these are handed off to the superclass
            default:
                super.mouseDragged(event);
        }
    }
    
    /**
     * we examine the mouse down state to see if we are starting with a VmConnectionView.
     * If that is the case, we have to do some custom operation for that, if it isn't the
     * case, we default to the baseclass behaviour.
     * 
     * @param event
     */
    public void mousePressed(MouseEvent event)
    {
        // Reset on every press so state from the previous gesture cannot leak into this one.
        this.operation = UNKNOWN_EDIT_OP;
        _connectionUpdateIndex = RESET_INDEX;
        Object source = event.getSource();
        if(source instanceof G2DAbstractCanvasView){
            G2DAbstractCanvasView view = (G2DAbstractCanvasView) source;
            WmiSelection selection = view.getDocumentView().getSelection();
            // we can go with just the first one, but we need to be sure that is only one...
            if(selection instanceof G2DSelection){
                G2DSelection g2dSelection = ((G2DSelection)selection);
                if(g2dSelection.getViewCount() == 1){
                    G2DView selectedView = g2dSelection.getFirstSelectedView();
                    if(selectedView instanceof VmConnectionView){
                        // Zero keeps the operation away from UNKNOWN_EDIT_OP, so a press on a
                        // connection never reaches the superclass, even if no segment is found.
                        this.operation = 0;
                        // Must be stored before setConnectionUpdateIndex, which measures distances
                        // from this point.
                        this.mouseDownPoint = event.getPoint();
                        // this will also set the connection reference if all is ok...
                        this.setConnectionUpdateIndex((VmConnectionView)selectedView);
                        // now we need to further refine things.
                        if(_connectionUpdateIndex != RESET_INDEX){
                            this.operation = CONNECTION_ROUTING_EDIT_OP;
                        }
                    } else {
                        // we need a pointer to what's selected for this
                        if(selectedView instanceof VmIconView){
                            this._icon  = (VmIconView) selectedView;
                        }
                    }
                }
            }
        }
        
        // Only presses that did not land on a single selected connection fall through; an icon
        // press also falls through, with _icon set.
        if(this.operation == UNKNOWN_EDIT_OP){        
            // otherwise, we just fall back to the super
            super.mousePressed(event);
        }
    }
    
    
    /**
     * If a connection was edited, let it post-process its polyline, then let
     * the super do its generic handling.
     */
    public void mouseReleased(MouseEvent event)
    {
        if(this.operation == CONNECTION_ROUTING_EDIT_OP){
            // Post-processing is skipped for a click with no drag, because nothing was modified.
            if(this._connection != null && this.isModified()){
                this._connection.postProcessPolyline();
            }
        }
        // Always called, so the superclass can finish its handling of the release, including
        // connection edits.
        super.mouseReleased(event);
    }
    
    
    protected String getLocalizedUndoString()
    {
        // first off, get any string defined by the superclass.
        String retVal = super.getLocalizedUndoString();
        // if the superclass has none, use ours for connection edits; otherwise
        // the result may be null.
        if(retVal == null){
            // Connection edits have no superclass string; other operations with no string return
            // null.
            if(this.operation == CONNECTION_ROUTING_EDIT_OP){
                retVal = resources.getStringForKey(CONNECTION_EDIT_UNDO_KEY);
            }
        }
        return retVal;
    }
    
    
    /**
     * Icons are scaled about their center.
     */
    protected void scale(MouseEvent event, G2DBoundsHotspot boundsHotspot)
    {
       // Only a selected icon is scaled about its center; other views use the default scaling.
       if(this._icon != null){
            // Compute x and y units that the cursor has moved.
            Point2D mouseDown = this.mouseDownPoint;
            Point2D mouseLoc = event.getPoint();
            double deltaX = mouseLoc.getX() - mouseDown.getX();
            double deltaY = mouseLoc.getY() - mouseDown.getY();

            int mX, mY, mWidth, mHeight;
            if (boundsHotspot == null) {
                // No hotspot: assume we're resizing from the bottom right corner.
                mX = 0;
                mY = 0;
                mWidth = 1;
                mHeight = 1;
            } else {
                mX = boundsHotspot.getDeltaX();
                mY = boundsHotspot.getDeltaY();
                mHeight = boundsHotspot.getDeltaHeight();
                mWidth = boundsHotspot.getDeltaWidth();
            }

            // A hotspot with zero position and zero size delta on an axis leaves that axis fixed.
            boolean widthChanging = !(mX == 0 && mWidth == 0);
            boolean heightChanging = !(mY == 0 && mHeight == 0);

            if (!widthChanging) {
                deltaX = 0;
            }

            if (!heightChanging) {
                deltaY = 0;
            }
            
            Rectangle2D oldRect = this.getReferenceBounds();
            double rx = oldRect.getMinX(), ry = oldRect.getMinY();
            double rwidth = oldRect.getWidth(), rheight = oldRect.getHeight();

            if (widthChanging) {
                // Doubled because both sides move equally about the center. Example: width 40,
                // drag right 5 with mWidth 1 gives 50, and x moves left 5.
                rwidth += 2.0 * deltaX * mWidth;
                // Keeps a minimum size of 1 so dragging past the center cannot make a zero or
                // negative size.
                if (rwidth < 1.0) {
                    rwidth = 1.0;
                }
                rx = oldRect.getCenterX() - rwidth * 0.5;
            }

            if (heightChanging) {
                rheight += 2.0 * deltaY * mHeight;
                if (rheight < 1.0) {
                    rheight = 1.0;
                }
                ry = oldRect.getCenterY() - rheight * 0.5;
            }
            
            // updateBounds keeps the origin from going negative
            this.updateBounds(event, rx, ry, rwidth, rheight);
        } else {
            super.scale(event, boundsHotspot);
        }
        
    }

    /**
     * Does nothing.
     */
    protected void rotate(MouseEvent event)
    {
    }
    
    /**
     * Finds the segment of the connection closest to the mouse down point and
     * records its index and the connection.
     * 
     * @param view
     */
    private void setConnectionUpdateIndex(VmConnectionView view){
        // set the default
        _connectionUpdateIndex = RESET_INDEX;
        _connection = null;
        
        float[][] pathArray = view.getConnectionPathArray();
 
        if(pathArray != null && this.mouseDownPoint != null){    
            // grab the original geometry data
            int ptCount = pathArray[0].length;

            int closestStep = RESET_INDEX;
            // Compares squared distances, so Float.MAX_VALUE is just an upper start value that any
            // real segment beats.
            double minDist = Float.MAX_VALUE;
            
            // Segment j-1 runs from point j-1 to point j; a path with fewer than two points gives
            // no segment and leaves the index reset.
            for(int j = 1; j < ptCount; j++){
                float sx = pathArray[0][j-1], sy = pathArray[1][j-1];
                float ex = pathArray[0][j],   ey = pathArray[1][j];
                // these are the difference vectors...
                double delx = ex - sx, dely = ey - sy;
                // projection parameter of the point onto the segment's line
                double t = ((mouseDownPoint.getX() - sx) * delx + (mouseDownPoint.getY() - sy) * dely)/(delx * delx + dely * dely);
                // we've got to chop down to be on the segment if we're off the end...
                if(t < 0 || t > 1){
                    // Clamping to the segment's end points gives the distance to the segment, not
                    // to its infinite line. Example: t = 1.4 becomes 1, the end point.
                    t = (t < 0) ? 0 : 1;
                }
                float clampedX = (float) (sx + t * delx);
                float clampedY = (float) (sy + t * dely);
                // finally, this gets us the distance that we want to minimize:
                double mdx = mouseDownPoint.getX() - clampedX;
                double mdy = mouseDownPoint.getY() - clampedY;
                
                double sep = mdx * mdx + mdy * mdy;
                // Strict less-than keeps the earlier segment when two are equally close.
                if(sep < minDist){
                    minDist = sep;
                    closestStep = j -1;
                }
            }
            
            // closestStep tells you which segment to operate on
            if(closestStep != RESET_INDEX){
                _connectionUpdateIndex = closestStep;
            }
        }
     
        if(_connectionUpdateIndex != RESET_INDEX){
            _connection = view;
        }
    }

    /**
     * Moves the selected connection segment to follow the mouse.
     * 
     * @param event
     */
    private void updateConnectionRouting(MouseEvent event){
        if(this.mouseDownPoint != null){
            if(_connection != null){
                if(_connectionUpdateIndex != RESET_INDEX){
                    Point mouseLoc = event.getPoint();
                    
                    // We'll get the pathArray in the next step, when we actually use it
                    // when we delegate this up to the strategy instance.
                    int ptcount = this._connection.getConnectionPathArray()[0].length;
                    ConnectionUpdateStrategy strategy = GENERIC_CONNECTION_DRAG_UPDATE;
                    // Checked first because with two points index 0 is both the first and the last
                    // segment.
                    if(ptcount == 2){
                        strategy = STRAIGHT_LINE_DRAG_UPDATE;
                    } else if (_connectionUpdateIndex == 0){
                        strategy = CONNECTION_START_DRAG_UPDATE;
                    } else if (_connectionUpdateIndex == ptcount-2){
                        strategy = CONNECTION_END_DRAG_UPDATE;
                    }
                    
                    // Delegate the update to the strategy, which may change the index.
                    if(strategy != null){
                        _connectionUpdateIndex = strategy.apply(this._connection, mouseLoc, _connectionUpdateIndex);
                    }
                }
            }
        }
        
        // Consumed even when nothing was updated, so other listeners never see this drag.
        event.consume();
    }
            
    /**
     * The idea here is to have Strategies, which encapsulate the way that we operate
     * on connections in response to the user's drag motions. The class provides a default
     * implementation that simply moves one segment, regardless of whether or not it is one
     * of the end-type segments. The sub-classes override the adjustPath() behaviour
     * in order to fulfill their obligations. 
     */
    protected static class ConnectionUpdateStrategy
    {
        /**
         * Uses a fresh path from the view on each drag; adjustPath may replace the rows in
         * pathArray, and the index it returns names the segment to move.
         */
        protected int apply(VmConnectionView view, Point2D dragPoint, int updateIndex){
            
            WmiMathDocumentView docView = view.getDocumentView();
            // get the path, so we can operate with it...
            float[][] pathArray = view.getConnectionPathArray();
            // grab the original geometry data
            int ptCount = pathArray[0].length;

            GfxMutableArray newPoints = null;

            // Since we can split a segment into two segments, we may end up with a mutated index
            // in the set, so adjustPath returns the updated index.
            updateIndex = this.adjustPath(docView, pathArray, ptCount, updateIndex);

            // Re-read because adjustPath may have replaced the rows with longer arrays.
            ptCount = pathArray[0].length;
            newPoints = GfxArrayFactory.createEmptySingleStructureArrayF();
            for(int i = 0; i < ptCount; i++){
                newPoints.appendValue2F(pathArray[0][i], pathArray[1][i]);
            }
            
            // Bounds after any split, before the move; combined with the new bounds to find the
            // area to repaint.
            Rectangle2D oldRect = G2DLineModel.computePolylineBounds(newPoints);

            
            
            // now move the segment that was selected
            if(ptCount > updateIndex + 1){
                if(newPoints != null){
                    float sx = pathArray[0][updateIndex],   sy = pathArray[1][updateIndex]; 
                    float ex = pathArray[0][updateIndex+1], ey = pathArray[1][updateIndex+1];
                    
                    G2DAbstractCanvasView.GridProperties grid = null;
                    if(docView != null && VmPinTool.isSnapToGridEnabled(docView)){
                        grid = docView.getGridProperties();
                    }
                                  
                    // Horizontal when x-extent beats y-extent; a diagonal or equal-extent segment
                    // is treated as vertical and only moves in x.
                    if(Math.abs(ex-sx) > Math.abs(ey-sy)){
                        // having horizontal segment, so force new y (grid aligned) and move both ends together
                        float newY = (float) dragPoint.getY();
                        if(grid != null){
                            newY = grid.snapToVerticalGrid(Math.round(newY));
                        }
                        newPoints.setValue2F(updateIndex,   sx, newY);
                        newPoints.setValue2F(updateIndex+1, ex, newY);
                    } else {
                        // having vertical segment, so force new x and move both ends together
                        float newX = (float) dragPoint.getX();
                        if(grid != null){
                            newX = grid.snapToHorizontalGrid(Math.round(newX));
                        }
                        newPoints.setValue2F(updateIndex,   newX, sy);
                        newPoints.setValue2F(updateIndex+1, newX, ey);                    
                    }
                    
                }
            }
            
            if(newPoints != null){
                // Stores the edited points on the view as pending data; the path array passed in
                // is a local copy.
                view.setPendingData(newPoints);

                if(docView != null){
                    Rectangle2D newRect = G2DLineModel.computePolylineBounds(newPoints);

                    // Repaint the union of the old and new bounds, with a small buffer
                    // around the precise bounds.
                    int buffer = 5;
                    int xp = (int) Math.min(oldRect.getMinX(), newRect.getMinX()) - buffer;
                    int yp = (int) Math.min(oldRect.getMinY(), newRect.getMinY()) - buffer;

                    // The +1 includes the last pixel column. Example: min 10, max 20 with buffer 5
                    // gives x 5 and width 21.
                    int wp = (int) Math.max(oldRect.getMaxX(), newRect.getMaxX()) + buffer - xp + 1;
                    int hp = (int) Math.max(oldRect.getMaxY(), newRect.getMaxY()) + buffer - yp + 1;
                    docView.repaint(xp, yp, wp, hp);
                }
            }

            return updateIndex;
        }
        
        protected int adjustPath(WmiMathDocumentView docView, float[][] pathArray, int ptCount, int updateIndex){
            // Default behaviour is for this not to make any changes and just return the index
            return updateIndex;
        }
                
        // Limits test to the range between ptA and ptB.
        protected float clamp(float test, float ptA, float ptB){
            // Works whichever order the ends are given, so snapping cannot push a split point
            // beyond the original segment.
            float retval = test;
            float min = Math.min(ptA, ptB);
            float max = Math.max(ptA, ptB);
            if(retval < min){
                retval = min;
            } else if(retval > max){
                retval = max;
            }   
                  
            return retval;
        }
    }
  
    /**
     * Splits a straight line into three segments.
     */
    protected static class StraightLineSplitStrategy extends ConnectionUpdateStrategy
    {
        protected int adjustPath(WmiMathDocumentView docView, float[][] pathArray, int ptCount, int updateIndex){
            // NOTE: we have to make space for new points, given the old one
            
            G2DAbstractCanvasView.GridProperties grid = null;
            if(docView != null && VmPinTool.isSnapToGridEnabled(docView)){
                grid = docView.getGridProperties();
            }
           
            final float sx = pathArray[0][0], sy = pathArray[1][0];
            final float ex = pathArray[0][1], ey = pathArray[1][1];
            // Six points make five segments: start, two corner pairs, end. Segment 2 between the
            // corners is the one that moves.
            float[] newX = new float[6];
            float[] newY = new float[6];
            
            // apply current
            newX[0] = sx;
            // now the first dynamic...
            float suggestedX1 = sx + (ex - sx)/3.0f;
            // test to see how we should be snapping
            if(grid != null && Math.abs(ex - sx) > 1){
                suggestedX1 = grid.snapToHorizontalGrid(Math.round(suggestedX1));    
                suggestedX1 = this.clamp(suggestedX1, sx, ex);
            }
            newX[2] = suggestedX1;
            newX[1] = suggestedX1;
            
            // ... and now 2/3 over
            float suggestedX2 = sx + (2.0f * (ex - sx))/3.0f;
            if(grid != null && Math.abs(ex - sx) > 1){
                suggestedX2 = grid.snapToHorizontalGrid(Math.round(suggestedX2));    
                suggestedX2 = this.clamp(suggestedX2, sx, ex);
            }
            newX[4] = suggestedX2;
            newX[3] = suggestedX2;
            
            newX[5] = ex;
            
            // apply current
            newY[0] = sy;
            // now the first dynamic...
            float suggestedY1 = sy + (ey - sy)/3.0f;
            // test to see how we should be snapping
            if(grid != null && Math.abs(ey - sy) > 1){
                suggestedY1 = grid.snapToVerticalGrid(Math.round(suggestedY1));    
                suggestedY1 = this.clamp(suggestedY1, sy, ey);
            }
            newY[2] = suggestedY1;
            newY[1] = suggestedY1;
            
            // ... and now 2/3 over
            float suggestedY2 = sy + (2.0f * (ey - sy))/3.0f;
            if(grid != null && Math.abs(ey - sy) > 1){
                suggestedY2 = grid.snapToVerticalGrid(Math.round(suggestedY2));    
                suggestedY2 = this.clamp(suggestedY2, sy, ey);
            }
            newY[4] = suggestedY2;
            newY[3] = suggestedY2;
            
            newY[5] = ey;
            
            pathArray[0] = newX;
            pathArray[1] = newY;
            
            // The segment to update is now the middle one.
            return 2;
        }
    }
    
    
    /**
     * For the case where we're dragging the first segment
     */
    protected static class StartSplitStrategy extends ConnectionUpdateStrategy
    {
        protected int adjustPath(WmiMathDocumentView docView, float[][] pathArray, int ptCount, int updateIndex){
            // NOTE: we have to make space for new points, given the old one

            G2DAbstractCanvasView.GridProperties grid = null;
            if(docView != null && VmPinTool.isSnapToGridEnabled(docView)){
                grid = docView.getGridProperties();
            }
        
            final float sx = pathArray[0][0], sy = pathArray[1][0];
            final float ex = pathArray[0][1], ey = pathArray[1][1];
            // Two points are inserted after the start point: the old points move up two places,
            // and indices 1 and 2 become the new corner.
            float[] newX = new float[ptCount + 2];
            float[] newY = new float[ptCount + 2];
            
            // copy the old points, shifted by the two new ones
            System.arraycopy(pathArray[0], 0, newX, 2, ptCount);
            System.arraycopy(pathArray[1], 0, newY, 2, ptCount);
            
            // this is the same whether we're an obvious dx or dy
            newX[0] = pathArray[0][0];
            newY[0] = pathArray[1][0];
            
            // split the difference
            float suggestedX = 0.5f*(sx + ex);
            float suggestedY = 0.5f*(sy + ey);
            // test to see how we should be snapping
            if(grid != null){
                if(Math.abs(ex - sx) > 1){
                    suggestedX = grid.snapToHorizontalGrid(Math.round(suggestedX));    
                    suggestedX = this.clamp(suggestedX, sx, ex);
                }
                if(Math.abs(ey - sy) > 1){
                    suggestedY = grid.snapToVerticalGrid(Math.round(suggestedY));
                    suggestedY = this.clamp(suggestedY, sy, ey);
                }
            }
            newX[2] = suggestedX;
            newX[1] = suggestedX;
            newY[2] = suggestedY;
            newY[1] = suggestedY;
            
            pathArray[0] = newX;
            pathArray[1] = newY;
            
            // Two points were inserted before the segment, so advance the index
            return updateIndex + 2;
        }
    }
    
    /**
     * For the case where we're dragging the last segment
     */
    protected static class EndSplitStrategy extends ConnectionUpdateStrategy
    {
        protected int adjustPath(WmiMathDocumentView docView, float[][] pathArray, int ptCount, int updateIndex){
            // NOTE: we have to make space for new points, given the old one
            
            G2DAbstractCanvasView.GridProperties grid = null;
            if(docView != null && VmPinTool.isSnapToGridEnabled(docView)){
                grid = docView.getGridProperties();
            }
            
            final float sx = pathArray[0][updateIndex  ], sy = pathArray[1][updateIndex  ];
            final float ex = pathArray[0][updateIndex+1], ey = pathArray[1][updateIndex+1];
            // Two points go between the segment's start and end: the old end moves to
            // updateIndex+3, and updateIndex+1 and +2 form the corner.
            float[] newX = new float[ptCount + 2];
            float[] newY = new float[ptCount + 2];
            
            // dup old, and position as expected, lined up with things.
            System.arraycopy(pathArray[0], 0, newX, 0, ptCount);
            System.arraycopy(pathArray[1], 0, newY, 0, ptCount);
                
            newX[updateIndex+3] = pathArray[0][updateIndex+1];
            newY[updateIndex+3] = pathArray[1][updateIndex+1];
            
            // split the difference
            float suggestedX = 0.5f*(sx + ex);
            float suggestedY = 0.5f*(sy + ey);
            // test to see how we should be snapping
            if(grid != null){
                if(Math.abs(ex - sx) > 1){
                    suggestedX = grid.snapToHorizontalGrid(Math.round(suggestedX));    
                    suggestedX = this.clamp(suggestedX, sx, ex);
                }
                if(Math.abs(ey - sy) > 1){
                    suggestedY = grid.snapToVerticalGrid(Math.round(suggestedY));
                    suggestedY = this.clamp(suggestedY, sy, ey);
                }
            }
            newX[updateIndex+2] = suggestedX;
            newX[updateIndex+1] = suggestedX;
            newY[updateIndex+2] = suggestedY;
            newY[updateIndex+1] = suggestedY;
            
            pathArray[0] = newX;
            pathArray[1] = newY;
            
            // the segment index is unchanged
            return updateIndex;
        }
    }
    

}
