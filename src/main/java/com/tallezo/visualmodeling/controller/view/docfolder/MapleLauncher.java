/*
 * Opens a Maple worksheet from the exported temporary file on its own thread, points each embedded
 * MapleSim component in it at the attachment's document, and re-runs the worksheet's autoexecute
 * regions. The launch methods store the file and attachment and then start the thread. The run
 * method creates a DocumentMonitor, registers and starts it, starts the worksheet GUI if none
 * exists, and loads the file on the Swing event thread. The autoexecute security property is set
 * to "skip no warn" during the load and restored afterwards, either in line or in the finally
 * block.
 */
package com.tallezo.visualmodeling.controller.view.docfolder;

import com.tallezo.mathdoc.controller.WmiAddressableContentManager;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiCommandProxy;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAddressableContent;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.embeddedcomponents.MapleSimECModel;
import com.tallezo.worksheet.application.WmiWorksheet;
import com.tallezo.worksheet.application.WmiWorksheetProperties;
import com.tallezo.worksheet.application.WmiWorksheetStartupStrategy;
import com.tallezo.worksheet.components.WmiStartupDialog;
import com.tallezo.worksheet.controller.edit.WmiWorksheetEditAutoexecute;
import com.tallezo.worksheet.controller.file.WmiWorksheetFileLoader;
import com.tallezo.worksheet.controller.file.WmiWorksheetFileOpen;
import com.tallezo.worksheet.model.WmiWorksheetModel;
import com.tallezo.worksheet.model.WmiWorksheetPropertiesManager;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

/**
 * Launcher for Maple attachments.
 *
 */

public class MapleLauncher extends ExternalLauncher {

    /**
     * Set by launch before start, then read on this thread by run, by the load callable and by
     * createDocumentMonitor.
     */
    private File _file;
    private VmAttachment _attachment;

    @Override
    public void launch(File file, VmAttachment attachment)
    {
        // Delegates with wait set to false; the three-argument launch ignores the flag anyway.
        this.launch(file, attachment, false);
    }

    @Override
    public void launch(File file, VmAttachment attachment, boolean wait)
    {
        // The fields must be assigned before start. A Thread can be started only once, so a second
        // launch on the same instance throws IllegalThreadStateException.
        _file = file;
        _attachment = attachment;
        start();
    }

    /**
     *  Get the file being launched.
     * @return File
     */
    public File getFile()
    {
        return _file;
    }

    /**
     * Get the attachment being launched.
     *
     * @return VmAttachment
     */
    public VmAttachment getAttachment()
    {
        return _attachment;
    }

    /**
     * Writes the given value to Worksheets/AutoexecuteSecurity and returns the previous value, so
     * a caller can later restore it by passing that value back in.
     */
    private static String setAutoExecuteWarnSetting(String warnSetting){
        WmiWorksheetProperties properties = WmiWorksheetPropertiesManager.getInstance().getProperties();

        // save old setting
        String oldAutoexecuteSecuritySetting = properties.getProperty("Worksheets", "AutoexecuteSecurity", false);

        // apply the new setting
        properties.setProperty("Worksheets", "AutoexecuteSecurity", warnSetting, false);
        return oldAutoexecuteSecuritySetting;
    }

