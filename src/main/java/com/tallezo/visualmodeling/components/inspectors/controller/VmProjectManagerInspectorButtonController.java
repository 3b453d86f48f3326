package com.tallezo.visualmodeling.components.inspectors.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.components.inspectors.model.VmProjectManagerButtonAttributeSet;
import com.tallezo.visualmodeling.components.inspectors.model.VmProjectManagerButtonModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.components.inspectors.view.VmProjectManagerButtonView;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * This controller is an extension of its parent specifically for use with inspectors
 * that make use of buttons in their GUI.  
 * The implementations use the VmInspectorDocumentView to override
 * some of the mouse events, allowing the tool tip view to be controlled.  
 */
public class VmProjectManagerInspectorButtonController extends VmInspectorButtonController
{

    public VmProjectManagerInspectorButtonController()
    {
        super();
    }

    /**
     * Calls <code>super.mouseEntered</code>, then updates the tooltip in the
     * tooltip view with the tooltip of the button view for which the mouse
     * event was triggered.
     */
    public void mouseEntered(MouseEvent e)
    {
        super.mouseEntered(e);

        VmProjectManagerButtonView button = (VmProjectManagerButtonView) this.getView(e);
        // The cast and the ancestor lookup assume the button sits inside a
        // VmInspectorDocumentView; a null result would fail at the setToolTip calls.
        VmInspectorDocumentView docView = (VmInspectorDocumentView) WmiViewSearcher.findFirstAncestor(button,
                WmiViewSearcher.matchViewClass(VmInspectorDocumentView.class));

        VmProjectManagerButtonModel buttonModel = (VmProjectManagerButtonModel) this.getButtonModel(e);
        String tooltipText = "";
        // The true argument is passed straight to readLock; if the lock is not obtained the
        // tooltip stays the empty string.
        if (WmiModelLock.readLock(buttonModel, true))
        {
            try
            {
                VmProjectManagerButtonAttributeSet atts = (VmProjectManagerButtonAttributeSet) buttonModel.getAttributes();
                tooltipText = atts.getTooltipText();
            }
            catch (WmiNoReadAccessException e1)
            {
                WmiErrorLog.log(e1);
            }
            finally
            {
                // Unlock sits in finally so the read lock is released even when the attribute read
                // throws.
                WmiModelLock.readUnlock(buttonModel);
            }
        }

        // Place the tooltip horizontally centered on the button, just below it.
        Point offset = WmiViewUtil.getAbsoluteOffset(button);
        int xpos = offset.x;
        int ypos = offset.y;
        // Centred under the button with a 3 pixel gap; a 40x20 button at offset (100,50) puts the
        // tooltip at (120,73).
        docView.setToolTipLocation(xpos + button.getWidth() / 2, ypos + (button.getHeight() + 3));
        // The location is set before the text.
        docView.setToolTipText(tooltipText);
    }

    /**
     * Calls <code>super.mouseExited</code>, then clears the tooltip in the
     * tooltip view.
     */
    public void mouseExited(MouseEvent e)
    {
        super.mouseExited(e);
        VmProjectManagerButtonView button = (VmProjectManagerButtonView) this.getView(e);
        VmInspectorDocumentView docView = (VmInspectorDocumentView) WmiViewSearcher.findFirstAncestor(button,
                WmiViewSearcher.matchViewClass(VmInspectorDocumentView.class));

        // Null rather than an empty string is passed here, while mouseEntered may pass an empty
        // string.
        docView.setToolTipText(null);
    }
}
