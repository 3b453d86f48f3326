package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

/**
 * This command is responsible for instructing the view to enter pick mode
 * for selecting the MSG node that the camera should track.
 *
 */
public class MsgCameraTrackingSetTargetCommand extends MsgAbstractCommand
{
    private static final long serialVersionUID = -3362646525818521570L;
    public static final String NAME = "SetTrackTarget";
    public static final String RESOURCES = "com.tallezo.visualmodeling.msg.controller.resources.Toolbar";

    public MsgCameraTrackingSetTargetCommand(String name)
    {
        super(name);
    }

    public MsgCameraTrackingSetTargetCommand()
    {
        this(NAME);
    }

    public int getType()
    {
        return 1;
    }

    /**
     * Enters pick mode so the next node clicked becomes the camera's tracking target; the hand
     * cursor shows that state. Nothing happens in construction mode or without canvas info.
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Assumes the canvas panel exists; a null panel throws here.
        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        MsgCanvasInfo info = canvasPanel.getCanvasInfo();
        if(info != null && !info.isConstruct())
        {
            info.setPickInProgress(true);
            canvasPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    /**
     * Overrides the base check. It needs an active document with canvas info outside construction
     * mode, and it ignores the view argument.
     */
    public boolean isEnabled(WmiView view)
    {
        boolean enabled = false;
        // Without a canvas panel there is no active document, so the command stays disabled.
        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        VmDocumentView documentView = canvasPanel != null ? canvasPanel.getActiveDocument() : null;
        if (documentView != null)
        {
            MsgCanvasInfo info = documentView.getCanvasInfo();
            if (info != null)
            {
                // As long as we're not in construction mode, we are okay
                enabled = (!info.isConstruct());
            }
        }

        return enabled;
    }

    /**
     * Determines whether or not the view representing this command
     * in the user interface should be rendered as selected or not.
     *
     * @param documentView a document view
     *
     * @return true if the user interface element for this command
     *         should be selected; false otherwise
     */
    public boolean isSelected(WmiMathDocumentView documentView)
    {
        boolean selected = false;
        // The active canvas document is the fallback; a VmDocumentView passed in takes precedence
        // over it.
        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        VmDocumentView canvasView = canvasPanel != null ? canvasPanel.getActiveDocument() : null;
        if (documentView instanceof VmDocumentView)
        {
            canvasView = (VmDocumentView)documentView;
        }

        if (canvasView != null)
        {
            MsgCanvasInfo info = canvasView.getCanvasInfo();
            if (info != null)
            {
                // Shown as selected only while a pick is pending and the document is not in
                // construction mode.
                selected = !info.isConstruct() && info.isPickInProgress();
            }
        }
        return selected;
    }

    /**
     * Returns the resource path.
     *
     * @return the resourcePath attribute of the MsgCameraTrackingSetTargetCommand object
     */
    protected String getResourcePath()
    {
        return MsgCameraTrackingSetTargetCommand.RESOURCES;
    }
}
