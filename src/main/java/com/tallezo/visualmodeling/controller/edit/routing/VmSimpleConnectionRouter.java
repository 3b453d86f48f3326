/*
 * Builds a right-angled connection between two diagram pins from their positions and directions.
 * Perpendicular pin directions give a three-point path with one bend; any other pair gives a
 * four-point path with two bends placed halfway between the pins. The path goes into a new
 * connection model that takes its outline from the defaults and records both pin names. If either
 * pin has no position, the method returns null and builds nothing.
 */
package com.tallezo.visualmodeling.controller.edit.routing;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;

import java.awt.Point;

public class VmSimpleConnectionRouter {

	public static VmConnectionModel createConnection(VmDiagramModel diagramModel, WmiAttributeSet defaults, String startID, String endID) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		VmConnectionModel connection;
		
		Point startPos = VmConnectionRouter.getPosition(diagramModel, startID);
		Point endPos = VmConnectionRouter.getPosition(diagramModel, endID);
		
		connection = null;
		// Either position being null skips all construction, so callers must handle a null result.
		if (startPos != null && endPos != null) {
			float[][] points = null;
			Direction startDir = Direction.getDirection(diagramModel, startID);
			if (Direction.perpendicular(startDir, Direction.getDirection(diagramModel, endID))) {
				// Row 0 holds the x coordinates and row 1 the y coordinates, one column per vertex
				// in path order.
				points = new float[2][3];
				points[0][0] = startPos.x;
				points[1][0] = startPos.y;

				// The connection form for this scenario will look like: ___|
				// or it will look like:
				//
				//      |____
				//
				if (startDir != Direction.EAST && startDir != Direction.WEST) {
					// A start pin facing neither east nor west leaves vertically, so the corner
					// keeps the start x and takes the end y; for a start of (10,20) and an end of
					// (50,80) the corner is (10,80).
					points[0][1] = startPos.x;
					points[1][1] = endPos.y;
				} else {
					// A start pin facing east or west leaves horizontally, so the same pins give
					// the corner (50,20).
					points[0][1] = endPos.x;
					points[1][1] = startPos.y;
				}
				
				points[0][2] = endPos.x;
				points[1][2] = endPos.y;
			} else {
				points = new float[2][4];
				points[0][0] = startPos.x;
				points[1][0] = startPos.y;
				
				// For a start of (10,20) and an end of (50,80), midX is 30 and midY is 50.
				float midX = (startPos.x + endPos.x) * 0.5f;
				float midY = (startPos.y + endPos.y) * 0.5f;

				// the connection bends twice, halfway between the two pins
				if (startDir != Direction.EAST && startDir != Direction.WEST) {
					// With a vertical start the bends fall at (10,50) and (50,50), so the
					// horizontal segment runs across the midpoint height.
					points[0][1] = startPos.x;
					points[1][1] = midY;

					points[0][2] = endPos.x;
					points[1][2] = midY;
				} else {
					// With a horizontal start the bends fall at (30,20) and (30,80), so the
					// vertical segment runs at the midpoint x.
					points[0][1] = midX;
					points[1][1] = startPos.y;

					points[0][2] = midX;
					points[1][2] = endPos.y;
				}
				
				points[0][3] = endPos.x;
				points[1][3] = endPos.y;
			} 
			
			GfxMutableArray pathArray = GfxArrayFactory.createSingleStructureArray(points, false);
			connection = new VmConnectionModel(diagramModel.getDocument(), pathArray);
			// The cast assumes the defaults hold a G2DPaintValue under "outline".
			connection.addAttribute("outline", (G2DPaintValue) defaults.getAttribute("outline"));
			
			connection.setStartPinName(startID);
			connection.setEndPinName(endID);
		}
		
		return connection;
	}
	
}
