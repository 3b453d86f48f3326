/*
 * Routes each connection in the update list as a rectilinear polyline between its start and end
 * pins. updateRouting builds an obstacle field, then for each connection turns off the connections
 * sharing its pins, tries a direct two-point line, and otherwise grows two trees of active
 * segments: ActiveA from the start pin and ActiveB from the end pin, one bend level per side per
 * round. When a segment of one tree runs into a segment of the other, updateSolution walks both
 * parent chains to build a point list and keeps the candidate with the fewest net crossings, then
 * the shortest length. The chosen route is written into the connection's data array and added to
 * the field, so later connections in the list meet it as an obstacle.
 */
package com.tallezo.visualmodeling.controller.edit.routing;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * This is an implementation of the Koster / Stok method for routing connections with rectilinear segments.
 * This algorithm uses a drop and fork strategy to find a path between the two endpoints.  First, it tries
 * to drop channels bi-directionally from each of the component endpoints.  Each time it finds an obstacle
 * other than a module, it forks perpendicular to its previous direction of travel.  The algorithm expands
 * two trees, one from each pin, until each tree intersects the other.
 *
 */
public class VmKosterStokConnectionRouter extends VmConnectionRouter
{
	/**
	 * Checked before a range forks to pass under a net; once a range has this many crossings it
	 * stops forking under nets and a warning is logged.
	 */
	private static final int MAX_CROSSINGS = 100;	// the maximum number of crossings allowed for a range being expanded
	/**
	 * Passed to the VmObstacleField constructor as the obstructed border width around the diagram.
	 */
	private static final int DIAGRAM_BORDER = 50;   // area around the edge of the diagram that is considered to be obstructed
	/**
	 * initializeNetwork counts a round as one ActiveA pass followed by one ActiveB pass, and stops
	 * after this many rounds whether or not a route was found.
	 */
	private static final int MAXIMUM_BENDS = 10;      // maximum number of expansion rounds from each pin
	/**
	 * expandSegment compares the collected segment count with this before adding; at or above it
	 * the collection is cleared instead, dropping the segments gathered so far in that pass.
	 */
	private static final int MAXIMUM_SEGMENTS = 100; // limit on the number of collected active segments

	private static final int COMPONENT_PADDING = 2;   // buffer around each component that has to be maintained

	public static final boolean DEBUG_CONNECTION_ROUTING = false;
	public static final boolean DEBUG_ROUTING_CHANNELS = false;

	/**
	 * Search set for ActiveA segments: they stop at modules, nets and ActiveB segments but never
	 * at their own tree's segments, so a meeting is always between the two trees.
	 */
	private static final VmLayoutObstacle.ObstacleType[] START_SEARCH_TYPES = new VmLayoutObstacle.ObstacleType[] {
		VmLayoutObstacle.ObstacleType.Module,
		VmLayoutObstacle.ObstacleType.Net,
		VmLayoutObstacle.ObstacleType.ActiveB};

	/**
	 * Mirror of START_SEARCH_TYPES for ActiveB segments, which stop at ActiveA segments instead.
	 */
	private static final VmLayoutObstacle.ObstacleType[] END_SEARCH_TYPES = new VmLayoutObstacle.ObstacleType[] {
		VmLayoutObstacle.ObstacleType.Module,
		VmLayoutObstacle.ObstacleType.Net,
		VmLayoutObstacle.ObstacleType.ActiveA};

	/**
	 * Only modules, used by the straight-line reachability test in isStraightLine.
	 */
	private static final VmLayoutObstacle.ObstacleType[] MODULE_SEARCH = new VmLayoutObstacle.ObstacleType[] {
		VmLayoutObstacle.ObstacleType.Module};

