/*
 * A directed line that the connection router uses as a layout obstacle; its orientation follows
 * its heading, so EAST or WEST gives a vertical line and the rest give a horizontal one. Segments
 * built from an originator form a chain back to a root, counting bends and carrying crossings.
 * After setEndSegments stores the originator's end segments, getNextSolutionPoint calls getSegment
 * to find the one this segment reaches. It then takes that segment's range midpoint and nudges it
 * with adjustRouting against an obstacle's bounds. debugObstacleDump draws the segment onto a
 * canvas.
 */
package com.tallezo.visualmodeling.controller.edit.routing;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmPolygonModel;
import com.tallezo.visualmodeling.model.VmRectangleModel;

import java.awt.Point;
import java.awt.Rectangle;

public class VmActiveSegment extends VmLayoutObstacle {
	

	
	/**
	 * When true, debugObstacleDump also draws a filled rectangle for each end segment, spanning
	 * from its baseline to its position.
	 */
	private static boolean DEBUG_SEGMENT_FILL = false; 
	

	private static final int DETOUR_PADDING = 10;
	

	/**
	 * A root starts at -1, so its direct children, which add one to their originator's count,
	 * start at 0.
	 */
	private int _nBends = -1;
	

	private int _nCrossings = 0;
	

	/**
	 * Null marks a root, and getNextSolutionPoint then projects onto this segment's own line.
	 */
	private VmActiveSegment _originator = null;
	

	/**
	 * Null until setEndSegments is called; getSegment iterates it without a check, so it must be
	 * set on an originator before any child asks for its next point.
	 */
	private VmEndSegment[] _endSegments;
	

	private Direction _direction;
	
	
	/**
	 * EAST or WEST gives a Vertical line; NORTH, SOUTH and NONE give Horizontal.
	 */
	public VmActiveSegment(Direction direction, ObstacleType type, int position, int min, int max) {
		super(position, min, max, type, (direction == Direction.WEST || direction == Direction.EAST ? Orientation.Vertical : Orientation.Horizontal));
		
		this._direction = direction;
		this._endSegments = null;
		
	}
	
	
	public VmActiveSegment(VmActiveSegment originator, Direction direction, int position, int min, int max, int nCrossings) {

		this(direction, originator.getType(), position, min, max);
		
		this._originator = originator;
		this._nBends = this._originator.getBends() + 1;
		this._nCrossings = nCrossings;
		
		
	}
	

	
	
	public int getCrossings() {
		return this._nCrossings;
	}

	
	
	public Direction getDirection() {
		return this._direction;
	}
	
	
	public int getBends() {
		return this._nBends;
	}
	
	
	public VmActiveSegment getParent() {
		return this._originator;
	}
	
	
	public void setEndSegments(VmEndSegment[] endSegments) {
		this._endSegments = endSegments;
		
		
	}

	
	public Direction counterclockwise() {
		return Direction.anticlockwise(this._direction);
	}
	
	
	public Direction clockwise() {
		return Direction.clockwise(this._direction);
	}
	
	

	@Override
	public void debugObstacleDump(VmDiagramModel layoutCanvas) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		if (this._endSegments != null && DEBUG_SEGMENT_FILL) {

			for (VmEndSegment seg : this._endSegments) {
				GfxMutableArray boundsArray = GfxArrayFactory.createEmptySingleStructureArrayF();

				
				// The first pair is the corner and the second the size: the range covers one axis
				// and the gap between baseline and position covers the other.
				if (this.getOrientation() == Orientation.Horizontal) {
					boundsArray.appendValue2F(this.getMin(), Math.min(seg.getPosition(), seg.getBaseline()));
					boundsArray.appendValue2F(this.getMax() - this.getMin(), Math.abs(seg.getPosition() - seg.getBaseline()));
				} else {
					boundsArray.appendValue2F(Math.min(seg.getPosition(), seg.getBaseline()), this.getMin());
					boundsArray.appendValue2F(Math.abs(seg.getPosition() - seg.getBaseline()), this.getMax() - this.getMin());
				}

				final VmRectangleModel segRect = new VmRectangleModel(layoutCanvas.getDocument(), boundsArray);

				
				G2DPaintValue linePaint = G2DPaintValue.createFlatColorPaintValue(0x000000);
				G2DPaintValue fillPaint = G2DPaintValue.createFlatColorPaintValue(this.getType() == ObstacleType.ActiveA ? 0xFF8080 : 0x8080FF);

				final WmiAttributeSet layoutSegmentAttribs = segRect.getAttributes();

				if (layoutSegmentAttribs instanceof G2DDefaultAttributeSet) {
					((G2DDefaultAttributeSet)layoutSegmentAttribs).setOutline(linePaint);
					((G2DDefaultAttributeSet)layoutSegmentAttribs).setFill(fillPaint);

					segRect.setAttributes(layoutSegmentAttribs);
				}

				
				layoutCanvas.appendChild(segRect);

				
				
				
				
				
				
				
			}

		}
		

		
		
		
		super.debugObstacleDump(layoutCanvas);
		
		GfxMutableArray boundsArray = GfxArrayFactory.createEmptySingleStructureArrayF();

		final float center = (float)(0.5 * (this.getMin() + this.getMax()));
		float position = this.getPosition();
		Direction dir = this.getDirection();

