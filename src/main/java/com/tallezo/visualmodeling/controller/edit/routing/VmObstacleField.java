/*
 * Builds and queries the set of obstacles the orthogonal router steers around. The constructor
 * walks the diagram's children once. Each icon contributes four Module edges from its
 * pin-extended, orientation-corrected bounds grown by connectionMargin, and each connection not in
 * exclude contributes Net segments from its route. Finally, four unnamed Module edges frame the
 * union of all icon boxes, grown further by moduleMargin. findNearestObstruction then reports, for
 * a probe moving in a direction, which enabled, non-self, type-filtered obstacle it meets first;
 * add, enable, get and removeAll all work on the same single set.
 */
package com.tallezo.visualmodeling.controller.edit.routing;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.visualmodeling.controller.edit.routing.VmLayoutObstacle.ObstacleType;
import com.tallezo.visualmodeling.controller.edit.routing.VmLayoutObstacle.Orientation;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class VmObstacleField
{


	private VmDiagramModel _diagram;
	/**
	 * VmLayoutObstacle does not override equals, so two identical segments added separately are
	 * held as two entries.
	 */
	private Set<VmLayoutObstacle> _obstacles;

	public static final boolean DEBUG_ROUTING_CHANNELS = true;

	public VmObstacleField(VmDiagramModel diagram, int moduleMargin, int connectionMargin,
			List<? extends WmiModel> exclude) throws WmiNoReadAccessException
	{
		super();

		this._diagram = diagram;
		this._obstacles = new HashSet<VmLayoutObstacle>();

		// Running extremes of all grown icon boxes; they start at the opposite int limits so the
		// first icon sets them, and they stay at those limits if the diagram has no icons.
		int left = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		int childCount = this._diagram.getChildCount();
		for (int ix = 0; ix < childCount; ix++) {
			WmiModel child = this._diagram.getChild(ix);
			if (child instanceof VmIconModel) {
				VmIconModel icon = (VmIconModel)child;
				String name = icon.getComponentName();

				Rectangle2D rawBounds = getAdjustedBounds(icon);
				// Casting truncates toward zero, so bounds x 10.7..50.2 with a margin of 5 become
				// min 5 and max 55.
				int min_ix = (int)rawBounds.getMinX() - connectionMargin;
				int min_iy = (int)rawBounds.getMinY() - connectionMargin;
				int max_ix = (int)rawBounds.getMaxX() + connectionMargin;
				int max_iy = (int)rawBounds.getMaxY() + connectionMargin;

				if (left > min_ix) {
					left = min_ix;
				}
				if (right < max_ix) {
					right = max_ix;
				}
				if (top > min_iy) {
					top = min_iy;
				}
				if (bottom < max_iy) {
					bottom = max_iy;
				}

				// Adjust bounds by connectionMargin
				this._obstacles.add(new VmLayoutObstacle(min_iy, min_ix, max_ix,
						ObstacleType.Module, Orientation.Horizontal, name));
				// The four segments form the icon's rectangle: top and bottom edges at min_iy and
				// max_iy spanning min_ix..max_ix, and left and right edges at min_ix and max_ix
				// spanning min_iy..max_iy. The component name lets routing from that component
				// ignore them.
				this._obstacles.add(new VmLayoutObstacle(max_iy, min_ix, max_ix,
						ObstacleType.Module, Orientation.Horizontal, name));
				this._obstacles.add(new VmLayoutObstacle(min_ix, min_iy, max_iy,
						ObstacleType.Module, Orientation.Vertical, name));
				this._obstacles.add(new VmLayoutObstacle(max_ix, min_iy, max_iy,
						ObstacleType.Module, Orientation.Vertical, name));
			} else if (child instanceof VmConnectionModel) {
				// collect route already in place
				VmConnectionModel connection = (VmConnectionModel)child;
				// Connections listed in exclude are not turned into obstacles, so routes being
				// redone do not block themselves; exclude is dereferenced here, so it must be
				// non-null whenever the diagram holds a connection.
				if (!exclude.contains(connection)) {
					add(connection);
				}
			}
		}

		// adjust bounds by moduleMargin
		left  -= moduleMargin;
		top   -= moduleMargin;
		right += moduleMargin;
		bottom+= moduleMargin;

		// These frame edges have no name, so no route can skip them by name and enable cannot turn
		// them off; routes stay inside the outer border.
		this._obstacles.add(new VmLayoutObstacle(top, left, right,
				ObstacleType.Module, Orientation.Horizontal));
		this._obstacles.add(new VmLayoutObstacle(bottom, left, right,
				ObstacleType.Module, Orientation.Horizontal));
		this._obstacles.add(new VmLayoutObstacle(left, top, bottom,
				ObstacleType.Module, Orientation.Vertical));
		this._obstacles.add(new VmLayoutObstacle(right, top, bottom,
				ObstacleType.Module, Orientation.Vertical));
	}
	/**
	 * Turns each axis-aligned step of the route into a Net obstacle named after the connection,
	 * with row 0 of the point structure holding x and row 1 holding y, both rounded. A step where
	 * both coordinates change adds nothing. For example, points (0,0),(0,20),(30,20) give a
	 * Vertical segment at x 0 spanning 0..20 and a Horizontal one at y 20 spanning 0..30. A
	 * repeated point yields a zero-length Vertical segment.
	 */
	public void add(VmConnectionModel connection) throws WmiNoReadAccessException
	{
		String name = connection.getConnectionName();
		GfxArray route = connection.getDataArrayForRead();
		if (route != null) {
			float[][] pts = route.getStructureFvv(0);
			int ptCount = route.getValueCount(0);
			if (ptCount > 1) {
				int lastX, x, lastY, y;
				lastX = Math.round(pts[0][0]);
				lastY = Math.round(pts[1][0]);
				for (int iy = 1; iy < ptCount; iy++) {
					x = Math.round(pts[0][iy]);
					y = Math.round(pts[1][iy]);

					if (lastX == x) {
						int min = Math.min(lastY, y);
						int max = Math.max(lastY, y);
						this._obstacles.add(new VmLayoutObstacle(x, min, max, ObstacleType.Net,
								Orientation.Vertical, name));
					} else if (lastY == y) {
						int min = Math.min(lastX, x);
						int max = Math.max(lastX, x);
						this._obstacles.add(new VmLayoutObstacle(y, min, max, ObstacleType.Net,
								Orientation.Horizontal, name));
					}
					// Advances even after a skipped diagonal step, so the next segment starts from
					// the current point.
					lastX = x;
					lastY = y;
				}
			}
		}
	}

	/**
	 * Sets the flag on every obstacle whose name is in names; unnamed obstacles, such as the outer
	 * frame, are left unchanged.
	 */
	public void enable(Set<String> names, boolean enable)
	{
		for (Iterator<VmLayoutObstacle> ix = this._obstacles.iterator(); ix.hasNext();) {
			VmLayoutObstacle obstacle = ix.next();
			String name = obstacle.getName();
			if (name != null  && names.contains(name)) {
				obstacle.setEnabled(enable);
			}
		}
	}

	/**
	 * Starts from the icon's bounds and, when the document has a submodel for the icon's model
	 * name, grows them by each unprotected connector in that submodel's diagram canvas, so pins
	 * sticking out of the icon fall inside the obstacle box. Each pin box is corrected for the
	 * pin's own orientation, then passed through the two transforms below in order. The icon's
	 * orientation correction is applied to the combined result last.
	 */
	private Rectangle2D getAdjustedBounds(VmIconModel icon)
			throws WmiNoReadAccessException
	{
		Rectangle2D bounds = icon.getBounds2D();
		// Component bounds are extended by the bounds of its unprotected Pins, and
		// finally corrected for the orientation of the Component.
		String modelName = icon.getModelName();
		VmDocumentModel document = (VmDocumentModel)icon.getDocument();
		VmSubmodel sub = document.getSubmodel(modelName);
		if (sub != null) {
			VmDiagramModel main = sub.getDiagramCanvas();
			VmCanvasModel iconCanvas = sub.getIconCanvas();
			Rectangle2D.Float source = main.getBounds2D();
			Rectangle2D.Float target = iconCanvas.getBounds2D();
			// Built from the pairs (diagram canvas, icon canvas) and (icon canvas, icon bounds on
			// this diagram), and applied to each pin in that order.
			AffineTransform invIconTransform = VmModelFactory.getTransform(source, target).getTransform();
			AffineTransform invPinTransform = VmModelFactory.getTransform(target, bounds).getTransform();
			int childCount = main.getChildCount();
			for (int ix = 0; ix < childCount; ix++) {
				WmiModel child = main.getChild(ix);
				if (child instanceof VmIconModel) {
					VmIconModel pin = (VmIconModel)child;
					if (pin.isConnector()) {
						VmIconModel.VmIconAttributeSet attributes =
								(VmIconModel.VmIconAttributeSet)pin.getAttributesForRead();
						if (!attributes.isProtected()) {
							Rectangle2D rawBounds = pin.getBounds2D();

							rawBounds = applyOrientationCorrection(pin, rawBounds);

							// Normalize the pin against the the Icon's document bounds
							Rectangle2D normalizedBounds = applyTransform(invIconTransform, rawBounds);

							// Then normalize against the diagram
							normalizedBounds = applyTransform(invPinTransform, normalizedBounds);

							// Accumulate the adjusted bounds
							bounds = bounds.createUnion(normalizedBounds);
						}

					}
				}
			}
		}

		return applyOrientationCorrection(icon, bounds);
	}

	/**
	 * Returns bounds unchanged when VmConnectionRouter reports no orientation transform for the
	 * icon.
	 */
	private Rectangle2D applyOrientationCorrection(VmIconModel icon, Rectangle2D bounds)
			throws WmiNoReadAccessException
	{
		Rectangle2D normalizedBounds = bounds;
		AffineTransform orientationTransform = VmConnectionRouter.getOrientationTransfrom(icon);
		if (orientationTransform != null) {
			normalizedBounds = applyTransform(orientationTransform, bounds);
		}

		return normalizedBounds;
	}

	/**
	 * Maps only the two opposite corners and rebuilds an axis-aligned box from them, taking the
	 * minimum corner and absolute sizes so that flips still give a positive width and height. For
	 * example, rotating (0,0)-(10,4) by 90 degrees about the origin maps the corners to (0,0) and
	 * (-4,10), giving x -4, y 0, width 4 and height 10.
	 */
	private Rectangle2D applyTransform(AffineTransform transform, Rectangle2D bounds)
	{
		Point2D min = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
		Point2D max = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
		transform.transform(min, min);
		transform.transform(max, max);
		double minx=0, miny=0, width, height;
		minx=Math.min(min.getX(), max.getX());
		miny=Math.min(min.getY(), max.getY());
		width = Math.abs(max.getX() - min.getX());
		height = Math.abs(max.getY() - min.getY());
		bounds = new Rectangle2D.Double(minx, miny, width, height);

		return bounds;
	}

	public void debugObstacleDump()
			throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
	}

	/**
	 * Returns the enabled obstacle closest ahead of position in the given direction whose span
	 * overlaps min..max, or null if there is none. Obstacles named name are skipped, and so are
	 * those whose type is not in filter when filter is non-null. An obstacle lying exactly at
	 * position is not ahead and is never returned.
	 */
	public VmLayoutObstacle findNearestObstruction(int position, Direction direction, int min, int max,
			String name, ObstacleType[] filter)
	{
		VmLayoutObstacle obstruction = null;

		// Moving east or west crosses Vertical obstacles, and moving north or south crosses
		// Horizontal ones. Sense flips the sign of the distance so that west and north look toward
		// smaller coordinates; any other value behaves like EAST.
		Orientation orientation = Orientation.Vertical;
		int sense = 1;
		switch (direction) {
			case EAST:
				break;
			case WEST:
				sense = -1;
				break;
			case NORTH:
				sense = -1;
				orientation = Orientation.Horizontal;
				break;
			case SOUTH:
				orientation = Orientation.Horizontal;
				break;
			default:
				break;
		}

		for (Iterator<VmLayoutObstacle> ix = this._obstacles.iterator(); ix.hasNext();) {
			VmLayoutObstacle obstacle = ix.next();

			if (!obstacle.isEnabled()) {
				continue;
			}

			String obstacleName = obstacle.getName();

			// Skip obstacles that belong to the named object itself
			if (obstacleName != null && name != null && obstacleName.equals(name)) {
				continue;
			}

			// Skip obstacles that are not of the same orientation
			if (orientation == obstacle.getOrientation()) {
				if (filter != null) {
					ObstacleType obstacleType = obstacle.getType();
					boolean found = false;
					for (ObstacleType filterType : filter) {
						if (obstacleType == filterType) {
							found = true;
						}
					}
					if (!found) {
						continue;
					}
				}

				// look for something in the right direction...
				if (((obstacle.getPosition() - position) * sense) > 0) {
					int obsMin = obstacle.getMin();
					int obsMax = obstacle.getMax();

					// Test for overlap
					if (obsMin <= max && min <= obsMax) {
						// Keeps the smallest distance; on a tie the one found first stays, and the
						// HashSet's iteration order decides which that is.
						if (obstruction == null) {
							obstruction = obstacle;
						} else if ((obstacle.getPosition() - position) * sense <
								(obstruction.getPosition() - position) * sense) {
							obstruction = obstacle;
						}
					}
				}
			}
		}

		return obstruction;
	}

	public void add(VmLayoutObstacle obstacle)
	{
		this._obstacles.add(obstacle);
	}

	public void addAll(Collection<? extends VmLayoutObstacle> obstacles)
	{
		this._obstacles.addAll(obstacles);
	}

	/**
	 * Removes only the obstacles of the given type.
	 */
	public void removeAll(ObstacleType type)
	{
		// Loops over the separate list returned by get, so removing from _obstacles does not
		// disturb the iteration.
		for (Iterator<VmLayoutObstacle> ix = get(type).iterator(); ix.hasNext();) {
			this._obstacles.remove(ix.next());
		}
	}

	/**
	 * Returns a new list of the obstacles of the given type.
	 */
	public Collection<VmLayoutObstacle> get(ObstacleType type)
	{
		Collection<VmLayoutObstacle> filteredObstacles = new ArrayList<VmLayoutObstacle>();
		for (Iterator<VmLayoutObstacle> ix = this._obstacles.iterator(); ix.hasNext();) {
			VmLayoutObstacle obstacle = ix.next();
			if (obstacle.getType() == type) {
				filteredObstacles.add(obstacle);
			}
		}

		return filteredObstacles;
	}

}