	/**
	 * Rebuilt on every updateRouting call; holds the modules, routed connections and both trees'
	 * active segments.
	 */
	VmObstacleField _obstacles = null;
	/**
	 * Best route for the current connection, start pin first; a non-null value also ends the
	 * expansion loop in initializeNetwork.
	 */
	private LinkedList<Point> _bestSolution = null;
	/**
	 * Every candidate recorded by updateSolution for the current connection; cleared before each
	 * connection.
	 */
	private List<List<Point>> _allSolutions;
	/**
	 * Length and crossing count of _bestSolution, compared in updateSolution only once
	 * _bestSolution is non-null.
	 */
	private int _bestLength;
	private int _bestCrossings = 0;
	/**
	 * Pins of the connection being routed; set before initializeNetwork, which reads them through
	 * isStraightLine and updateSolution.
	 */
	private String _startPinName;
	private String _endPinName;

	public VmKosterStokConnectionRouter(VmDiagramModel diagram, List<VmConnectionModel> updateList)
	{
		super(diagram, updateList);
		_bestLength = 0;
		_allSolutions = new ArrayList<List<Point>>();
	}

	@Override
	public void updateRouting() throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		// The field is built fresh for each update, so leftover active segments from an earlier
		// call are discarded.
		_obstacles = new VmObstacleField(_diagram, DIAGRAM_BORDER, COMPONENT_PADDING, _connectionUpdateList);
		// First pass maps each pin name to every connection in the list that touches it; e.g. c1
		// from R1.p to C1.n and c2 from R1.p to L1.n give R1.p mapped to {c1, c2}.
		Map<String, Set<String>> pinMap = new HashMap<String, Set<String>>();
		for (VmConnectionModel connection : _connectionUpdateList) {
			String startPinName = connection.getStartPinName();
			String endPinName = connection.getEndPinName();
			String connectionName = connection.getConnectionName();
			Set<String> startPinConnections = pinMap.get(startPinName);
			if (startPinConnections == null) {
				startPinConnections = new HashSet<String>();
				pinMap.put(startPinName, startPinConnections);
			}
			Set<String> endPinConnections = pinMap.get(endPinName);
			if (endPinConnections == null) {
				endPinConnections = new HashSet<String>();
				pinMap.put(endPinName, endPinConnections);
			}
			startPinConnections.add(connectionName);
			endPinConnections.add(connectionName);
		}

