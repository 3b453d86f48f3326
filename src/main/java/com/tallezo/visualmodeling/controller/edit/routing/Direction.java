/*
 * Headings for connection routing, with helpers that turn, reverse, compare and classify them. The
 * getDirection overloads resolve a pin name against a diagram. A dotted name such as
 * component.port goes to the icon overload, which takes the port's nearest edge in the component's
 * submodel diagram and then applies the component's flips and rotation. An undotted, unprotected
 * connector icon instead yields the heading that points away from its own nearest diagram edge.
 * Lookups that find nothing give NONE.
 */
package com.tallezo.visualmodeling.controller.edit.routing;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

public enum Direction {
	

	NONE,
	
	
	NORTH,
	
	
	SOUTH,
	
	
	EAST,
	
	
	WEST;
	
	
	/**
	 * Quarter turn clockwise, NORTH to EAST to SOUTH to WEST; NONE stays NONE.
	 */
	public static Direction clockwise(Direction dir) {
		
		
		switch (dir) {
		case NONE:
			dir = Direction.NONE;			
			break;
		case NORTH:
			dir = Direction.EAST;
			break;
		case EAST:
			dir = Direction.SOUTH;
			break;
		case SOUTH:
			dir = Direction.WEST;
			break;
		case WEST:
			dir = Direction.NORTH;
			break;			
		}
		
		return dir;
	}
	
	
	public static Direction anticlockwise(Direction dir) {
		
		switch (dir) {
		case NONE:
			dir = Direction.NONE;
			break;
		case NORTH:
			dir = Direction.WEST;
			break;
		case EAST:
			dir = Direction.NORTH;
			break;
		case SOUTH:
			dir = Direction.EAST;
			break;
		case WEST:
			dir = Direction.SOUTH;
			break;
		}
		
		return dir;
	}
	

	public static Direction opposite(Direction dir) {
		
		
		switch (dir) {
		case NONE:
			dir = Direction.NONE;
			break;
		case NORTH:
			dir = Direction.SOUTH;
			break;
		case EAST:
			dir = Direction.WEST;
			break;
		case SOUTH:
			dir = Direction.NORTH;
			break;
		case WEST:
			dir = Direction.EAST;
			break;
		}
		
		return dir;
	}
	
	
	/**
	 * True only for one EAST/WEST heading and one NORTH/SOUTH heading; NONE, or two headings on
	 * the same axis, give false.
	 */
	static public boolean perpendicular(Direction dir1, Direction dir2) {
		boolean perpendicular = false;
		
		switch (dir1) {
		case EAST:
		case WEST:
			if ((dir2 == Direction.NORTH) || (dir2 == Direction.SOUTH)) {
				perpendicular = true;
			}
			break;
		case NORTH:
		case SOUTH:
			if ((dir2 == Direction.EAST) || (dir2 == Direction.WEST)) {
				perpendicular = true;
			}
			break;
		}
		return perpendicular;
	}
	
