package com.tallezo.visualmodeling.controller.edit;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * VmPathFinder uses VmConnectionGraph data structure to compute a routing
 * path from a point of origin to a destination point.
 */
public class VmPathFinder {

	private final VmConnectionGraph graph;
	private final Point orig;
	private final Point dest;

	public VmPathFinder(VmConnectionGraph graph, Point orig, Point dest) {
		this.graph = graph;
		this.orig = orig;
		this.dest = dest;
	}

	/**
	 * Uses a priority queue to visit the graph nodes in order of cost.
	 * A path-solution is found using a lowest-cost-first search.
	 */
	public List<Point> getPath() {
		// Nodes are ordered by their cost through their own compareTo. A node whose cost drops is
		// taken out of the queue before its cost changes and then added again.
		PriorityQueue<VmConnectionGraphNode> queue = new PriorityQueue<VmConnectionGraphNode>();
		List<Point> path = new ArrayList<Point>();

		VmConnectionGraphNode origin = new VmConnectionGraphNode(orig);
		VmConnectionGraphNode dest = new VmConnectionGraphNode(this.dest);

		// When the end points cannot be added, an empty path is returned. A null node makes the
		// method return null, so callers must handle both.
		if(!graph.setOrigNode(origin)) {
			System.err.printf("VmPathFinder - could not add origin: (%d, %d)\n", origin.x, origin.y);
			return path;
		}
		if(!graph.setDestNode(dest)) {
			System.err.printf("VmPathFinder - could not add destination: (%d, %d)\n", dest.x, dest.y);
			return path;
		}

		for(VmConnectionGraphNode node : graph.getNodes()) {
			if(node == null) {
				System.err.println("Encounter a null node: bailing out of VmPathFinder.getPath()");
				return null;
			}
			queue.add(node);
		}

		// This relies on the origin being the cheapest node, so the queue head is the origin.
		queue.remove(); // remove origin node
		boolean found = false;// found solution yet?
		// pathCost is never changed here and is passed through getNeighbour as the step cost.
		float pathCost = 0;   // cost of each step
		VmConnectionGraphNode solution = null;// solution found?
		while (!queue.isEmpty() && !found) {
			VmConnectionGraphNode node = queue.remove();
			System.err.println("current: " + node.x + ", " + node.y + ", " + node.getCost());
			float cost = node.getCost();
			if (node.getLocation().equals(this.dest)) {// we have a solution!
				found = true;
				solution = node;
			}
			else {
				VmConnectionGraphNode.Direction prevDirection = node.directionFrom(node.getPrevNode());

				for(VmConnectionGraphNode.Direction direction : VmConnectionGraphNode.Direction.values()) {
					VmConnectionGraphNode successor = graph.getNeighbour(node, direction, pathCost);
					if(successor != null) {
						System.err.println("neighbour: " + successor.x + ", " + successor.y + ", " + successor.getCost());
						// The successor is updated only when this route is strictly cheaper, as in
						// Dijkstra's search.
						float newCost = cost + pathCost;
						if (successor.getCost() > newCost) {
							// If we are traveling in the same direction tweak the preference so we don't get
							// "wavy" lines
							VmConnectionGraphNode.Direction succDirection = node.directionTo(successor);
							if (succDirection == prevDirection) {
								// A tiny bonus for going straight breaks ties between equal-cost
								// routes in favour of fewer bends.
								newCost -= 0.0001;
							}

							queue.remove(successor);
							successor.setCost(newCost);
							successor.setPrevNode(node);
							System.err.println("neighbour - new cost: " + successor.getCost());
							queue.add(successor);
						}
					}
				}
			}
		}

		// When the destination cannot be reached, the path is empty.
		if(!found) {
			return path;
		}
		//recover path, keeping only the end points and the corners
		VmConnectionGraphNode lastNode = solution;
		VmConnectionGraphNode iter = solution.getPrevNode();
		VmConnectionGraphNode prevNode = null;
		path.add(solution.getLocation());
		while(iter != null) {
			prevNode = iter.getPrevNode();
			if(prevNode == null) {
				path.add(iter.getLocation());
			}else{
				// A point is kept only where the direction changes, so straight runs collapse to
				// their end points.
				if(lastNode.directionTo(iter) != iter.directionTo(prevNode)) {
					path.add(iter.getLocation());
				}
			}
			lastNode = iter;
			iter = prevNode;
		}
		// The path was collected from the destination back, so it is reversed to run from origin
		// to destination.
		Collections.reverse(path);
		return path;
	}
}
