/*
 * Exports the playback animation of the active 3D document as an MPEG movie by rendering each
 * frame to a PNG image and handing the images to an external encoder. doCommand checks that the
 * playback animation spans a nonzero time and that the encoder binary exists, asks the user for a
 * .mpeg file, and then shows a modal progress dialog whose constructor starts a worker thread that
 * runs exportMovie. For each frame, the worker sets the animation controller's time and queues a
 * model update, an optional camera update and a screenshot on the jME game task queue. It waits on
 * each Future, so the steps run in that order on the engine thread. It then launches the encoder
 * on the numbered images, starts a thread that waits for the encoder and deletes the images, and
 * closes the dialog on the Swing thread. Nearly all export state lives in static fields shared by
 * the command, the worker thread, the engine tasks and the dialog, so two exports running at once
 * would overwrite each other's state.
 */
package com.tallezo.visualmodeling.msg.controller.file;

import com.jme.renderer.Camera;
import com.jme.renderer.Renderer;
import com.jme.system.DisplaySystem;
import com.jme.util.GameTaskQueueManager;
import com.tallezo.mathdoc.dialog.WmiFileWriteChooser;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.Slashifier;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.MsgCanvasImplementor;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow.DisplayMode;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSimulationOptions;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.controller.MsgDebugInputHandler;
import com.tallezo.visualmodeling.msg.controller.player.MsgAnimationController;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmDocumentView.ViewMode3D;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Save animation runnable graphic as an MPEG file
 */
public class MsgFileExportMovieCommand extends MsgFileCommand {

    private static final long serialVersionUID = -7444312000753612196L;

    /**
     * Resource bundle path returned by the chooser and by every dialog's getResourcePath, so their
     * mapResourceKey lookups resolve against it.
     */
    private static final String RESOURCES = "com.tallezo.visualmodeling.msg.controller.file.resources.File";

    private static final String DIALOG_TITLE_KEY = "ExportMovieDialogTitle";
    
    /**
     * Key under the "file" property group that remembers the directory of the last exported movie.
     */
    private static final String SAVE_LOCATION_KEY = "movieExport";
    
    private static final String PROGRESS_DIALOG_TITLE_KEY = "ExportMovieProgressDialogTitle";
    private static final String NO_ANIMATION_DIALOG_TITLE_KEY = "NoAnimationDialogTitle";
    private static final String NO_ANIMATION_DIALOG_MESSAGE_KEY = "NoAnimationDialogMessage";

    private static final String OVERWRITE_FILE_DIALOG_TITLE_KEY = "OverwriteExistingFile";
    private static final String OVERWRITE_FILE_DIALOG_MESSAGE_KEY = "OverwriteQueryElaborated";
    private static final String PLAYBACK_LABEL_KEY = "PLAYBACK_MODE_LABEL";

    /**
     * Assigned in doCommand and then read by the worker thread, both to push progress and to hide
     * and dispose the dialog when the export ends.
     */
    private static ExportMovieProgressDialog progressDialog;
    
    /**
     * Absolute path of the chosen movie file. It must be assigned before the progress dialog is
     * constructed, because that constructor starts the MovieMaker thread, which reads this field
     * straight away.
     */
    private static String fileLoc;

    public static final String NAME = "File.ExportMovie";

    private ExportMovieFileChooser chooser;
    /**
     * Set by exportMovie and then read by writeAnimationFramesAsImages, which returns -1 if this
     * is still null.
     */
    private static MsgAnimationController controller = null;
    /**
     * Static so that the Callables run on the engine thread, which take no parameters, can reach
     * the builder, camera and renderer of the current export.
     */
    private static MsgCanvasPanel panel;
    private static MsgCanvasImplementor builder;
    private static Camera camera;
    private static Renderer renderer = null;
    /**
     * PNG files actually written during this export. makeMovie uses the list's size and the parent
     * directory of its first entry, and TempFileDeleter deletes its entries.
     */
    private static List<File> imageFiles;
    private static Future<Boolean> updateModelFuture;
    private static Future<Boolean> updateCameraFuture;
    private static Future<Boolean> grabFrameFuture;
    /**
     * Set by the progress dialog's cancel button on the Swing thread, and polled between frames
     * and again before encoding and before playMovie.
     */
    private static boolean canceled;
    /**
     * Encoder process handed to TempFileDeleter, which waits for it to exit before deleting the
     * frame images it reads.
     */
    private static Process encoderProc;
    /**
     * True when the active camera tracks an object. Each frame then calls track and a camera
     * update, the camera is restored after the loop, and the encoder is given the higher bitrate.
     */
    private static boolean trackingCamera;
    /**
     * Index of the frame being written, used for progress. It is also returned as the frame
     * result, so a full 300-frame pass ends with 299.
     */
    private static int currentFrame;
    /**
     * Last percentage sent to the dialog, so that a Swing update is queued only when the
     * whole-number percentage changes.
     */
    private static int progressPercent = 0;
    private static int nFrames;
    private static final String NEWLINE = System.getProperty("line.separator");

    public MsgFileExportMovieCommand() {
        this(NAME);
    }

    public MsgFileExportMovieCommand(String name) {
        super(name);
    }

