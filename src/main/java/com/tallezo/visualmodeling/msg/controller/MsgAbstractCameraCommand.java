package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgCamera.CameraType;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.awt.event.ActionEvent;

/**
 * Base for the commands that switch the canvas to one fixed camera type; each nested subclass only
 * supplies a command name and a CameraType.
 */
public abstract class MsgAbstractCameraCommand extends MsgToggleGridCommand
{
    private static final long serialVersionUID = 6769984768788152911L;
    protected CameraType type;

    /**
     * Constructs a new camera command object with the specified
     * name and camera type.
     * 
     * @param name The name of the command.
     * @param type The camera type this command switches to.
     */
    protected MsgAbstractCameraCommand(String name, CameraType type)
    {
        super(name);
        this.type = type;
    }

    /**
     * Returns the camera type for this command.
     * 
     * @return The camera type for this command.
     * @see com.tallezo.visualmodeling.msg.components.MsgCamera.CameraType
     */
    protected CameraType getCameraType()
    {
        return this.type;
    }

    /**
     * Animates from the current camera to the target one when view-change animation is on, then
     * switches the camera and rebuilds the grid for the new view. The switch and grid rebuild run
     * even when no animation happens.
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // No null check here, unlike isSelected; a null canvas panel throws before the severity is
        // saved or changed.
        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();

        // Temporarily change the console log's minimum severity; restored at the end.
        WmiMessageSeverity currentSeverity = WmiConsoleLog.getMinimumSeverity();
        // An exception thrown before the final line leaves the severity at INFO, because the
        // restore is not in a finally block.
        WmiConsoleLog.setMinimumSeverity(WmiMessageSeverity.INFO);

        MsgCanvasInfo info = canvasPanel.getCanvasInfo();
        if(info != null && info.isViewChangeAnimation())
        {
            MsgCamera oldCamera = info.getActiveCamera();
            if(oldCamera != null)
            {
                CameraType cameraType = getCameraType();
                MsgCamera camera = info.getCamera(cameraType);
                // A target camera that already exists animates straight away, but only if its
                // underlying camera object has been created. A missing target camera gets a
                // pending transition, which is set up for later.
                if (camera != null)
                {
                    if (camera.getCamera() != null)
                    {
                        oldCamera.animateViewTransition(camera);
                    }
                }
                else
                {
                    oldCamera.setupPendingAnimatedViewTransition(info, cameraType);
                }
            }
        }

        // The camera is set even when info is null; the grid call below then receives a null info.
        canvasPanel.setCamera(this.getCameraType());
        canvasPanel.getBuilder().makeCurrentViewGrid(info, false, false);

        WmiConsoleLog.setMinimumSeverity(currentSeverity);
    }

    /**
     * Selected only when the canvas's active camera type equals this command's type. It is false
     * when there is no canvas panel or no canvas info.
     */
    public boolean isSelected(WmiMathDocumentView documentView)
    {
        boolean isSelected = false;

        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        if (canvasPanel != null && canvasPanel.getCanvasInfo() != null)
        {
            isSelected = (canvasPanel.getCanvasInfo().getActiveCameraType() == this.getCameraType());
        }
        return isSelected;
    }

    /**
     * Concrete sub-class of MsgAbstractCameraCommand that switches
     * to the right orthographic view.
     */
    public static class MsgCameraOrthoRightCommand extends MsgAbstractCameraCommand
    {
        private static final long serialVersionUID = 7018716209403905988L;

        /** 
         * Constructs a new MsgCameraOrthoRightCommand command object.
         */
        public MsgCameraOrthoRightCommand()
        {
            super("Camera.OrthoRight", CameraType.RIGHT_VIEW);
        }
    }

    /**
     * Concrete sub-class of MsgAbstractCameraCommand that switches
     * to the top orthographic view.
     */
    public static class MsgCameraOrthoTopCommand extends MsgAbstractCameraCommand
    {
        private static final long serialVersionUID = 853927424726921234L;

        /** 
         * Constructs a new MsgCameraOrthoTopCommand command object.
         */
        public MsgCameraOrthoTopCommand()
        {
            super("Camera.OrthoTop", CameraType.TOP_VIEW);
        }
    }

    /**
     * Concrete sub-class of MsgAbstractCameraCommand that switches
     * to the front orthographic view.
     */
    public static class MsgCameraOrthoFrontCommand extends MsgAbstractCameraCommand
    {
        private static final long serialVersionUID = 547835259029919553L;

        /**
         * Constructs a new MsgCameraOrthoFrontCommand command object.
         */
        public MsgCameraOrthoFrontCommand()
        {
            super("Camera.OrthoFront", CameraType.FRONT_VIEW);
        }
    }

    /**
     * Concrete sub-class of MsgAbstractCameraCommand that switches
     * to the perspective view.
     */
    public static class MsgCameraPerspectiveCommand extends MsgAbstractCameraCommand
    {
        private static final long serialVersionUID = 7948714873171034648L;

        /** 
         * Constructs a new MsgCameraPerspectiveCommand command object.
         */
        public MsgCameraPerspectiveCommand()
        {
            super("Camera.Perspective", CameraType.PERSPECTIVE_VIEW);
        }
    }
}