    @Override
    public void run()
    {
        // Built from _attachment and _file, so it relies on launch having set them first; the
        // monitor watches the temporary file and writes changes back into the attachment.
        DocumentMonitor monitor = createDocumentMonitor();
        String oldAutoexecuteSecuritySetting = null;
        boolean autoexecuteSettingChanged = false;
        try {
            WmiWorksheet worksheetApp = WmiWorksheet.getInstance();
            // Registered so it receives worksheet change events. It is started before the file is
            // opened, so its baseline timestamp is taken from the freshly exported file.
            worksheetApp.addWorksheetListener(monitor);
            monitor.start();

            // There is no worksheet manager, which means there is no worksheet GUI
            // Which means the current process is not a worksheet application
            if (worksheetApp.getWorksheetManager() == null) {

                //set the startupstragey
                WmiWorksheetStartupStrategy startupStrategy = (WmiWorksheetStartupStrategy) WmiWorksheetStartupStrategy.getInstance();

                // blocks the startup dialog.
                WmiStartupDialog.manualBlockShowOnStartup();
                // Create the worksheet manager
                startupStrategy.doStartup(new String[0]);
            }
            // autoexecuteSettingChanged tells the finally block that the old value must be
            // restored if anything after this point throws.
            oldAutoexecuteSecuritySetting = setAutoExecuteWarnSetting("skip no warn"); //$NON-NLS-1$
            autoexecuteSettingChanged = true;

		    // flag the load so we can wait for it to finish
		    WmiWorksheetFileLoader.setLoading(true);

            // start open file and wait for it to get opened
            Callable<WmiMathDocumentView> callWork = new Callable<WmiMathDocumentView>() {

                @Override
                public WmiMathDocumentView call() throws Exception {
                    return WmiWorksheetFileOpen.loadFile(_file);
                }

            };
            // invokeAndWait runs loadFile on the Swing event thread and blocks until it returns.
            // The loader flag set above may still be set at that point, which is why the loop
            // below polls it.
            FutureTask<WmiMathDocumentView> work = new FutureTask<WmiMathDocumentView>(callWork);
            SwingUtilities.invokeAndWait(work);
            // Polls every 100 ms until the loader clears its flag. An interrupt only restarts the
            // sleep, so the loop ends only when the flag is cleared.
            while(WmiWorksheetFileLoader.isLoading()){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // tried to sleep. did not work. try again...
                }
            }

            // If loadFile threw, get throws ExecutionException, and the outer catch prints it.
            WmiMathDocumentView docView = work.get();

            if (docView != null) {
                // The frame is needed both to restore a minimized window and to request focus
                // later. A window that is not a Frame counts as missing.
                Window window = SwingUtilities.windowForComponent(docView);
                final Frame win = window instanceof Frame ? (Frame) window : null;
                if (win != null) {
                    // For example, a state of ICONIFIED|MAXIMIZED_BOTH (1|6 = 7) passes this test,
                    // and the XOR clears only bit 1, leaving 6, so the window reopens maximized.
                    if ( ( win.getExtendedState() & Frame.ICONIFIED ) > 0 ){ // check for window state ICONIFIED ignoring other state options.)
                        // however if it is, we must remove that iconify flag.
                        win.setExtendedState( win.getExtendedState() ^  Frame.ICONIFIED); // to restore iconified window we XOR the extended state with ICONIFIED
                    }

                    // The cast assumes the loaded view's model is a worksheet model.
                    WmiWorksheetModel doc = (WmiWorksheetModel) docView.getModel();
                    if (doc != null) {
                        WmiAddressableContentManager manager = doc.getAddressableContentManager();
                        // update the model
                        WmiModelLock.writeLock(doc, true);
                        // The write lock taken just above is held for the whole scan and released
                        // in finally, whichever access exception occurs.
                        try {
                            boolean found = false;
                            // Every MapleSimECModel found is given the attachment's document, not
                            // just the first one. Each is marked dirty and followed by its own
                            // document update.
                            Collection models = manager.getComponentModels();
                            if (models != null) {
                                for (Iterator iter = models.iterator(); iter.hasNext();) {
                                    WmiAddressableContent object = (WmiAddressableContent) iter
                                            .next();
                                    if (object instanceof MapleSimECModel) {
                                        MapleSimECModel simModel = (MapleSimECModel) object;
                                        if (simModel != null) {
                                            simModel.setSimulationModel(_attachment.getDocument());
                                            doc.markDirty(simModel);
                                            doc.update(null);
                                            found = true;
                                        }
                                    }
                                }
                            }
                            // found stays false when there are no component models or none of them
                            // is a MapleSimECModel.
                            if (!found) {
                                WmiConsoleLog
                                        .logMessage(
                                                WmiConsoleLog.WmiMessageSeverity.ERROR,
                                                MapleLauncher.class,
                                                "Unable to set simulation model"); //$NON-NLS-1$
                            }
                        } catch (WmiNoReadAccessException e) {
                            // Each access exception is printed, and the lock is still released by
                            // the finally block.
                            e.printStackTrace();
                        } catch (WmiNoUpdateAccessException e) {
                            e.printStackTrace();
                        } catch (WmiNoWriteAccessException e) {
                            e.printStackTrace();
                        } finally {
                            WmiModelLock.writeUnlock(doc);
                        }
                    }else{
                        // log the incident
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR,
                                MapleLauncher.class,
                                "Could not find worksheet model"); //$NON-NLS-1$
                    }

                    // Restored before the autoexecute regions are re-run, so the re-run uses the
                    // previous setting. Clearing the flag prevents the finally block from
                    // restoring it a second time.
                    setAutoExecuteWarnSetting(oldAutoexecuteSecuritySetting);
                    autoexecuteSettingChanged = false;

                    // re-run the autoexecute regions of the loaded worksheet
                    WmiCommand command = null;

                    String name = "Edit.Execute.RepeatAutoexecute";
                    // A command registered under this name is used when available; otherwise a new
                    // WmiWorksheetEditAutoexecute is used.
                    Object instance = WmiCommandProxy.getCommandInstance(name);
                    if (instance != null) {
                        command = (WmiCommand) instance;
                    } else { // blindly attempt to get the action command
                        command = new WmiWorksheetEditAutoexecute();
                    }

                    // The document view is the event source, and the command name is the action
                    // command.
                    ActionEvent evt = new ActionEvent(docView, 0, name);
                    command.actionPerformed(evt);

                    // The focus requests are queued on the Swing event thread and run after events
                    // already pending there: first the frame, then the view.
                    SwingUtilities.invokeLater(new Runnable(){

                        @Override
                        public void run() {
                            win.requestFocus();
                            docView.requestFocus();
                        }

                    });
                }else{
                    // log the incident
                    WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR,
                            MapleLauncher.class,
                            "Could not find worksheet frame window"); //$NON-NLS-1$
                }
            } else {
                // log the incident
                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR,
                        MapleLauncher.class,
                        "Worksheet load failed, could not get a document view"); //$NON-NLS-1$
            }
        } catch (Throwable t) {
            // Any failure, including load errors wrapped by the future, is printed rather than
            // rethrown, and the thread then ends.
            t.printStackTrace();
        } finally {
            // Covers failures after the swap and the paths with no view or no frame, none of which
            // reach the in-line restore.
            if (autoexecuteSettingChanged) {
                setAutoExecuteWarnSetting(oldAutoexecuteSecuritySetting);
            }
        }
    }

    /**
     * Reads the fields, so it must run after launch has set them; subclasses may override it to
     * supply a different monitor.
     */
    protected DocumentMonitor createDocumentMonitor() {
        return new DocumentMonitor(_attachment, _file);
    }

}