		// The arrow has an 8-unit base centred on the range at the segment's position. Its tip
		// lies 4 units toward increasing coordinates for SOUTH or EAST, and toward decreasing ones
		// otherwise.
		int switchY = (dir == Direction.SOUTH || dir == Direction.EAST) ? 1 : -1;
		
		if (this.getOrientation() == Orientation.Horizontal) {
			boundsArray.appendValue2F(center - 4, position);
			boundsArray.appendValue2F(center + 4, position);
			boundsArray.appendValue2F(center, position + 4 * switchY);
		} else {
			
			boundsArray.appendValue2F(position, center - 4);
			boundsArray.appendValue2F(position, center + 4);
			boundsArray.appendValue2F(position + 4 * switchY, center);
			
			
		}
		
		
		
		final VmPolygonModel segArrow = new VmPolygonModel(layoutCanvas.getDocument(), boundsArray);
		

		G2DPaintValue linePaint = G2DPaintValue.createFlatColorPaintValue(0x000000);
		
		
		

		final WmiAttributeSet layoutArrowAttribs = segArrow.getAttributes();
		if (layoutArrowAttribs instanceof G2DDefaultAttributeSet) {
			((G2DDefaultAttributeSet)layoutArrowAttribs).setOutline(linePaint);
			((G2DDefaultAttributeSet)layoutArrowAttribs).setFill(linePaint);
			segArrow.setAttributes(layoutArrowAttribs);
		}

		layoutCanvas.appendChild(segArrow);
	}
	
	
	/**
	 * A root projects pnt onto its own line. A child looks up the originator's end segment that it
	 * reaches and takes that segment's range midpoint as the coordinate along the originator's
	 * line (min 20 and max 60 give 40). It keeps pnt's other coordinate, then passes the point
	 * through adjustRouting.
	 */
	public Point getNextSolutionPoint(Point pnt, Rectangle obsBounds) {
		
		
		Point nxtPnt = null;
		
		if (this._originator != null) {
			
			VmEndSegment conEnd = this._originator.getSegment(this);
			
			int position = (conEnd.getMax() + conEnd.getMin()) / 2;
			
			Orientation orientation = this._originator.getOrientation();
			
			if (orientation == Orientation.Vertical) {				
				nxtPnt = new Point(pnt.x, position);
			} else { 				
				nxtPnt = new Point(position, pnt.y);
			}
			
			nxtPnt = adjustRouting(nxtPnt, orientation, conEnd.getMin(), conEnd.getMax(), obsBounds);
			
		} else {
			
			
			if (this.getOrientation() == Orientation.Vertical) {
				nxtPnt = new Point(this.getPosition(), pnt.y);
			} else {
				nxtPnt = new Point(pnt.x, this.getPosition());
			}
			
		}
		
		
		
		return nxtPnt;
	}
	
	/**
	 * Considers only end segments whose position lies within nextTravelled's min..max, inclusive.
	 * Each is scored by the smaller gap from its min or max to nextTravelled's position, and the
	 * strict comparison keeps the earliest of equal scores; null is returned when none qualifies.
	 * Example: with position 50, ranges 10..45 and 48..90 score 5 and 2, so the second wins.
	 */
	private VmEndSegment getSegment(VmActiveSegment nextTravelled) {
		
		

		
		
		VmEndSegment endSeg = null;
		
		int distance = 0;
		for (VmEndSegment segment : this._endSegments) {
			
			int segPos = segment.getPosition();
			if ((segPos >= nextTravelled.getMin()) && (segPos <= nextTravelled.getMax())) {
				
				
				
				
				int nextDist = Math.min(Math.abs(segment.getMin() - nextTravelled.getPosition()), Math.abs(segment.getMax() - nextTravelled.getPosition()));
				
				
				
				if ((endSeg == null) || (nextDist < distance)) {
					
					
					
					
					endSeg = segment;
					distance = nextDist;
					
					
					
				}
				
			}
		}
		return endSeg;
	}
	
	
	/**
	 * Works on y for Vertical and on x otherwise. If the range starts before the obstacle, the
	 * point moves to max minus DETOUR_PADDING, but never back past its start. Otherwise, if the
	 * range ends beyond the obstacle, it moves to min plus the padding, but never forward past its
	 * start; in any other case it stays put. Example, Vertical: start y 40, range 0..100 and
	 * obstacle top 20 give y 90. A new Point is returned in every case.
	 */
	public static Point adjustRouting(Point startPoint, Orientation orient, int min, int max, Rectangle obsBounds) {
		
		Point retPoint = startPoint;

		if (orient == Orientation.Vertical) {			
		
			int newY = startPoint.y;

			if (min < obsBounds.y) {
				newY = max - DETOUR_PADDING;						
				if (newY < startPoint.y) {
					newY = startPoint.y;					
				}
			} else if (max > obsBounds.y + obsBounds.height) {
				newY = min + DETOUR_PADDING;						
				if (newY > startPoint.y) {
					newY = startPoint.y;					
				}
			}
			
			retPoint = new Point(startPoint.x, newY);
			
		} else { 

			int newX = startPoint.x;

			if (min < obsBounds.x) {
				newX = max - DETOUR_PADDING;						
				if (newX < startPoint.x) {
					newX = startPoint.x;					
				}
			} else if (max > obsBounds.x + obsBounds.width) {
				newX = min + DETOUR_PADDING;						
				if (newX > startPoint.x) {
					newX = startPoint.x;					
				}
			}
			
			retPoint = new Point(newX, startPoint.y);
			
			
		}
				
		return retPoint;
	}

}
