package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DLineHighlighter;
import com.tallezo.visualmodeling.view.VmConnectionView;

import java.awt.geom.Rectangle2D;

public class VmConnectionHighlighter extends G2DLineHighlighter
{
	public VmConnectionHighlighter(G2DMutableView view, G2DCanvasView canvasView)
	{
		super(view, canvasView);
		// Connections show no bound or node hotspots, only the highlighted line.
		this.setBoundHotspotsVisible(false);
		this.setNodeHotspotsVisible(false);
	}

	/**
	 * Check the bounds of the line and its pins. If the line has been selected, but one or both
	 * of its connected pins has not, then we don't bother visually highlighting the line. This
	 * just avoids visual repainting in these cases.
	 * 
	 */
	protected void handleBoundsUpdate(Rectangle2D prevBounds, Rectangle2D bounds, int type)
	{
		// Bounds updates are dropped unless both end pins exist and are selected, so the line is
		// highlighted only with both its ends.
		if (view instanceof VmConnectionView)
		{
			VmConnectionView connectionView = (VmConnectionView)view;
			String startPin = connectionView.getStartPinName();
			String endPin = connectionView.getEndPinName();
			if (startPin != null && endPin != null)
			{
				if (connectionView.isSelected(startPin) && connectionView.isSelected(endPin))
				{
					super.handleBoundsUpdate(prevBounds, bounds, type);
				}
			}
		}
	}
}
