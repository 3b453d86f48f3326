package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.controller.view.VmViewOpenComponent;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * VmIconSizeReset implements a command that resets the size of the selected
 * icon to the default scale of its submodel's icon canvas.
 */
public class VmIconSizeReset extends VmEditCommand {
	
	/**
	 * The serial version ID tag for serialization.
	 */
	private static final long serialVersionUID = -2520187214082896517L;

	/**
	 * Fallback icon canvas used when the icon's submodel is missing; at the default scale it gives
	 * a 40 by 40 icon.
	 */
	private static final Rectangle2D DEFAULT_BOUNDS = new Rectangle2D.Float(100, 100, 200, 200);

	/**
	 * The icon canvas is this many times the icon's size, so a 200 wide canvas gives a 40 wide
	 * icon.
	 */
	private static final double DEFAULT_ICON_SCALE = 5.0;
	/**
	 * Limit on the summed width and height ratio error, which covers float rounding of the stored
	 * bounds.
	 */
	private static final double SCALE_TOLERANCE = 0.01;

	public VmIconSizeReset() {
		super("Edit.ResetIconSize");
	}

        @Override
	public boolean isEnabled(WmiView view) {
		boolean enabled = false;
		if (view != null) {
			WmiMathDocumentView docView = view.getDocumentView();
			VmIconView iconView = VmViewOpenComponent.getSelectedIcon(docView);
			enabled = (iconView != null);
			if (enabled) {
				if (docView instanceof VmDocumentView) {
					enabled = !((VmDocumentView)docView).isImmutable();
				}
				else {
					enabled = false;
				}

				// Only enable the menu item if the scale does not match the
				// default scale
				if(enabled) {
					enabled = !isStandardScale(iconView);
				}
			}
		}

		return enabled;
	}

	/**
	 * Checks whether the icon view is shown at the default scale of its
	 * submodel's icon canvas.
	 *
	 * @param iconView
	 * @return true if the icon has the default scale or has no submodel
	 */
	private boolean isStandardScale(VmIconView iconView) {
		boolean result = true;
		// The view's integer bounds are used, so the ratios carry pixel rounding; a zero width or
		// height gives an infinite ratio and reads as non-standard.
		Rectangle viewBounds = iconView.getBounds();

		VmDocumentModel document = (VmDocumentModel) iconView.getModel().getDocument();
		// The submodel lookup and canvas bounds are read under the document read lock, which the
		// finally block always releases.
		WmiModelLock.readLock(document, true);
		try {
			VmSubmodel subModel = document.getSubmodel(iconView.getModelName());
			if(subModel != null) {
				Rectangle2D submodelBounds = subModel.getIconCanvas().getBounds2D();
				double widthScale = (submodelBounds.getWidth() / viewBounds.getWidth());
				double heightScale = (submodelBounds.getHeight() / viewBounds.getHeight());
				// Example: a 200 by 200 canvas with a 40 by 40 icon gives ratios of 5 and 5, an
				// error of 0, which is standard.
				result = ( Math.abs(widthScale-DEFAULT_ICON_SCALE)+Math.abs(heightScale-DEFAULT_ICON_SCALE) < SCALE_TOLERANCE );
			}
		}
		catch (WmiNoReadAccessException error) {
			// Just log the error. In this case the icon is treated as
			// standard scale and the menu item is disabled
			WmiErrorLog.log(error);
		}
		finally {
			WmiModelLock.readUnlock(document);
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.WmiCommand#doCommand(java.awt.event.ActionEvent)
	 */
        @Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Object source = e.getSource();
		if (source instanceof WmiView) {
			WmiMathDocumentView docView = ((WmiView)source).getDocumentView();
			if (docView != null) {
				VmIconView iconView = VmViewOpenComponent.getSelectedIcon(docView);
				if (iconView != null) {//If one selected to highlight
					// The size is reset on the model and then committed by update; the selection
					// is cleared afterwards.
					VmIconModel icon = (VmIconModel)iconView.getModel();
					resetIconSize(icon);
					VmDocumentModel document = (VmDocumentModel)icon.getDocument();
					try {
						document.update(this.getResource(5));
					} catch (WmiNoUpdateAccessException ex) {
						// An update failure is only logged, and the selection is still cleared.
						WmiErrorLog.log(ex);
					}
					docView.setSelection(null);
				}

			}
		}
	}

	/**
	 * Resizes the icon to the default scale of its submodel's icon canvas,
	 * keeping the icon centred on its current position.
	 *
	 * @param selectedIcon
	 */
	public static void resetIconSize(VmIconModel selectedIcon) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		String modelName = selectedIcon.getModelName();
		VmSubmodel subModel = ((VmDocumentModel)selectedIcon.getDocument()).getSubmodel(modelName);

		Rectangle2D submodelBounds = DEFAULT_BOUNDS;
		if(subModel != null) {
			submodelBounds = subModel.getIconCanvas().getBounds2D();
		}

		//update the size based on the icon canvas
		Rectangle2D bounds = selectedIcon.getBounds2D();
		// The centre is kept so that the icon grows or shrinks around its current position.
		Point2D iconPos = new Point2D.Float((float) bounds.getCenterX(), (float) bounds.getCenterY());

		// Example: a 200 wide canvas gives 200 / 5 = 40.
		float width = (float) (1.0 / DEFAULT_ICON_SCALE * submodelBounds.getWidth());
		float height = (float) (1.0 / DEFAULT_ICON_SCALE * submodelBounds.getHeight());

		// The origin is set back by half the new size so the centre stays put.
		Rectangle2D boundsRect = new Rectangle2D.Float((float) (iconPos.getX() - 0.5 * width), (float) (iconPos.getY() - 0.5 * height), width, height);
		selectedIcon.setBounds2D(boundsRect);
	}
}