    /**
     * Runs the checks, the file choice and the export. Because the progress dialog is modal,
     * setVisible(true) does not return until the worker closes the dialog, so the mode restores at
     * the end of this method happen after the export.
     */
    public void doCommand(ActionEvent e) {

        // Raises the console threshold to WARNING so that INFO messages such as the per-frame
        // "writing frame" lines are suppressed. This method does not restore the previous
        // threshold.
        WmiConsoleLog.setMinimumSeverity(WmiMessageSeverity.WARNING);

        /*
         * check for a defined animation before showing dialog.
         */
        MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
        VmDocumentView view = (panel == null) ? null : panel.getActiveDocument();
        if ((panel == null) || (view == null)) {
            return;
        }
        // Fetches the PLAYBACK canvas info even if the view currently shows CONSTRUCT, so that the
        // check below uses the playback animation controller.
        MsgCanvasInfo canvasInfo = view.getCanvasInfo(ViewMode3D.PLAYBACK);
        MsgAnimationController controller = canvasInfo.getAnimationController();

        boolean hasAnimation = false;
        if (null != controller) {
            float startTime = controller.getStartTime();
            float endTime = controller.getEndTime();
            // The absolute value accepts either order of start and end. Only an exactly zero span,
            // such as start = end = 2.0, counts as no animation.
            float deltaTime = Math.abs(endTime - startTime);

            if (deltaTime != 0.0f) {
                hasAnimation = true;
            }

        }
        if (false == hasAnimation) {
            // The dialog is modal, so setVisible(true) blocks until OK is pressed. After that, the
            // dialog is hidden and disposed.
            NoAnimationDialog dialog = new NoAnimationDialog();
            dialog.setVisible(true);
            dialog.setVisible(false);
            dialog.dispose();
            return;
        }

        // The path has no extension. Windows needs ".exe" to test existence, while makeMovie calls
        // the same method and runs the path without it.
        String ffmpegLoc = getFFMPEGlocation();

        // add the extension explicitly; it's Windows
        if (RuntimePlatform.isWindows()) {
            ffmpegLoc = ffmpegLoc + ".exe";
        }

        File ffFile = new File(ffmpegLoc);
        if (!ffFile.exists()) {
            NoFFMPEGDialog dialog = new NoFFMPEGDialog(ffmpegLoc);
            dialog.setVisible(true);
            dialog.setVisible(false);
            dialog.dispose();
            return;
        }

        // if not in PLAYBACK view mode, switch for the export and switch
        // back to CONSTRUCT afterwards
        int needsModeChange = 0;
        // The panel's current canvas info differs from the playback one when another view mode is
        // showing. In that case the view is switched to PLAYBACK for the export and back to
        // CONSTRUCT at the end.
        if (panel.getCanvasInfo() != canvasInfo) {
            needsModeChange = 1;
            view.setViewMode(ViewMode3D.PLAYBACK); // still need to check for
                                                   // errors
        }

        VisualModelerFrameWindow parent = VisualModelerFrameWindow.getInstance();

        // The chooser is created once per command object and then reused, so later exports open in
        // whatever directory it last showed. Only the first one starts at the saved location.
        if (this.chooser == null) {
            this.chooser = new ExportMovieFileChooser(DIALOG_TITLE_KEY, parent);
            String loc = getSaveLocation();
            if (loc != null) {
                this.chooser.setCurrentDirectory(new File(loc));
            }

        }

        if (this.chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {

            File chosenFile = this.chooser.getSelectedFile();
            if (chosenFile != null) {
                // Stores the chosen file's directory so that a new chooser opens there next time.
                setSaveLocation(chosenFile.getParent());
                int needs2DModeChange = 0;
                // When only the 2D display is showing, both displays are shown during the export
                // so the 3D canvas is rendered and can be captured. The 2D-only mode is restored
                // once the modal dialog returns.
                if (VisualModelerFrameWindow.getDisplayMode() == DisplayMode.Display2D) {
                    needs2DModeChange = 1;
                    VisualModelerFrameWindow.setDisplayMode(DisplayMode.DisplayBoth);
                }

                // Assigned before the next line because constructing the dialog starts the worker
                // thread that reads fileLoc.
                fileLoc = chosenFile.getAbsolutePath();
                progressDialog = new ExportMovieProgressDialog();
                // Blocks until exportMovie hides the dialog through invokeLater, or until Cancel
                // closes it.
                progressDialog.setVisible(true);

                if (needs2DModeChange != 0) {
                    VisualModelerFrameWindow.setDisplayMode(DisplayMode.Display2D);
                }
            }

        }

        // Also runs when the chooser was dismissed, so a view switched to PLAYBACK above is always
        // switched back.
        if (needsModeChange != 0) {
            view.setViewMode(ViewMode3D.CONSTRUCT);
        }

    }

    /**
     * Worker body started by the progress dialog's constructor. It exports to the path that
     * doCommand stored in fileLoc.
     */
    private static class MovieMaker implements Runnable {
        public void run() {
            exportMovie(fileLoc);
        }
    }

    /***************************************************************************
     * exportMovie( fileName )
     * 
     * Writes an MPEG of current engine animation to argument file[name].
     * 
     * grabFrame( frameFileName ): write current frame of engine animation as a
     * PNG to argument frameFileNameOnDisk; registered as a render task using
     * GameTaskQueueManager returns true if successful
     * 
     * updateCamera() : executes computation of JME camera update for current
     * frame; registered as as update task using GameTaskQueueManager returns
     * true
     * 
     * updateModelPos( ) : executes computation of the MSG model motion for
     * current frame; registered as as update task using GameTaskQueueManager
     * returns true
     * 
     * makeFileNameString( root, frameIndex, nCharacters ) : returns a formatted
     * file name string root_ddddd ( d characters ) for argument frameIndex,
     * root, and nCharacters.
     * 
     */

    public static void exportMovie(String filename) {

        // Each early exit below still redraws the canvas, as the normal path does at the end.
        VmDocumentView vmView = VisualModelerFrameWindow.getActiveDocument();

        if (vmView == null) {
            VisualModelerFrameWindow.getCanvasPanel().updateCanvas();
            return;
        }

        MsgCanvasInfo canvasInfo = vmView.getCanvasInfo();
        if (canvasInfo == null) {
            VisualModelerFrameWindow.getCanvasPanel().updateCanvas();
            return;
        }

        // Must be assigned before writeAnimationFramesAsImages, which reads the static controller.
        controller = canvasInfo.getAnimationController();
        if (controller == null) {
            VisualModelerFrameWindow.getCanvasPanel().updateCanvas();
            return;
        }

        // Resets the per-export state, because these static fields keep values from any previous
        // export.
        canceled = false;
        imageFiles = new ArrayList<File>();
        File movieFile = null;

        File tmpDir = null;
        try {
            tmpDir = createTempDirectory("_temp");
        } catch (IOException e) {
            WmiErrorLog.log(new Exception("exportMovie: Can't make the _temp directory."));
            return;
        }
        // add delete hook
        tmpDir.deleteOnExit();

        String cleanName = filename;

        // Strips ".mpeg" to get the frame-name root. For example, "/tmp/run.mpeg" gives root "run"
        // and frames such as run000.png. The full filename is still passed to the encoder as the
        // output.
        if (filename.endsWith(".mpeg")) {
            cleanName = filename.substring(0, filename.lastIndexOf('.'));
        }
        movieFile = new File(cleanName);
        String movieName = movieFile.getName();

        // The result is -1 on a setup failure, or otherwise the index of the last frame attempted.
        int nFrames = writeAnimationFramesAsImages(filename, movieName, tmpDir);

        // The encoder is started only when more than one frame was written and the user has not
        // cancelled. Otherwise movieFile stays the File built from the name without its extension.
        if ((nFrames > 1) && (!canceled)) {
            movieFile = makeMovie(filename, movieName);
        }

        // spawn a thread to clean up temp files.
        new TempFileDeleter(imageFiles, encoderProc, "Deleting frame images...").start();

        if (!canceled) {
            playMovie(movieFile);
        }

        // The export runs on the movie-maker thread started by the modal progress dialog. The
        // dialog is closed on the Swing event thread, after doCommand has assigned and shown it,
        // which returns control to doCommand, still blocked in setVisible.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressDialog.setVisible(false);
                progressDialog.dispose();
            }
        });

        // Redraws the canvas so it shows the restored time index and label.
        VisualModelerFrameWindow.getCanvasPanel().updateCanvas();

    }

    /**
     * Computes whole percent with integer division; for example, frame 150 of 300 gives 50. It is
     * called only inside the frame loop, where nFrames is at least 1.
     */
    private static void updateProgressBar() {
        int pct = currentFrame * 100 / nFrames;
        if (pct != progressPercent) {
            progressPercent = pct;
            progressDialog.updateProgress(progressPercent);
        }
    }

    /**
     * grabs all frames in the current animation and writes them to PNG files
     * 
     * 
     * @param filename
     * @param frameFileName
     * @param tempDirectory
     * @return
     */

    public static int writeAnimationFramesAsImages(String filename, String frameFileName, File tempDirectory) {

        // The early returns below exit before the restore at the end, so on those paths the
        // threshold stays at WARNING.
        WmiMessageSeverity savedSeverity = WmiConsoleLog.getMinimumSeverity();

        WmiConsoleLog.setMinimumSeverity(WmiMessageSeverity.WARNING);

        if (filename == null) {
            WmiErrorLog.log(new Exception("writeAnimationFramesAsImages: No filename is defined."));
            return -1;
        }

        if (tempDirectory == null) {
            WmiErrorLog.log(new Exception("writeAnimationFramesAsImages: Temporary directory is null."));
            return -1;
        }

        // Sets the static panel and builder that the engine-thread model update uses.
        panel = VisualModelerFrameWindow.getCanvasPanel();
        if (panel == null) {
            WmiErrorLog.log(new Exception("writeAnimationFramesAsImages: No CanvasPanel ."));
            return -1;
        }

        builder = panel.getBuilder();

        if (controller == null) {
            WmiErrorLog.log(new Exception("writeAnimationFramesAsImages: No Conroller is defined."));
            return -1;
        }

        // Captures the renderer that the screenshot Callable calls later.
        DisplaySystem display = DisplaySystem.getDisplaySystem();
        renderer = display.getRenderer();
        if (renderer == null) {
            WmiErrorLog.log(new Exception("writeAnimationFramesAsImages: No Renderer is defined."));
            return -1;
        }

        // If player is in play mode, stop
        if (controller.isPlaying()) {
            // Stops playback so that the player does not move the time index while the loop sets
            // it frame by frame.
            controller.stop();
        }

        // Save current timeIndex so passive exporting has no side-effects
        float currentTimeIndex = controller.getTimeIndex();
        builder.updateModeLabelString(" ");

        // write the animation frames with 30 frames per second to the temporary directory

        final float startTime = controller.getStartTime();
        final float endTime = controller.getEndTime();
        float duration = endTime - startTime;

        trackingCamera = false;
        MsgCanvasInfo canvasInfo = panel.getCanvasInfo();
        MsgCamera activeCamera = null;
        MsgCamera cameraCopy = null;
        camera = null;
        if (canvasInfo != null) {
            activeCamera = canvasInfo.getActiveCamera();
            // A null active camera leaves camera null and disables tracking.
            camera = (activeCamera == null) ? null : activeCamera.getCamera();

            // A tracking camera is snapshotted first because each frame's track call changes its
            // parameters. The copy is restored after the loop.
            if ((activeCamera != null) && activeCamera.isTracking() && (null != camera)) {
                cameraCopy = activeCamera.copy();
                trackingCamera = true;
            }
        }

        VmSimulationOptions simParams = null;

        VmDocumentModel docModel = null;
        VmDocumentView docView = VisualModelerFrameWindow.getCanvasPanel().getActiveDocument();

        if (docView != null) {
            docModel = (VmDocumentModel) ((null == docView) ? null : docView.getModel());
            if (null != docModel) {
                // The simulation parameters are read only if the read lock is obtained. The unlock
                // sits in finally so it also runs when the read throws.
                if (WmiModelLock.readLock(docModel, false)) {
                    try {
                        simParams = docModel.getSimulationParameters();
                    } catch (WmiNoReadAccessException e) {
                        WmiErrorLog.log(new Exception("getSimulationParameters: failed."));
                        simParams = null;
                    } finally {
                        WmiModelLock.readUnlock(docModel);
                    }
                }
            }
        }

        // Returns -1 when there is no document, the lock could not be taken or the read failed.
        if (simParams == null) {
            return -1;
        }

        float playbackTime = simParams.getPlaybackTime();

        float ratio = 1.0f;

        // ratio maps animation time to playback time. With a non-positive playback time the ratio
        // stays 1, so the movie plays in animation time.
        if (playbackTime > 0.0f) {
            ratio = duration / playbackTime;
        }

        // Works out to 30 frames per second of playback time. For example, 10 s of animation with
        // a 20 s playback time gives ratio 0.5 and 300 / 0.5 = 600 frames, which the encoder reads
        // at 30 fps as a 20 s movie.
        nFrames = (int) ((30.0f * duration) / ratio);

        String nFramesString = Integer.toString(nFrames);
        // The number of digits in the frame count sets the zero padding, so 600 frames are named
        // 000 to 599 and sort in order.
        int nCharacters = nFramesString.length();
        int frameIndex = 0;

        // Dividing by nFrames - 1 puts the first frame at startTime and the last at endTime. For
        // example, 10 s over 600 frames gives steps of 10/599 s. With one frame the step is
        // infinite but unused, because that frame takes the endTime branch.
        float deltaT = duration / (float) (nFrames - 1);
        int collectionCounter = 0;

        Runtime rtime = Runtime.getRuntime();
        while ((frameIndex < nFrames) && (!canceled)) {
            currentFrame = frameIndex;

            float timeIndex;
            // The last frame is pinned to endTime instead of relying on the accumulated float
            // product, which could fall short.
            if (frameIndex == (nFrames - 1)) {
                timeIndex = endTime;
            } else {
                timeIndex = startTime + (float) frameIndex * deltaT;
            }

            WmiConsoleLog.logMessage(WmiMessageSeverity.INFO, null, "writing frame: " + (frameIndex + 1) + " of " + nFrames + ".");

            controller.setTimeIndex(timeIndex);
            String frameFile = makeFileNameString(frameFileName, frameIndex, nCharacters);

            // The image path uses a forward slash, matching the frame pattern that makeMovie
            // builds from the same directory.
            frameFile = tempDirectory.getAbsolutePath() + "/" + frameFile;
            
            String timeString = "t = " + Float.toString(timeIndex);
            // show the current time in the mode label
            builder.updateModeLabelString(timeString);

            // update model, frame, and grab next frame in the engine thread
            updateModelPostion();

            if (trackingCamera) {
                activeCamera.track();
                updateCamera();

            }
            
            panel.updateCanvasImmediately();
            
            // Only frames whose screenshot reported success are recorded. The ".png" suffix
            // matches the file that takeScreenShot writes, and the encoder pattern expects it.
            if (grabFrame(frameFile)) {
                    String frameFileOnDisk = frameFile + ".png";
                    File frame = new File(frameFileOnDisk);
                    imageFiles.add(frame);
                    // Requests a garbage collection after roughly every 100 recorded frames to
                    // limit memory growth during long exports.
                    if (collectionCounter++ > 100) {
                        rtime.gc();
                        collectionCounter = 0;
                    }
            }

            updateProgressBar();
            frameIndex++;

        } // end frame writing

        // restore the playback mode label
        builder.updateModeLabelString(MsgCanvasPanel.getResourceForString(PLAYBACK_LABEL_KEY));

        // Restore current state of timeIndex
        controller.setTimeIndex(currentTimeIndex);

        if (trackingCamera) {
            // Restores the camera parameters saved before tracking moved them, then updates the
            // camera. This runs on the worker thread rather than through the task queue.
            activeCamera.copyParameters(cameraCopy);
            camera.update();
        }

        WmiConsoleLog.setMinimumSeverity(savedSeverity);
        return currentFrame;

    }

    /**
     * Queues the screenshot as a render task and blocks until the engine has run it. Interruption
     * or an exception from the task yields false, so the frame is not recorded.
     */
    private static boolean grabFrame(String fileName) {
        boolean b = false;

        grabFrameRunner(fileName);

        try {
            b = grabFrameFuture.get().booleanValue();
        } catch (InterruptedException e) {
            WmiConsoleLog.logMessage(null, "grabFrame() InterruptedException");
        } catch (ExecutionException e) {
            WmiConsoleLog.logMessage(null, "grabFrame() ExecutionException");
        }

        return b;
    }

    private static boolean grabFrameRunner(final String fileName) {

        boolean ret = true;

        // The render queue runs the task during the engine's render pass, after the model and
        // camera updates that were already waited on. Exceptions from takeScreenShot are swallowed
        // and reported as false.
        grabFrameFuture = GameTaskQueueManager.getManager().render(new Callable<Boolean>() {
            public Boolean call() throws Exception {

                Boolean b = false;

                try {
                    b = renderer.takeScreenShot(fileName);
                } catch (Exception e) {
                }
                return b;
            }
        });

        return ret;
    }

    /*
     * camera.update : engine updateCamera that also supports tracking
     */

    private static boolean updateCamera() {
        updateCameraRunner();
        try {
            updateCameraFuture.get();
        } catch (InterruptedException e) {
            WmiConsoleLog.logMessage(null, "camera.update() InterruptedException");
        } catch (ExecutionException e) {
            WmiConsoleLog.logMessage(null, "camera.update() ExecutionException");
        }
        return true;
    }

    private static boolean updateCameraRunner() {

        boolean ret = true;

        updateCameraFuture = GameTaskQueueManager.getManager().update(new Callable<Boolean>() {
            public Boolean call() throws Exception {

                Boolean b = false;

                try {
                    camera.update();
                } catch (Exception e) {
                }
                return b;
            }
        });

        return ret;
    }

    /**
     * Runs builder.doUpdate on the engine's update queue and waits for it, so the model reflects
     * the time index just set on the controller before rendering.
     */
    private static boolean updateModelPostion() {
        updateModelPostionRunner();
        try {
            updateModelFuture.get();
        } catch (InterruptedException e) {
            WmiConsoleLog.logMessage(null, "builder.update() InterruptedException");
        } catch (ExecutionException e) {
            WmiConsoleLog.logMessage(null, "builder.update() ExecutionException");
        }
        return true;
    }

    private static boolean updateModelPostionRunner() {

        boolean ret = true;

        updateModelFuture = GameTaskQueueManager.getManager().update(new Callable<Boolean>() {
            public Boolean call() throws Exception {

                Boolean b = false;

                try {
                    builder.doUpdate();
                } catch (Exception e) {

                }
                return b;
            }
        });

        return ret;
    }

    /**
     * Zero-pads the index to nCharacters digits. For example, root "run", index 7 and width 3 give
     * "run007".
     */
    private static String makeFileNameString(String rootName, int index, int nCharacters) {

        String indexString = String.format("%0" + Integer.toString(nCharacters) + "d", index);
        return rootName + indexString;

    }

    private static File makeMovie(String filename, String movieRoot) {

        // This local count of recorded images hides the static planned frame count. The pattern
        // width below is derived from it.
        int nFrames = imageFiles.size();

        if (nFrames < 2) {
            return null;
        }

        WmiMessageSeverity savedSeverity = WmiConsoleLog.getMinimumSeverity();

        WmiConsoleLog.setMinimumSeverity(WmiMessageSeverity.WARNING);

        // On Windows the executable path and the other paths are wrapped in quotes, because the
        // command is passed there as one string.
        String encoderPath = getFFMPEGlocation();
        String doubleQuote = "\"";
        
        if (RuntimePlatform.isWindows()) {
            encoderPath = doubleQuote + encoderPath + doubleQuote;
        }

        // The same path is used by the frame image files.
        String framePath = imageFiles.get(0).getParent() + "/";
        
        String frames = framePath + movieRoot;

        String nFramesString = Integer.toString(nFrames);
        int nCharacters = nFramesString.length();
        // Builds the encoder's numbered-input pattern. For example, 600 images with root "run"
        // give "run%03d.png".
        frames += "%0" + Integer.toString(nCharacters) + "d.png";

        if (RuntimePlatform.isWindows()) {
            frames = doubleQuote + frames + doubleQuote;
        }

        // encoder input options:
        //
        // read at 30 frames/sec, input format is single image file. source
        // image filename pattern is frame%nd.png where n is the number of
        // places specified in nCharacters
        String inputOptions = " -y -r 30 -f image2 -i ";

        String options = null;
        // A tracking camera gets twice the bitrate, 3072k instead of 1536k. The remaining options
        // are shared.
        if (trackingCamera) {
            options = " -b 3072k -mbd rd -trellis 2 -cmp 2 -subcmp 2 ";
        } else {
            options = " -b 1536k -mbd rd -trellis 2 -cmp 2 -subcmp 2 ";
        }

        String outputName = new String(filename);
        if (RuntimePlatform.isWindows()) {
            outputName = doubleQuote + outputName + doubleQuote;
        }

        String execCommand = new String(encoderPath + inputOptions + frames + options + outputName);

        WmiConsoleLog.logMessage(WmiMessageSeverity.INFO, null, "encoder command: ");
        WmiConsoleLog.logMessage(WmiMessageSeverity.INFO, null, execCommand);

        // INFO messages are suppressed, so write the command string to the
        // debug console instead

        if (WmiConsoleLog.getMinimumSeverity() != WmiMessageSeverity.INFO) {
            StringBuffer sb = new StringBuffer();
            sb.append("FFMPEG command:");
            sb.append(NEWLINE);
            sb.append(execCommand);
            sb.append(NEWLINE);
            MsgDebugInputHandler.dumpToConsole(sb.toString());
        }

        try {
            if (RuntimePlatform.isWindows()) {
                encoderProc = Runtime.getRuntime().exec(execCommand);
            } else {
                // Outside Windows the arguments are passed as an array, so paths containing spaces
                // stay single arguments without quoting.
                List<String> cmd = new ArrayList<String>();
                cmd.add(encoderPath);
                cmd.addAll(Arrays.asList(inputOptions.trim().split("\\s+")));
                cmd.add(frames);
                cmd.addAll(Arrays.asList(options.trim().split("\\s+")));
                cmd.add(outputName);
                encoderProc = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
            }
            WmiConsoleLog.logMessage(WmiMessageSeverity.INFO, null, "Encoding mpeg . . .");

            boolean echoStreams = false;
            // The gobblers report completion only when INFO is the threshold. That is not the case
            // after the WARNING setting above, so the streams are simply drained.
            if (WmiConsoleLog.getMinimumSeverity() == WmiMessageSeverity.INFO) {
                echoStreams = true;
            }
            // stream gobbling is needed to stop encoder from stalling on Linux.
            // The muxing overhead string is an acknowledgement of completion.
            final StreamGobbler errorGobbler = new StreamGobbler(encoderProc.getErrorStream(), "ERROR", echoStreams);
            final StreamGobbler outputGobbler = new StreamGobbler(encoderProc.getInputStream(), "OUTPUT", echoStreams);
            String completionTest = "muxing overhead";
            errorGobbler.setTestString(completionTest);
            errorGobbler.start();
            outputGobbler.start();
        } catch (IOException e1) {
            // A failed launch is only logged, and the method still returns the output File.
            WmiConsoleLog.logMessage(null, "exec( encoder ) error.");
        }

        // Returns as soon as the encoder is launched, while encoding continues in the background.
        // TempFileDeleter waits for the process before deleting the inputs.
        File movieFile = new File(filename);

        WmiConsoleLog.setMinimumSeverity(savedSeverity);

        return movieFile;

    }

    /**
     * Builds <absolute toolbox dir>/bin.<platform>/ffmpeg, for example
     * ".../bin.X86_64_LINUX/ffmpeg" when maple.bin.path contains "64" on Linux. On Windows and
     * Linux the maple.bin.path system property must be set, because it is dereferenced without a
     * null check.
     */
    private static String getFFMPEGlocation() {

        StringBuffer path = new StringBuffer();

        String baseToolBoxDir = VmMathEngine.getToolboxDir();

        String fullBaseToolBoxDir = new File(baseToolBoxDir).getAbsolutePath();
        path.append(fullBaseToolBoxDir);

        String operatingSystemDir = "/bin.";
        path.append(operatingSystemDir);

        String maplePathString = "maple.bin.path";
        String maplePath = System.getProperty(maplePathString);

        if (RuntimePlatform.isWindows()) {
            if (maplePath.contains("64")) {
                path.append("X86_64_WINDOWS");
            } else {
                path.append("win");
            }
        } else if (RuntimePlatform.isMac()) {
            path.append("APPLE_UNIVERSAL_OSX");
        } else {
            // CHECKSTYLE:OFF
            if (maplePath.contains("64")) {
                path.append("X86_64_LINUX");
            } else {
                path.append("IBM_INTEL_LINUX");
            }
            // CHECKSTYLE:ON
        }

        String ffmpegPath = "/ffmpeg";
        path.append(ffmpegPath);

        return path.toString();
    }

    private static void playMovie(File movieFile) {
        if (movieFile == null) {
            return;
        }

    }

    /**
     * Shows the could-not-save message on the Swing thread when the main window exists, and
     * otherwise logs the failure.
     */
    private void displayFileErrorDialog(final String filename) {
        final VisualModelerFrameWindow wnd = VisualModelerFrameWindow.getInstance();
        if (wnd != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    WmiMessageDialog dlg = new WmiMessageDialog("com.tallezo.visualmodeling.components.resources.Components", wnd);
                    dlg.setMessageType(64);
                    dlg.setTitle("VisualModeler.Title");
                    dlg.setMessage("COULD_NOT_SAVE", Slashifier.slashify(filename));
                    dlg.show();
                }
            });
        } else {
            WmiErrorLog.log(new Exception("unable to write file " + Slashifier.slashify(filename)));
        }
    }

    private void setSaveLocation(String loc) {
        VmProperties.setProperty("file", SAVE_LOCATION_KEY, loc);
    }

    /**
     * Prefers the last movie-export directory and falls back to the general current document
     * directory. It returns null if neither property is set.
     */
    private String getSaveLocation() {
        String loc = null;
        // first, attempt to get the last saved location. If there is none, get
        // the current doc dir from preferences
    	loc = VmProperties.getProperty("file", SAVE_LOCATION_KEY);
        if (loc == null) {
        	loc = VmProperties.getProperty("file", "currentdir");
        }
        return loc;
    }

    /**
     * Always enabled. The animation and encoder checks happen in doCommand and show dialogs
     * instead.
     */
    public boolean isEnabled(WmiView view) {

        return true;
    }

    /**
     * Save chooser limited to .mpeg files. It appends the extension and asks before overwriting an
     * existing file.
     */
    private class ExportMovieFileChooser extends WmiFileWriteChooser {

        private static final long serialVersionUID = -1258218535564890230L;

        public ExportMovieFileChooser(String title, JFrame parentFrame) {
            super(title, parentFrame);
            setAcceptAllFileFilterUsed(false);
            setFileFilter(new MPEGFilter());
        }

        public String getResourcePath() {
            return RESOURCES;
        }

        private String getExtension() {
            // Currently, only one file filter, so no need for logic.
            String extension = "";
            if (getFileFilter() instanceof MPEGFilter) {
                extension = "mpeg";
            }
            return extension;
        }

        /**
         * Adds the ".mpeg" extension before checking existence. On Mac the superclass handles
         * approval. Elsewhere an existing file triggers a confirmation dialog, and the choice is
         * accepted only when showDialog returns 2.
         */
        protected boolean processApprovedFile(File file) {
            file = appendExtension(file, getExtension());
            if (RuntimePlatform.isMac()) {
                return super.processApprovedFile(file);
            }
            if ((file != null) && file.exists()) {
                WmiMessageDialog dlg = new WmiMessageDialog(RESOURCES, parentFrame);
                dlg.setMessageType(105);
                dlg.setOptionType(2);

                dlg.setTitle(mapResourceKey(OVERWRITE_FILE_DIALOG_TITLE_KEY));

                dlg.setMessage(mapResourceKey(OVERWRITE_FILE_DIALOG_MESSAGE_KEY));
                return dlg.showDialog() == 2;
            }
            return true;
        }

        /**
         * Directories pass so the user can navigate. Files pass only if the name ends in ".mpeg",
         * and the comparison is case-sensitive.
         */
        private class MPEGFilter extends FileFilter {

            public boolean accept(File f) {
                return (f.isDirectory() || (f != null && f.getName().endsWith(".mpeg")));
            }

            public String getDescription() {
                return mapResourceKey("MovieFileFilterDescription");
            }
        }
    }

    /**
     * Modal message shown when the playback animation has a zero time span. The message comes from
     * the resource bundle and is dismissed with OK.
     */
    private static class NoAnimationDialog extends VmDialog {

        static int DIALOG_WIDTH = 300;
        static int DIALOG_HEIGHT = 30;

        public NoAnimationDialog() {
            super(VisualModelerFrameWindow.getInstance());
            setTitle(mapResourceKey(NO_ANIMATION_DIALOG_TITLE_KEY));
            layoutDialog();
            setModal(true);
        }

        protected void addComponents() {

            Container container = getContentPane();
            container.setLayout(new BorderLayout());

            JPanel labelPanel = new JPanel();
            labelPanel.setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));

            String message = mapResourceKey(NO_ANIMATION_DIALOG_MESSAGE_KEY);

            labelPanel.add(createLabel(message));
            container.add(labelPanel, BorderLayout.CENTER);

            // create the OK button
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(createOKButton());
            container.add(buttonPanel, BorderLayout.SOUTH);
        }

        protected String getResourcePath() {
            return RESOURCES;
        }
    }

    /**
     * Modal message naming the expected encoder path. It is wider than the no-animation dialog so
     * the full path fits.
     */
    private static class NoFFMPEGDialog extends VmDialog {

        static int DIALOG_WIDTH = 800;
        static int DIALOG_HEIGHT = 30;

        String loc;

        public NoFFMPEGDialog(String location) {
            super(VisualModelerFrameWindow.getInstance());
            loc = location;
            setTitle("Missing Encoder");
            layoutDialog();
            setModal(true);
        }

        protected void addComponents() {

            Container container = getContentPane();
            container.setLayout(new BorderLayout());

            JPanel labelPanel = new JPanel();
            labelPanel.setPreferredSize(new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT));

            String message = "The Encoder application is missing from:  " + loc;

            labelPanel.add(createLabel(message));
            container.add(labelPanel, BorderLayout.CENTER);

            // create the OK button
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(createOKButton());
            container.add(buttonPanel, BorderLayout.SOUTH);
        }

        protected String getResourcePath() {
            return RESOURCES;
        }
    }

    /**
     * Modal progress dialog that also starts the export. Its cancel button stops the frame loop
     * through the shared canceled flag.
     */
    private static class ExportMovieProgressDialog extends VmDialog {

        private static final int PROGRESS_BAR_WIDTH = 400;

        private JProgressBar _progressBar;

        public ExportMovieProgressDialog() {
            super(VisualModelerFrameWindow.getInstance());
            setTitle(mapResourceKey(PROGRESS_DIALOG_TITLE_KEY));
            layoutDialog();
            setModal(true);

            // The worker starts in the constructor, before doCommand makes the dialog visible.
            // Progress updates from it are therefore posted with invokeLater.
            Thread t = new Thread(new MovieMaker(), "Movie maker thread");
            t.start();
        }

        protected void addComponents() {

            Container container = getContentPane();
            container.setLayout(new BorderLayout());

            JPanel progressPanel = new JPanel();
            progressPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

            _progressBar = new JProgressBar();
            Dimension d = _progressBar.getPreferredSize();
            _progressBar.setPreferredSize(new Dimension(PROGRESS_BAR_WIDTH, d.height));
            progressPanel.add(_progressBar);

            container.add(progressPanel, BorderLayout.CENTER);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(createCancelButton());
            container.add(buttonPanel, BorderLayout.SOUTH);
        }

        // Override the cancelAction to tell the
        // movie export to stop
        protected void cancelAction() {
            MsgFileExportMovieCommand.canceled = true;
            super.cancelAction();
        }

        protected String getResourcePath() {
            return RESOURCES;
        }

        /**
         * Called from the worker thread, so the bar update is posted to the Swing event thread.
         */
        protected void updateProgress(final int progress) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _progressBar.setValue(progress);
                }
            });
        }
    }

    /**
     * Reserves a unique name by creating a temp file with a nanoTime suffix, then deletes it and
     * creates a directory with that name. A null prefix becomes "_temp", and IOException is thrown
     * if either the delete or the mkdir fails.
     */
    public static File createTempDirectory(String prefix) throws IOException {
        if (prefix == null) {
            prefix = "_temp";
        } // trailer will be appended by createTempFile

        File tmpDir = File.createTempFile(prefix, Long.toString(System.nanoTime()));

        if (!(tmpDir.delete())) {
            throw new IOException("Could not delete temp file: " + tmpDir.getAbsolutePath());
        }

        if (!(tmpDir.mkdir())) {
            throw new IOException("Could not create temp directory: " + tmpDir.getAbsolutePath());
        }

        return tmpDir;
    }

    /**
     * Reads a process stream line by line until end of stream, so the encoder never blocks on a
     * full pipe. Lines are otherwise discarded, apart from the optional completion message.
     */
    private static class StreamGobbler extends Thread {
        InputStream is;
        String type;
        // whether the caller wants the completion message logged
        Boolean print;
        String completionTestString = null;

        StreamGobbler(InputStream is, String type, Boolean print) {
            this.is = is;
            this.type = type;
            this.print = print;
        }

        /**
         * 
         * Not all processes accept an explicit 'quit' command to stop process
         * execution. This call can be used to check when a particular driver
         * console string has been written to the console and hence execution is
         * done. For the encoder, it's "muxing overhead"
         * 
         * @param completionTestString
         * 
         */

        public void setTestString(String completionTestString) {
            if (completionTestString != null) {
                this.completionTestString = completionTestString;
            }
        }

        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (print) {

                        // The completion message is logged only when print is set and a line
                        // contains the test string, which makeMovie sets to "muxing overhead".
                        if ((completionTestString != null) && line.contains(completionTestString)) {
                            WmiConsoleLog.logMessage(WmiMessageSeverity.INFO, null, "Encoding complete.");
                        }
                    }

                }
            } catch (IOException ioe) {
                // closing of stream - nothing to do
            }
        }
    }

    /**
     * Deletes the frame images after the encoder process, if any, has exited, so the encoder never
     * loses its inputs mid-read. Interruption ends the thread without deleting.
     */
    private static class TempFileDeleter extends Thread {

        List<File> tempFiles;
        Process proc;
        String message;

        TempFileDeleter(List<File> tempFiles, Process proc, String message) {
            this.tempFiles = tempFiles;
            this.proc = proc;
            this.message = message;
        }

        public void run() {
            try {
                // catch null reference to the list element
                if (tempFiles == null) {
                    return;
                }
                if (proc != null) {
                    proc.waitFor();
                }
                // Deletes only the image files. The now-empty temp directory is left to the
                // deleteOnExit registered in exportMovie.
                for (File f : tempFiles) {
                    f.delete();
                }

                if (message != null) {
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