		for (VmConnectionModel connection : _connectionUpdateList) {
			// Both trees from the previous connection are cleared, while that connection's routed
			// path stays in the field.
			_obstacles.removeAll(VmLayoutObstacle.ObstacleType.ActiveA);
			_obstacles.removeAll(VmLayoutObstacle.ObstacleType.ActiveB);
			_allSolutions.clear();
			_bestSolution = null;
			_bestCrossings = 0;
			_bestLength = 0;
			String startPinName = connection.getStartPinName();
			String endPinName = connection.getEndPinName();
			Set<String> startPinConnections = pinMap.get(startPinName);
			Set<String> endPinConnections = pinMap.get(endPinName);

			// Connections sharing either pin are turned off, so the new route is not blocked by
			// wires on its own pins; they are turned back on after routing.
			_obstacles.enable(startPinConnections, false);
			_obstacles.enable(endPinConnections, false);

			_startPinName = startPinName;
			_endPinName = endPinName;

			Point startPosition = getPosition(_diagram, startPinName);
			Point endPosition = getPosition(_diagram, endPinName);

			// A pin without a position leaves the connection unrouted, with the missing end
			// detached.
			if (startPosition == null || endPosition == null) {
				// The start or end pin could not be found, so detach the connection from it
				if (startPosition == null) {
					connection.setStartPinName(null);
				}
				if (endPosition == null) {
					connection.setEndPinName(null);
				}
				continue;
			}

			// Leaves _bestSolution set to a route, or null when no route was found.
			initializeNetwork();

			_obstacles.enable(startPinConnections, true);
			_obstacles.enable(endPinConnections, true);

			// The routed connection is added to the field so that connections later in the list
			// route around it or cross it.
			if (_bestSolution != null) {
				updateConnection(connection, _bestSolution);
				_obstacles.add(connection);
			} else {
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmKosterStokConnectionRouter.class,
					"Unable to update connection routing for " + connection.getConnectionName());
			}
		}
	}

	private void updateConnection(VmConnectionModel connection, List<Point> points) throws WmiNoWriteAccessException
	{
		// Builds a new array of x,y pairs in list order and replaces the connection's geometry
		// with it.
		GfxMutableArray arrayData = GfxArrayFactory.createEmptySingleStructureArrayF();
		for (Point point : points) {
			arrayData.appendValue2F(point.x, point.y);
		}
		connection.setDataArray(arrayData);
	}

	private void debugSolutionDump()
	{
	}

	private void debugSolutionDump(List<Point> solution, int startingHeading, int endingHeading, int crossings)
	{
	}

	private void initializeNetwork() throws WmiNoReadAccessException
	{
		// A direct line sets _bestSolution itself, so no trees are grown.
		if (isStraightLine(_startPinName, _endPinName)) {
			return;
		}

		initializeActives(VmLayoutObstacle.ObstacleType.ActiveA, _startPinName);
		initializeActives(VmLayoutObstacle.ObstacleType.ActiveB, _endPinName);

		// Each round first expands the deepest ActiveA segments, then the deepest ActiveB
		// segments. A side that produces no new segments is stuck, so the search ends. A meeting
		// found in the B pass is caught by the loop condition.
		int rounds = 0;
		while (_bestSolution == null) {
			List<VmActiveSegment> segments = new ArrayList<VmActiveSegment>();
			expandActives(VmLayoutObstacle.ObstacleType.ActiveA, segments);
			// New segments join the field only after the whole pass, so segments made in one pass
			// do not block each other.
			_obstacles.addAll(segments);
			if (_bestSolution != null) {
				return;
			}
			if (segments.size() == 0) {
				return;
			}
			segments = new ArrayList<VmActiveSegment>();
			expandActives(VmLayoutObstacle.ObstacleType.ActiveB, segments);
			_obstacles.addAll(segments);
			if (segments.size() == 0) {
				return;
			}
			rounds++;
			if (rounds == MAXIMUM_BENDS) {
				break;
			}
		}
	}

	private boolean isStraightLine(String startPinName, String endPinName) throws WmiNoReadAccessException
	{
		boolean isStraightLine = false;
		Direction pinDirection1 = Direction.getDirection(_diagram, startPinName);
		Point pinPoint1 = getPosition(_diagram, startPinName);
		// The parent name is the text before the first dot, e.g. "R1.p" gives "R1"; a name with no
		// dot, or with a dot at index 0, is used whole.
		int index = startPinName.indexOf(".");
		String startParentName = index > 0 ? startPinName.substring(0, index) : startPinName;
		Direction pinDirection2 = Direction.getDirection(_diagram, endPinName);
		Point pinPoint2 = getPosition(_diagram, endPinName);
		index = endPinName.indexOf(".");
		String endParentName = index > 0 ? endPinName.substring(0, index) : endPinName;

		// On the same row a straight line is a candidate when the pin directions are opposites, or
		// when one pin faces along the row and the other has no direction. A ground pin facing
		// north also accepts a side-facing or undirected partner.
		if (pinPoint1.y == pinPoint2.y) {
			// pins are in line horizontally
			if (pinDirection1 == Direction.opposite(pinDirection2)) {
				isStraightLine = true;
			} else if (pinDirection1 == Direction.EAST || pinDirection1 == Direction.WEST) {
				isStraightLine = (pinDirection2 == Direction.NONE);
			} else if (pinDirection2 == Direction.EAST || pinDirection2 == Direction.WEST) {
				isStraightLine = (pinDirection1 == Direction.NONE);
			} else if (pinDirection1 == Direction.NORTH && isGround(startPinName)) {
				// a ground pin facing north may also be approached from the side
				isStraightLine = (pinDirection2 == Direction.EAST || pinDirection2 == Direction.WEST || pinDirection2 == Direction.NONE);
			} else if (pinDirection2 == Direction.NORTH && isGround(endPinName)) {
				isStraightLine = (pinDirection1 == Direction.EAST || pinDirection1 == Direction.WEST || pinDirection1 == Direction.NONE);
			}

			// Each pin searches toward the other for the nearest module. The line holds only if
			// the first pin's hit lies beyond the second pin's hit; e.g. with hits at 40 and 60
			// while moving east, 40 > 60 fails and the line is rejected.
			if (isStraightLine) {
				// see if the pins can reach each other...
				VmLayoutObstacle obstacle1 = _obstacles.findNearestObstruction(pinPoint1.x, (pinPoint2.x > pinPoint1.x) ?
					Direction.EAST : Direction.WEST, pinPoint1.y, pinPoint2.y, startParentName, MODULE_SEARCH);
				VmLayoutObstacle obstacle2 = _obstacles.findNearestObstruction(pinPoint2.x, (pinPoint2.x > pinPoint1.x) ?
					Direction.WEST : Direction.EAST, pinPoint1.y, pinPoint2.y, endParentName, MODULE_SEARCH);
				if (obstacle1 != null && obstacle2 != null) {
					isStraightLine = (pinPoint2.x > pinPoint1.x) ?
						obstacle1.getPosition() > obstacle2.getPosition() : obstacle1.getPosition() < obstacle2.getPosition();
				} else {
					// A missing boundary in either search rejects the straight line.
					WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmKosterStokConnectionRouter.class,
						"Failed to find a boundary");
					isStraightLine = false;
				}
			}

		} else if (pinPoint1.x == pinPoint2.x) {
			// pins are in line vertically
			if (pinDirection1 == Direction.opposite(pinDirection2)) {
				isStraightLine = true;
			} else if (pinDirection1 == Direction.NORTH || pinDirection1 == Direction.SOUTH) {
				isStraightLine = (pinDirection2 == Direction.NONE);
			} else if (pinDirection2 == Direction.NORTH || pinDirection2 == Direction.SOUTH) {
				isStraightLine = (pinDirection1 == Direction.NONE);
			}
			// Same reachability test as the horizontal case, searching along y.
			if (isStraightLine) {
				// see if the pins can reach each other...
				VmLayoutObstacle obstacle1 = _obstacles.findNearestObstruction(pinPoint1.y, (pinPoint2.y > pinPoint1.y) ?
					Direction.SOUTH : Direction.NORTH, pinPoint1.x, pinPoint1.x, startParentName, MODULE_SEARCH);
				VmLayoutObstacle obstacle2 = _obstacles.findNearestObstruction(pinPoint2.y, (pinPoint2.y > pinPoint1.y) ?
					Direction.NORTH : Direction.SOUTH, pinPoint1.x, pinPoint1.x, endParentName, MODULE_SEARCH);
				if (obstacle1 != null && obstacle2 != null) {
					isStraightLine = (pinPoint2.y > pinPoint1.y) ?
						obstacle1.getPosition() > obstacle2.getPosition() : obstacle1.getPosition() < obstacle2.getPosition();
				} else {
					WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmKosterStokConnectionRouter.class,
						"Failed to find a boundary");
					isStraightLine = false;
				}
			}
		}
		// The two-point route becomes the best solution directly.
		if (isStraightLine) {
			LinkedList<Point> points = new LinkedList<Point>();
			points.add(new Point(pinPoint1.x, pinPoint1.y));
			points.add(new Point(pinPoint2.x, pinPoint2.y));
			_bestSolution = points;
		}

		return isStraightLine;
	}

	/**
	 * Seeds one tree with zero-length segments at the pin, one for each way the pin may be left.
	 * The segment's position is its coordinate along the direction of travel, and min and max give
	 * its extent across it. Each seed is tagged with the component name, which
	 * findNearestObstruction later receives through getName.
	 */
	private void initializeActives(VmLayoutObstacle.ObstacleType type, String pinName) throws WmiNoReadAccessException
	{

		boolean isGround = isGround(pinName);
		Collection<VmActiveSegment> actives = new ArrayList<VmActiveSegment>();
		Direction pinDirection = Direction.getDirection(_diagram, pinName);
		Point pinPoint = getPosition(_diagram, pinName);
		int index = pinName.indexOf(".");
		String parentName = (index > 0) ? pinName.substring(0, index) : pinName;

		// A pin with no position seeds nothing, so that tree yields no segments.
		if (pinPoint != null) {
			switch (pinDirection) {
			case NORTH:
				actives.add(new VmActiveSegment(Direction.NORTH, type, pinPoint.y, pinPoint.x, pinPoint.x));
				// A north-facing ground pin may also be left sideways.
				if (isGround) {
					actives.add(new VmActiveSegment(Direction.WEST, type, pinPoint.x, pinPoint.y, pinPoint.y));
					actives.add(new VmActiveSegment(Direction.EAST, type, pinPoint.x, pinPoint.y, pinPoint.y));
				}
				break;
			case SOUTH:
				actives.add(new VmActiveSegment(Direction.SOUTH, type, pinPoint.y, pinPoint.x, pinPoint.x));
				break;
			case WEST:
				actives.add(new VmActiveSegment(Direction.WEST, type, pinPoint.x, pinPoint.y, pinPoint.y));
				break;
			case EAST:
				actives.add(new VmActiveSegment(Direction.EAST, type, pinPoint.x, pinPoint.y, pinPoint.y));
				break;
			// A pin with any other direction, such as NONE, may be left in all four directions.
			default:
				actives.add(new VmActiveSegment(Direction.NORTH, type, pinPoint.y, pinPoint.x, pinPoint.x));
				actives.add(new VmActiveSegment(Direction.SOUTH, type, pinPoint.y, pinPoint.x, pinPoint.x));
				actives.add(new VmActiveSegment(Direction.WEST, type, pinPoint.x, pinPoint.y, pinPoint.y));
				actives.add(new VmActiveSegment(Direction.EAST, type, pinPoint.x, pinPoint.y, pinPoint.y));
				break;
			}
			for (VmActiveSegment segment: actives) {
				segment.setName(parentName);
				_obstacles.add(segment);
			}
		}
	}

	private boolean isGround(String pinName) throws WmiNoReadAccessException
	{
		VmIconModel component = getComponent(_diagram, pinName);
		boolean isGround = false;
		// A component that cannot be found counts as not ground.
		if (component != null && component.getModelName().equals("Modelica.Electrical.Analog.Basic.Ground")) {
				isGround = true;
		}
		return isGround;
	}

	/**
	 * Search for the active segments of the given type with the most bendpoints so far
	 * and expand each of them. The new active segments are collected in the given collection.
	 * @param type - the type of active segments to expand
	 * @param segments - collects the new active segments to be added to the network
	 */
	private void expandActives(VmLayoutObstacle.ObstacleType type, Collection<VmActiveSegment> segments) throws WmiNoReadAccessException
	{
		// find the deepest segments to expand
		int bendCount = -1;
		// If there are no actives, bendCount stays at -1 and nothing is expanded. Otherwise only
		// segments at the greatest depth are expanded, so each call advances the tree by one bend.
		Collection<VmLayoutObstacle> actives = _obstacles.get(type);
		for (VmLayoutObstacle active : actives) {
			VmActiveSegment segment = (VmActiveSegment) active;
			if (segment.getBends() > bendCount) {
				bendCount = segment.getBends();
			}
		}
		List<VmActiveSegment> segs = new ArrayList<VmActiveSegment>();
		for (VmLayoutObstacle active: actives) {
			VmActiveSegment segment = (VmActiveSegment) active;
			if (segment.getBends() == bendCount) {
				segs.add(segment);
			}
		}

		// expand all the deepest active segments
		for (VmActiveSegment segment : segs) {
			expandSegment(segment, segments);
		}
	}

	/**
	 * Sweeps the segment's extent forward with a stack of ranges. Each popped range finds its
	 * nearest obstruction, splits off the parts outside the obstruction's extent and pushes them
	 * back with their baseline moved to the obstruction line. It then records a channel, crosses a
	 * net, or meets the other tree. The channels recorded here become the new perpendicular
	 * segments.
	 */
	private void expandSegment(VmActiveSegment activeSegment, Collection<VmActiveSegment> segments) throws WmiNoReadAccessException
	{
		Direction direction = activeSegment.getDirection();
		List<VmEndSegment> activeChannels = new ArrayList<VmEndSegment>();
		Stack<VmSegmentRange> ranges = new Stack<VmSegmentRange>();
		ranges.push(new VmSegmentRange(activeSegment));
		while(!ranges.empty()) {
			VmSegmentRange aRange = ranges.pop();
			VmLayoutObstacle nearestObstruction = findNearestObstruction(activeSegment, aRange);

			// Let's see first if there was even any obstruction
			if (nearestObstruction == null //no obstruction?
				|| nearestObstruction.getMin() > aRange.getMax() // In a position that we care about
				|| aRange.getMin() > nearestObstruction.getMax()) {
				continue;
			}
			// Splitting example: a range 0..100 against an obstruction spanning 30..60 pushes
			// 0..29 and 61..100 and keeps 30..60.
			if (aRange.getMin() < nearestObstruction.getMin()) {
				int obstacleStart = nearestObstruction.getMin();
				ranges.push(new VmSegmentRange(aRange.getMin(),
						obstacleStart - 1,
						aRange.getCrossings(),
						nearestObstruction.getPosition()));
				aRange.setMin(nearestObstruction.getMin());
			}
			if (aRange.getMax() > nearestObstruction.getMax()) {
				int obstacleEnd = nearestObstruction.getMax();
				ranges.push(new VmSegmentRange(obstacleEnd + 1,
						aRange.getMax(),
						aRange.getCrossings(),
						nearestObstruction.getPosition()));
				aRange.setMax(nearestObstruction.getMax());
			}

			// The step back toward the origin is +1 for WEST and NORTH travel and -1 for EAST and
			// SOUTH; adding it stops one unit short of the obstruction, and subtracting it steps
			// one unit past.
			int nearestDirection = (direction == Direction.WEST || direction == Direction.NORTH) ? 1 : -1;

			if (nearestObstruction.getType() == VmLayoutObstacle.ObstacleType.Module
				|| nearestObstruction.getType() == VmLayoutObstacle.ObstacleType.Net) {
				// A module or net ends the channel one unit short of it, spanning from the range's
				// baseline.
				activeChannels.add(new VmEndSegment(aRange.getBaseline(),
						nearestObstruction.getPosition() + nearestDirection,
						aRange.getMin(), aRange.getMax(), aRange.getCrossings()));
				if (nearestObstruction.getType() == VmLayoutObstacle.ObstacleType.Net) {
					// Let's pass under the net
					int crossings = aRange.getCrossings();
					// The crossing range is trimmed by one unit wherever it touches the net's
					// ends; e.g. range 30..60 against net 30..60 becomes 31..59. A single-point
					// range at both ends becomes empty and is not pushed.
					if (crossings < MAX_CROSSINGS) {
						int min = aRange.getMin();
						int max = aRange.getMax();
						if (min == nearestObstruction.getMin()) {
							min++;
						}
						if (max == nearestObstruction.getMax()) {
							max--;
						}
						if (min <= max) {
							ranges.push(new VmSegmentRange(min, max,
								crossings + 1, nearestObstruction.getPosition() - nearestDirection));
						}
					} else {
						// Too many crossings; stop passing under nets for this range
						WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmKosterStokConnectionRouter.class,
							"Exceeded maximum allowable number of crossings.");
					}
				}
			} else {
				// Any other hit is a segment of the opposite tree, so a candidate route is
				// recorded and the sweep continues past it.
				updateSolution(nearestObstruction, aRange, activeSegment);
				ranges.push(new VmSegmentRange(aRange.getMin(), aRange.getMax(),
					aRange.getCrossings(), nearestObstruction.getPosition() - nearestDirection));
			}
		}
		// Once the collection holds MAXIMUM_SEGMENTS, this segment's channels are not added and
		// the collection is emptied.
		if (segments.size() < MAXIMUM_SEGMENTS) {
			addSegments(activeSegment, activeChannels, segments);
		} else {
			segments.clear();
		}
	}

	private void addSegments(VmActiveSegment activeSegment, List<VmEndSegment> endSegments, Collection<VmActiveSegment> segments)
	{
		// Widen inverted ranges by one on each side
		for (VmEndSegment segment : endSegments) {
			// An inverted range is widened to min-1..max+1; e.g. min 5, max 4 becomes 4..5.
			if (segment.getMin() > segment.getMax()) {
				segment.setRange(segment.getMin() - 1, segment.getMax() + 1);
			}
		}
		// The sorted limits are stored on the parent segment.
		VmEndSegment[] limits = VmEndSegment.sort(endSegments);
		activeSegment.setEndSegments(limits);
		Direction direction = activeSegment.getDirection();
		Direction leftDirection = activeSegment.counterclockwise();
		Direction rightDirection = activeSegment.clockwise();
		// for south and west segments, mirror the sides so each new segment starts at the
		// matching end of the limits
		if (direction == Direction.SOUTH || direction == Direction.WEST) {
			leftDirection = activeSegment.clockwise();
			rightDirection = activeSegment.counterclockwise();
		}
		// Each channel spawns two perpendicular segments, one at its min edge and one at its max
		// edge. Both span baseline..position and carry the parent's crossings plus the channel's;
		// e.g. baseline 100, position 40, min 10, max 20 gives segments at 10 and 20, each
		// spanning 40..100.
		for (VmEndSegment segment : limits) {
			int baseLine = segment.getBaseline();
			int position = segment.getPosition();
			int min = Math.min(baseLine, position);
			int max = Math.max(baseLine, position);
			int crossing = activeSegment.getCrossings() + segment.getCrossings();
			segments.add(new VmActiveSegment(activeSegment, leftDirection, segment.getMin(), min, max, crossing));
			segments.add(new VmActiveSegment(activeSegment, rightDirection, segment.getMax(), min, max, crossing));
		}
	}

	private VmLayoutObstacle findNearestObstruction(VmActiveSegment activeSegment, VmSegmentRange range)
	{
		// The search set depends on the tree, and the component name goes with the search.
		VmLayoutObstacle.ObstacleType obstacleTypes[] = (activeSegment.getType() == VmLayoutObstacle.ObstacleType.ActiveA) ?
			START_SEARCH_TYPES : END_SEARCH_TYPES;
		return _obstacles.findNearestObstruction(range.getBaseline(), activeSegment.getDirection(),
			range.getMin(), range.getMax(), activeSegment.getName(), obstacleTypes);
	}

	/**
	 * Builds a candidate from a meeting between two trees. The meeting point is placed at the
	 * range's centre on the obstruction line, e.g. range 10..30 gives 20, and is then adjusted
	 * against the box spanned by the two pins. Each tree's parent chain is walked from that point
	 * back to its pin.
	 */
	private void updateSolution(VmLayoutObstacle obstacleSegment, VmSegmentRange range, VmActiveSegment activeSegment) throws WmiNoReadAccessException
	{
		Point startPinPoint = getPosition(_diagram, _startPinName);
		Point endPinPoint = getPosition(_diagram, _endPinName);

		int originX = Math.min(startPinPoint.x, endPinPoint.x);
		int originY = Math.min(startPinPoint.y, endPinPoint.y);
		int width = Math.abs(endPinPoint.x - startPinPoint.x);
		int height = Math.abs(endPinPoint.y - startPinPoint.y);
		Rectangle routingRange = new Rectangle(originX, originY, width, height);
		LinkedList<Point> usedPoints = new LinkedList<Point>();
		int center = (range.getMin() + range.getMax()) / 2;
		Point sharedPoint = new Point(center, obstacleSegment.getPosition());
		if (activeSegment.getOrientation() == VmLayoutObstacle.Orientation.Vertical) {
			sharedPoint = new Point(obstacleSegment.getPosition(), center);
		}
		sharedPoint = VmActiveSegment.adjustRouting(sharedPoint, activeSegment.getOrientation(), range.getMin(), range.getMax(), routingRange);
		VmActiveSegment activeSegmentB = (VmActiveSegment) obstacleSegment;

		// The candidate's cost counts the range's crossings plus both meeting segments' crossings.
		int crossings = range.getCrossings() + activeSegment.getCrossings() + activeSegmentB.getCrossings();

		boolean flip = (activeSegment.getType() == VmLayoutObstacle.ObstacleType.ActiveB);
		Point currentPoint = sharedPoint;
		// Walking the expanding segment's chain with addFirst puts its pin at the head.
		while (activeSegment != null) {
			Point nextPoint = activeSegment.getNextSolutionPoint(currentPoint, routingRange);
			usedPoints.addFirst(nextPoint);
			currentPoint = nextPoint;
			activeSegment = activeSegment.getParent();
		}
		currentPoint = sharedPoint;
		activeSegment = activeSegmentB;
		// The other tree's chain is appended, so its pin ends the list.
		while (activeSegment != null) {
			Point nextPoint = activeSegment.getNextSolutionPoint(currentPoint, routingRange);
			usedPoints.addLast(nextPoint);
			currentPoint = nextPoint;
			activeSegment = activeSegment.getParent();
		}

		// When the expanding segment belongs to ActiveB, the list runs from the end pin, so it is
		// reversed to start at the start pin.
		if (flip) {
			List<Point> unflippedPoints = usedPoints;
			usedPoints = new LinkedList<Point>();
			for (Point point : unflippedPoints) {
				usedPoints.addFirst(point);
			}
		}
		_allSolutions.add(usedPoints);
		int length = getLength(usedPoints);
		// Fewer crossings win; on equal crossings the shorter route wins; a full tie keeps the
		// earlier candidate.
		boolean contenderFound = false;
		if (_bestSolution == null) {
			// first contender...
			contenderFound = true;
		} else if (crossings < _bestCrossings) {
			contenderFound = true;
		} else if (crossings == _bestCrossings && length < _bestLength) {
			contenderFound = true;
		}
		if (contenderFound) {
			_bestSolution = usedPoints;
			_bestLength = length;
			_bestCrossings = crossings;
		}
	}

	private int getLength(LinkedList<Point> points)
	{
		// Manhattan length of the polyline; e.g. (0,0), (30,0), (30,40) gives 70. An empty or
		// one-point list gives 0.
		int length = 0;
		Point lastPoint = null;
		for (Point point : points) {
			if (lastPoint != null) {
				length += Math.abs(point.x - lastPoint.x);
				length += Math.abs(point.y - lastPoint.y);
			}
			lastPoint = point;
		}
		return length;
	}

	/**
	 * This class represent the state information that is dropped into the stack to maintain state information about
	 * the connection being routed.
	 *
	 */
	private static class VmSegmentRange
	{
		/**
		 * _min and _max span across the direction of travel, _baseline is where the sweep starts
		 * along it, and _crossings counts the nets passed under so far.
		 */
		public int _min;
		public int _max;
		public int _crossings;
		public int _baseline;

		/**
		 * The starting range covers the whole active segment from its own position.
		 */
		private VmSegmentRange(VmActiveSegment activeSegment)
		{
			_min = activeSegment.getMin();
			_max = activeSegment.getMax();
			_crossings = activeSegment.getCrossings();
			_baseline = activeSegment.getPosition();
		}

		private VmSegmentRange(int min, int max, int crossings, int baseline)
		{
			_min = min;
			_max = max;
			_crossings = crossings;
			_baseline = baseline;
		}

		public int getMin()
		{
			return _min;
		}

		public void setMin(int min)
		{
			_min = min;
		}

		public int getMax()
		{
			return _max;
		}

		public void setMax(int max)
		{
			_max = max;
		}

		public int getCrossings()
		{
			return _crossings;
		}

		public int getBaseline()
		{
			return _baseline;
		}
	}
}
