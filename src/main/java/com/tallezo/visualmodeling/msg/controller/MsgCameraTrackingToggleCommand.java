package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 * This command toggles the tracking state of the active camera
 * when in playback mode.
 *
 */
public class MsgCameraTrackingToggleCommand extends MsgAbstractCommand
{
    private static final long serialVersionUID = -1227171180973755892L;
    public static final String TOGGLE_TRACKING = "ToggleCameraTracking";
    public static final String RESOURCES = "com.tallezo.visualmodeling.msg.controller.resources.Toolbar";

    public MsgCameraTrackingToggleCommand()
    {
        this(TOGGLE_TRACKING);
    }

    public MsgCameraTrackingToggleCommand(String name)
    {
        super(name);
    }

    public int getType()
    {
        return 1;
    }

    /**
     * Flips tracking on the playback canvas's active camera; the enable check below limits this to
     * playback mode with a tracked node.
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmDocumentView view = VisualModelerFrameWindow.getCanvasPanel().getActiveDocument();
        MsgCanvasInfo info = (view == null? null : view.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK));
        if(info != null)
        {
            MsgCamera camera = info.getActiveCamera();
            // The active camera is not null-checked here. This relies on isEnabled having already
            // required a non-null camera.
            camera.setTracking(!camera.isTracking());
        }
    }

    /**
     * Returns the resource path.
     *
     * @return the resourcePath attribute of the MsgCameraTrackingToggleCommand object
     */
    protected String getResourcePath()
    {
        return MsgCameraTrackingToggleCommand.RESOURCES;
    }

    public boolean isEnabled(WmiView view)
    {
        boolean enabled = false;
        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        VmDocumentView documentView = canvasPanel != null ? canvasPanel.getActiveDocument() : null;
        // The documentView null test in the following condition is redundant, since info is null
        // whenever documentView is null.
        MsgCanvasInfo info = documentView == null? null : documentView.getCanvasInfo();
        if(info != null && documentView != null && documentView.getViewMode() == VmDocumentView.ViewMode3D.PLAYBACK)
        {
            MsgCamera camera = info.getActiveCamera();
            // Tracking can only be toggled when the camera already has a node to follow.
            enabled = camera != null && camera.getTrackedNode() != null;
        }

        return enabled;
    }

    /**
     * Determines whether or not the view representing this command
     * in the user interface should be rendered as selected or not.
     *
     * @param view a document view
     *
     * @return true if the user interface element for this command
     *         should be selected; false otherwise
     */
    public boolean isSelected(WmiMathDocumentView view)
    {
        boolean selected = false;

        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        VmDocumentView documentView = canvasPanel != null ? canvasPanel.getActiveDocument() : null;
        if(documentView != null  && documentView.getViewMode() == VmDocumentView.ViewMode3D.PLAYBACK)
        {
            // Assumes playback canvas info exists whenever the view mode is PLAYBACK; a null info
            // would throw here.
            MsgCamera camera = documentView.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK).getActiveCamera();
            selected = camera != null && camera.isTracking();
        }

        return selected;
    }
}
