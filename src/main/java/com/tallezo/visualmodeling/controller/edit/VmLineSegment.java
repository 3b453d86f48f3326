/*
 * Holds one segment of a connection line as start and stop points plus a line style and a routing
 * direction, with getters, setters and reversal. Points are stored by reference, not copied.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.visualmodeling.controller.edit.routing.Direction;

import java.awt.Point;

/**
 * Stores line segment info.
 */
public class VmLineSegment {

	public enum LineStyle {
		DIRECT,
		GAMMA,
		ZED,
		AUTO,
		NAUTO
	}

	private Point startPoint;
	private Point stopPoint;
	private LineStyle lineStyle;
	private Direction direction;

	public VmLineSegment() {
		startPoint = null;
		stopPoint = null;
		lineStyle = null;
		direction = null;
	}

	public VmLineSegment(Point start, Point stop, LineStyle style, Direction dir) {
		startPoint = start;
		stopPoint = stop;
		lineStyle = style;
		direction = dir;
	}

	public VmLineSegment(Point start, Point stop, LineStyle style) {
		// Defaults the direction to Direction.NONE.
		this(start, stop, style, Direction.NONE);
	}

	public Point getStartPoint() {
		return startPoint;
	}

	public Point getEndPoint() {
		return stopPoint;
	}

	public LineStyle getStyle() {
		return lineStyle;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setStartPoint(Point p) {
		startPoint = p;
	}

	public void setEndPoint(Point p) {
		stopPoint = p;
	}

	public void setLineStyle(LineStyle style) {
		this.lineStyle = style;
	}

	public void setDirection(Direction dir) {
		direction = dir;
	}

	public void reverse() {
		Point temp = startPoint;
		startPoint = stopPoint;
		stopPoint = temp;
		// Swaps the end points and maps the direction through Direction.opposite so it follows the
		// new order.
		direction = Direction.opposite(direction);
	}

	public int length() {
		// Manhattan distance, so (0,0) to (3,4) gives 7; for a horizontal or vertical segment this
		// equals its true length. Both points must be set, or this throws.
		return Math.abs(startPoint.x - stopPoint.x) + Math.abs(startPoint.y - stopPoint.y);
	}

	public boolean isVertical() {
		// A segment whose points coincide counts as both vertical and horizontal.
		return this.getStartPoint().x == this.getEndPoint().x;
	}

	public boolean isHorizontal() {
		return this.getStartPoint().y == this.getEndPoint().y;
	}

}