	/**
	 * Only points that share x or y get a heading, and a larger y means SOUTH, as in AWT
	 * coordinates; identical points give NORTH and diagonal pairs give NONE.
	 */
	static public Direction direction(Point start, Point end) {
		
		Direction dir = Direction.NONE;
		
		if (start.x == end.x) {
			if (end.y > start.y) {
				dir = Direction.SOUTH;
			} else {
				dir = Direction.NORTH;
			}
		} else if (start.y == end.y) {
			if (end.x > start.x) {
				dir = Direction.EAST;
			} else {
				dir = Direction.WEST;
			}
		}
		
		return dir;
	}
	
	

	
	static public Direction getDirection(VmDiagramModel diagram, String pinName) throws WmiNoReadAccessException {

		Direction dir = Direction.NONE;
		VmIconModel rectModel = getComponent(diagram, pinName);
		
		if (rectModel != null) {
			
			
			// A name with no dot, or with a dot at index 0, falls through to the connector case.
			int index = pinName.indexOf(".");
			
			if (index > 0) {
				
				
				
				
				dir = getDirection(rectModel, pinName.substring(index+1));
				
				
			} else if (rectModel.isConnector() && !((VmIconModel.VmIconAttributeSet)rectModel.getAttributesForRead()).isProtected()){
				
				
				Rectangle2D pin_rect = rectModel.getBounds2D();
				Rectangle2D diag_rect = diagram.getBounds2D();
				
				// Example: a 100 by 100 diagram at the origin and a pin centred at (10, 50) give
				// dW=10, dE=90 and dN=dS=50, so WEST is nearest and the result is EAST. A tie
				// between the axes goes to the vertical branch, and equal distances pick EAST or
				// SOUTH.
				double dW = pin_rect.getCenterX() - diag_rect.getMinX();
				double dE = diag_rect.getMaxX() - pin_rect.getCenterX();
				double dN = pin_rect.getCenterY() - diag_rect.getMinY();
				double dS = diag_rect.getMaxY() - pin_rect.getCenterY();
				
				Direction nearestEdge;

				
				if (Math.min(dW, dE) < Math.min(dN, dS)) {
					if (dW < dE) {
						nearestEdge = Direction.WEST;
					} else {
						nearestEdge = Direction.EAST;
					}
				} else {
					if (dN < dS) {
						nearestEdge = Direction.NORTH;
					} else {
						nearestEdge = Direction.SOUTH;
					}
				}
				
				
				
				
				// The result points away from the nearest edge, into the diagram.
				dir = Direction.opposite(nearestEdge);
				
				
			}
			
		}
		
		return dir;
	}
	
	
	public static Direction getDirection(VmIconModel connector, String portName) throws WmiNoReadAccessException {
		Direction dir = Direction.NONE;
		
	
		
		// If no submodel matches the connector's model name, or its diagram has no such port, the
		// result stays NONE.
		String parentModelID = connector.getModelName();		
		VmDocumentModel doc = (VmDocumentModel)connector.getDocument();
		VmSubmodel submodel = doc.getSubmodel(parentModelID);
		
		if (submodel != null) {
			
			VmDiagramModel parentDiagram = submodel.getDiagramCanvas();
			VmIconModel portModel = getComponent(parentDiagram, portName);
			
			if (portModel == null) {
				return dir;
			}
			
			
			
			
			
			
			Rectangle2D port_rect = portModel.getBounds2D();
			Rectangle2D diag_rect = parentDiagram.getBounds2D();
			
			double dW = port_rect.getCenterX() - diag_rect.getMinX();
			double dE = diag_rect.getMaxX() - port_rect.getCenterX();
			double dN = port_rect.getCenterY() - diag_rect.getMinY();
			double dS = diag_rect.getMaxY() - port_rect.getCenterY();
			
			
			
			
			
			
			
			// pin_len is half the Manhattan distance from the port centre to the diagram centre;
			// when it is below both edge minima, the port counts as central and gets NORTH. In a
			// 100 by 100 diagram, a port at (50, 50) gives NORTH, and one at (10, 50) gives
			// pin_len 20, minWE 10 and WEST. Here the nearest edge itself is returned, not its
			// opposite.
			double pin_len = 0.5 * (Math.abs(diag_rect.getCenterX() - port_rect.getCenterX()) + Math.abs(diag_rect.getCenterY() - port_rect.getCenterY()));
			
			double minWE = Math.min(dW, dE);
			double minNS = Math.min(dN, dS);
			
			if ((pin_len < minWE) && (pin_len < minNS)) {
				dir = Direction.NORTH;
			} else if (minWE < minNS) {
				if (dW < dE) {
					dir = Direction.WEST;
				} else {
					dir = Direction.EAST;
				}
			} else {
				if (dN < dS) {
					dir = Direction.NORTH;
				} else {
					dir = Direction.SOUTH;
				}
			}
			
			
			
			
			WmiAttributeSet attribs = connector.getAttributesForRead();
			
			if (attribs instanceof VmIconModel.VmIconAttributeSet) {
				boolean flipHorizontal = ((VmIconModel.VmIconAttributeSet)attribs).getHorizontalFlip();
				boolean flipVertical = ((VmIconModel.VmIconAttributeSet)attribs).getVerticalFlip();
				
				// Flips come before rotation, and each flip reverses only headings on its own
				// axis.
				if (flipHorizontal && ((dir == Direction.EAST) || (dir == Direction.WEST)) ) {
					dir = Direction.opposite(dir);
				}
				if (flipVertical && ((dir == Direction.NORTH) || (dir == Direction.SOUTH)) ) {
					dir = Direction.opposite(dir);
				}
				
				
				
				// Integer division turns degrees into whole quarter turns: 270 gives three
				// clockwise turns and -90 gives one anticlockwise turn.
				int rotation = ((VmIconModel.VmIconAttributeSet)attribs).getRotationAngle() / 90;
				if (rotation > 0) {
					
					for (int idx = 0; idx < rotation; ++idx) {
						dir = clockwise(dir);
					}
				} else if (rotation < 0) {
					
					for (int idx = 0, limit = -rotation; idx < limit; ++idx) {
						dir = anticlockwise(dir);
					}
					
				}
				
			}
		
		}
		
		
		
		return dir;
	}
	
	
	/**
	 * Cuts the name at the first dot, then at the first '[', and only where the index is above 0:
	 * R1[2].p becomes R1.
	 */
	private static VmIconModel getComponent(VmDiagramModel diagram, String pinName) throws WmiNoReadAccessException {
		
		VmIconModel rectModel = null;
		
		int index = pinName.indexOf(".");
		if (index > 0) {
			pinName = pinName.substring(0, index);
		} 
	
		index = pinName.indexOf("[");
		if (index > 0) {
			pinName = pinName.substring(0, index);
		}
			
		rectModel = diagram.getIcon(pinName);
		return rectModel;
	}
	

}
