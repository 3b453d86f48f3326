/*
 * Asks the user for a PNG destination and saves a screenshot of the 3D renderer there. doCommand
 * builds a save chooser limited to .png files the first time it runs, starting in the remembered
 * export folder. When the user approves, it calls exportAsImage and stores the chosen file's
 * folder for next time. exportAsImage strips a trailing ".png", queues the screenshot as a render
 * task, then asks the canvas panel to update. A screenshot exception is shown in an error dialog
 * on the Swing thread, or only logged when no frame window exists.
 */
package com.tallezo.visualmodeling.controller.file;

import com.jme.system.DisplaySystem;
import com.jme.util.GameTaskQueueManager;
import com.tallezo.mathdoc.dialog.WmiFileWriteChooser;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.Slashifier;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.controller.MsgAbstractCommand;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Exports the visible contents of the 3D canvas in the MapleSim view as a 2D
 * image.
 *
 */
public class MsgFileExportAsImage extends MsgAbstractCommand {

    private static final long serialVersionUID = -7444312000753612196L;
    private static final String RESOURCES = "com.tallezo.visualmodeling.controller.file.resources.File";
    private static final String DIALOG_TITLE_KEY = "ExportImageDialogTitle";
    /**
     * Key under the "file" property group that holds the folder of the last export;
     * getSaveLocation reads it and setSaveLocation writes it.
     */
    private static final String SAVE_LOCATION_KEY = "imageExport";

    public static final String NAME = "File.ExportAsImage.3D";

    /**
     * Created on the first doCommand and reused afterwards, so the starting directory is seeded
     * from the properties only once.
     */
    private ExportImageFileChooser chooser;

    public MsgFileExportAsImage() {
        this(NAME);
    }

    public MsgFileExportAsImage(String name) {
        super(name);
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VisualModelerFrameWindow owner = VisualModelerFrameWindow.getInstance();

        // now that we know we want to export, load up a file chooser.
        if (this.chooser == null) {
            this.chooser = new ExportImageFileChooser(DIALOG_TITLE_KEY, owner);
            // A null result leaves the chooser in its own default directory.
            String savePath = getSaveLocation();
            if (savePath != null) {
                this.chooser.setCurrentDirectory(new File(savePath));
            }
        }

        // The selected file is used only when the dialog was approved.
        int result = this.chooser.showSaveDialog(owner);
        File selectedFile = this.chooser.getSelectedFile();
        // Both checks are needed: a cancelled dialog can still report a selected file, and an
        // approved one may report none.
        if (result == WmiFileWriteChooser.APPROVE_OPTION && selectedFile != null) {
            exportAsImage(selectedFile.getAbsolutePath());
            // For "/tmp/out/a.png" this stores "/tmp/out" as the next starting folder.
            setSaveLocation(selectedFile.getParent());
        }
    }

    /**
     * The screenshot only runs when the render queue executes the task. The canvas update and the
     * caller continue without reading the task's Boolean result.
     */
    public void exportAsImage(final String fileLocation) {
        // take a screenshot of the canvas

        // chomp off the png extension if it exists; the screenshot call
        // is given the name without it.
        final String name;
        // For example, "/tmp/shot.png" becomes "/tmp/shot". "shot.PNG" is left unchanged because
        // endsWith is case-sensitive.
        if (fileLocation.endsWith(".png")) {
            name = fileLocation.substring(0, fileLocation.length() - 4);
        } else {
            name = fileLocation;
        }
        // Run the screenshot as a task on the render queue.
        GameTaskQueueManager.getManager().render(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean success = false;
                try {
                    // If takeScreenShot returns false without throwing, no dialog is shown and the
                    // failure goes unreported.
                    success = DisplaySystem.getDisplaySystem().getRenderer().takeScreenShot(name);
                } catch (Exception jgde) {
                    // report the failure to the user
                    displayFileErrorDialog(name);
                }

                return success;
            }
        });

        // Repaint the canvas after the export.
        VisualModelerFrameWindow.getCanvasPanel().updateCanvas();
    }
    
    private void displayFileErrorDialog(final String fileName) {
        final VisualModelerFrameWindow wnd = VisualModelerFrameWindow.getInstance();

        if (wnd != null) {
            // The dialog is built and shown through invokeLater because this method is called from
            // inside the render task.
            SwingUtilities.invokeLater(
            		new Runnable() {
            			public void run() {
            				WmiMessageDialog dialog = new WmiMessageDialog("com.tallezo.visualmodeling.components.resources.Components", wnd);
            				dialog.setMessageType(64);
            				dialog.setTitle("VisualModeler.Title");
            				dialog.setMessage("COULD_NOT_SAVE", Slashifier.slashify(fileName));
            				dialog.show();
            			}
            		});
        } else {
            // With no frame window there is nothing to parent a dialog, so the failure is only
            // logged.
            WmiErrorLog.log(new Exception("unable to write file " + Slashifier.slashify(fileName)));
        }
    }

    private void setSaveLocation(String saveLocation) {
        VmProperties.setProperty("file", SAVE_LOCATION_KEY, saveLocation);
    }

    private String getSaveLocation() {
        String fileContext = null;
        String saveLocation = VmProperties.getProperty("file", SAVE_LOCATION_KEY);

        // Until an export has succeeded once, the general "currentdir" property is used as the
        // starting folder.
        if (saveLocation == null) {
        	saveLocation = VmProperties.getProperty("file", "currentdir");
        }

        return saveLocation;
    }

    protected String getResourcePath() {
        return RESOURCES;
    }

    private class ExportImageFileChooser extends WmiFileWriteChooser {

        private static final long serialVersionUID = -7181150357418490032L;

        public ExportImageFileChooser(String dialogTitleKey, JFrame parentFrame) {
            super(dialogTitleKey, parentFrame);

            // Turning off accept-all leaves PngFilter as the only filter set here, so getExtension
            // yields "png".
            setAcceptAllFileFilterUsed(false);
            setFileFilter(new PngFilter());
        }

        public String getResourcePath() {
            return RESOURCES;
        }

        private String getExtension() {
            String ext = "";

            if (getFileFilter() instanceof PngFilter) {
                ext = "png";
            }

            return ext;
        }

        @Override
        protected boolean processApprovedFile(File f) {
            // The file goes through appendExtension before any check. On Mac the base class
            // decides approval. Elsewhere a null or not-yet-existing file is accepted at once, and
            // an existing file is kept only if the confirmation dialog returns 2.
            f = appendExtension(f, getExtension());
            if (RuntimePlatform.isMac()) {
                return super.processApprovedFile(f);
            } else if (f == null || !f.exists()) {
                return true;
            }

            WmiMessageDialog dialog = new WmiMessageDialog(RESOURCES, parentFrame);
            dialog.setMessageType(105);
            dialog.setOptionType(2);
            dialog.setTitle("ConfirmationDialogTitle");
            dialog.setMessage("ConfirmationDialogMessage");
            return dialog.showDialog() == 2;
        }

        private class PngFilter extends FileFilter {
            @Override
            public boolean accept(File f) {
                // Directories are accepted so the user can navigate into them. Files must end in
                // lowercase ".png".
                return f.isDirectory() || (f != null && f.getName().endsWith(".png"));
            }

            @Override
            public String getDescription() {
                return mapResourceKey("FileFilterDescription");
            }
        }
    }
}
