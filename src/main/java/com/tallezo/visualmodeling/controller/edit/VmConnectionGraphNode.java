package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.util.FloatCompare;

import java.awt.Point;

/**
 * This class has a Point and extra information required for path
 * finding. 
 * 
 */
public class VmConnectionGraphNode extends Point implements Comparable<VmConnectionGraphNode> {
	private static final long serialVersionUID = 1L;
	// initialize to max cost, so found paths will be shorter
	private float cost = java.lang.Float.MAX_VALUE;
	private VmConnectionGraphNode prevNode = null;
	private VmConnectionGraphNode nextNode = null;
	
	public VmConnectionGraphNode(Point p) {
		super(p);
	}
	
	public VmConnectionGraphNode(int x, int y) {
		super(x, y);
	}
	
	/**
	 * Restores the unvisited state so the node can be reused for another search.
	 */
	public void reset() {
		cost = java.lang.Float.MAX_VALUE;
		prevNode = null;
		nextNode = null;
	}

	/**
	 * This overloads rather than overrides Object.equals, so collections still use Point equality.
	 * Here two nodes are equal when their costs match within FloatCompare tolerance, whatever
	 * their coordinates.
	 */
	public boolean equals(VmConnectionGraphNode node){
		return FloatCompare.equal(cost,node.cost);
	}
	
	/**
	 * Orders nodes by cost only, so a priority queue yields the cheapest node first. Costs within
	 * FloatCompare tolerance compare as 0 even at different points.
	 */
	public int compareTo(VmConnectionGraphNode node){
		int result;
		if (FloatCompare.equal(cost,node.cost)){
			result = 0;
		}else if (cost - node.cost > 0){
			result = 1;
		}else{
			result = -1;
		}
		return result;
	}
	
	
	/**
	 * Manhattan distance, since paths run only horizontally and vertically. For example, (1,2) to
	 * (4,6) gives 3 + 4 = 7.
	 */
	public int distanceTo(VmConnectionGraphNode node){
		return Math.abs(x - node.x) + Math.abs(y - node.y);		
	}
	
	/**
	 * @return the cost
	 */
	public float getCost() {
		return cost;
	}

	/**
	 * @param distance the cost to set
	 */
	public void setCost(float cost) {
		this.cost = cost;
	}

	/**
	 * @return the prevNode
	 */
	public VmConnectionGraphNode getPrevNode() {
		return prevNode;
	}

	/**
	 * @param prevNode the prevNode to set
	 */
	public void setPrevNode(VmConnectionGraphNode prevNode) {
		this.prevNode = prevNode;
	}

	/**
	 * @return the nextNode
	 */
	public VmConnectionGraphNode getNextNode() {
		return nextNode;
	}

	/**
	 * @param nextNode the nextNode to set
	 */
	public void setNextNode(VmConnectionGraphNode nextNode) {
		this.nextNode = nextNode;
	}

	
	/**
	 * Provides position 'node' in relation to current node
	 */
	public VmConnectionGraphNode.Direction directionTo(VmConnectionGraphNode node){
		// Assumes the two nodes share a row or a column. If x differs, y is ignored. Equal points
		// give SOUTH.
		Direction direction = null;
		
		if (x == node.x){
			if (y > node.y){
				direction = Direction.NORTH;
			}else{
				direction = Direction.SOUTH;
			}
		}else{
			if (x < node.x){
				direction = Direction.EAST;
			}else{
				direction = Direction.WEST;
			}
		}
		
		return direction;
	}
	
	
	/**
	 * Provides position of a node from which current node is reachable
	 */
	public Direction directionFrom(VmConnectionGraphNode node){
		// Mirror of directionTo. This is the direction of travel on arriving here from node. Equal
		// points give NORTH.
		Direction direction = null;
		
		if (x == node.x){
			if (y > node.y){
				direction = Direction.SOUTH;
			}else{
				direction = Direction.NORTH;
			}
		}else{
			if (x > node.x){
				direction = Direction.EAST;
			}else{
				direction = Direction.WEST;
			}
		}
		
		return direction;
	}
	
	public enum Direction{
		NORTH,
		EAST,
		SOUTH,
		WEST
	};

	
}
