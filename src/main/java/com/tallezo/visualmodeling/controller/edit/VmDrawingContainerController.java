package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.controller.drawing.WmiDrawingContainerController;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * This is a wrapper for the WmiDrawingContainerController controller which enables/disables this
 * controller based on the Zoom factor.
 * <p>
 * This controller only allows drawing operations to occur when the zoom factor is 100. 
 */
public class VmDrawingContainerController extends WmiDrawingContainerController
{
    /**
     * Enables or disables the VmDrawingContainerController based on the zoom factor.
     */
    public MouseListener getMouseListener()
    {
        // Returning null gives the drawing controller no mouse handling at other zoom levels.
        return (enableController()) ? super.getMouseListener() : null;
    }
    
    /**
     * Enables or disables the VmDrawingContainerController based on the zoom factor.
     */
    public MouseMotionListener getMouseMotionListener()
    {
        return (enableController()) ? super.getMouseMotionListener() : null;
    }

    /**
     * True only when an active document exists and its zoom factor is exactly 100.
     */
    private boolean enableController()
    {
        boolean result = false;

        VmDocumentView view = VisualModelerFrameWindow.getActiveDocument();
        if (view != null)
        {
            result = (view.getZoomFactor() == 100);
        }

        return result;
    }
}
