/*
 * Base for routers that recompute the paths of a given list of connections in a diagram, with
 * subclasses supplying updateRouting. Its static helpers find where a pin sits in diagram
 * coordinates. An undotted pin name gives the centre of its icon, moved by the icon's rotation and
 * flip transform when there is one. A dotted component.port name takes the port's centre in the
 * component's submodel diagram and maps it out through the icon canvas to the component and its
 * orientation. Failed lookups yield null.
 */
package com.tallezo.visualmodeling.controller.edit.routing;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public abstract class VmConnectionRouter {

	

	

	/**
	 * Held by reference, so any later changes the caller makes to the list are seen here.
	 */
	protected List<VmConnectionModel> _connectionUpdateList;

	protected VmDiagramModel _diagram;
	

	
	public VmConnectionRouter(VmDiagramModel diagram, List<VmConnectionModel> connectionUpdateList) {
		this._diagram = diagram;
		this._connectionUpdateList = connectionUpdateList;
	}
	
	
	public abstract void updateRouting() throws WmiNoReadAccessException, WmiNoWriteAccessException;
	
	
	public static Point getPosition(VmDiagramModel diagram, String pinName) throws WmiNoReadAccessException {
		Point p = null;

		VmIconModel rectModel = getComponent(diagram, pinName); 

		if (rectModel != null) {
			
			int index = pinName.indexOf(".");
			
			if (index > 0) {
				
				
		
				
				String parentModelID = rectModel.getModelName();
				VmDocumentModel doc = (VmDocumentModel)diagram.getDocument();
				VmSubmodel submodel = doc.getSubmodel(parentModelID);

				if (submodel != null) {

					VmDiagramModel parentDiagram = submodel.getDiagramCanvas();
					VmCanvasModel parentCanvas = submodel.getIconCanvas();

					Rectangle2D.Float insideBounds = parentDiagram.getBounds2D();
					Rectangle2D.Float outsideBounds = parentCanvas.getBounds2D();

					// First of three mappings, applied in order: submodel diagram bounds to icon
					// canvas bounds, then icon canvas bounds to the component's bounds, then the
					// component's orientation.
					AffineTransform af = VmModelFactory.getTransform(insideBounds, outsideBounds).getTransform();

					String portName = pinName.substring(index+1);
					VmIconModel portModel = getComponent(parentDiagram, portName); 


					if (portModel != null) {

						Rectangle2D pin_rect = portModel.getBounds2D();
						Point2D pin_pnt = new Point2D.Double(pin_rect.getCenterX(), pin_rect.getCenterY());
						af.transform(pin_pnt, pin_pnt);
						
						af = VmModelFactory.getTransform(outsideBounds, rectModel.getBounds2D()).getTransform();
						af.transform(pin_pnt, pin_pnt);
						
						af = getOrientationTransfrom(rectModel);
						if (af != null) {
							af.transform(pin_pnt, pin_pnt);
						}

						// Rounds to the nearest integer point; a missing submodel or port leaves
						// the result null.
						p = new Point((int)Math.round(pin_pnt.getX()), (int)Math.round(pin_pnt.getY()));

					}
				}

			} else {

				
				Rectangle2D pin_rect = rectModel.getBounds2D();
				
				
				
				AffineTransform af = getOrientationTransfrom(rectModel);
				if (af != null) {
					Point2D pin_pnt = new Point2D.Double(pin_rect.getCenterX(), pin_rect.getCenterY());
					af.transform(pin_pnt, pin_pnt);
					p = new Point((int)Math.round(pin_pnt.getX()), (int)Math.round(pin_pnt.getY()));
				} else {
					p = new Point((int)Math.round(pin_rect.getCenterX()), (int)Math.round(pin_rect.getCenterY()));
				}

			}

		}
		return p;
	}


	
	
	/**
	 * Same cut as in Direction: R1[2].p is looked up as R1, with cuts made only where the index is
	 * above 0.
	 */
	protected static VmIconModel getComponent(VmDiagramModel diagram, String pinName) throws WmiNoReadAccessException {
		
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
	
	
	/**
	 * Returns null when the rotation is 0 and neither flip is set, and callers then use the
	 * untransformed centre. Otherwise the transform has its origin at the centre of the icon's
	 * bounds, rotates by the angle in degrees, and scales each flipped axis by -1. Attributes that
	 * are not a VmIconAttributeSet make the cast throw ClassCastException.
	 */
	public static AffineTransform getOrientationTransfrom(VmIconModel model) throws WmiNoReadAccessException {
		AffineTransform af = null;
		WmiAttributeSet attribs = model.getAttributesForRead();
	
		int rotation = ((VmIconModel.VmIconAttributeSet)attribs).getRotationAngle();
		boolean flipHorizontal = ((VmIconModel.VmIconAttributeSet)attribs).getHorizontalFlip();
		boolean flipVertical = ((VmIconModel.VmIconAttributeSet)attribs).getVerticalFlip();
		
		if(rotation != 0 || flipHorizontal || flipVertical) {
			
			
			
			
			G2DSpatialState spatialTransform = new G2DSpatialState();
			Rectangle2D componentBounds = model.getBounds2D();
			
			spatialTransform.setOrigin(componentBounds.getCenterX(), componentBounds.getCenterY());
			
			if(rotation != 0) {
				spatialTransform.rotateByDegrees(rotation);
			}
			if(flipHorizontal || flipVertical) {
				double scaleX = 1;
				double scaleY = 1;
				if(flipHorizontal) {
					scaleX = -scaleX;
				}
				if(flipVertical) {
					scaleY = -scaleY;
				}
				spatialTransform.setScale(scaleX, scaleY);
			}
			af = spatialTransform.getTransform();
		}
		return af;
	}
	


}
