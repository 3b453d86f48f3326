package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.KernelProxy;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.util.StringTools;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.simulation.VmDataListener;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.connection.simulation.VmVisualizationDataListener;
import com.tallezo.visualmodeling.connection.simulation.VmZipcBlock;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSimulationOptions;
import com.tallezo.visualmodeling.plot.PlotConfig;
import com.tallezo.visualmodeling.plot.WindowConfig;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Initiates the series of actions required to launch a simulation.  Part of the work
 * is saving the current MapleSim model as Modelica, which is done on this thread.
 * <p>
 * The simulation process has been broken, roughly, into two halves.  The first half saves the
 * Modelica model.  The second half actually runs the simulation. 
 */
public class VmSimulationThread extends Thread {
    /**
     * Controls whether or not the the simulation process as been aborted 
     */
    private boolean abort = false;
    
    /**
     * Used to coordinate concurrent access to the <code>abort</code> flag from multiple threads. 
     */
    private final Object lock = new Object(); 
    
    /**
     * The Kernel ID for the thread, is set to an invalid value by default to ensure an error 
     * occurs when not set properly 
     */
    private int kernelID = -999; 
    
    /**
     * The command governing the simulation  
     */
    private VmSimulateCommand command;
    
    /**
     * The document view for which the simulation is being performed
     */
    private VmDocumentView docView;
    
    private VmMathEngine.VmEngineConnection connection;
    
    /**
     * Creates a new simulation thread for the specified document view and command
     * 
     * @param docView 
     *          the view in which the simulation will be launched
     * @param command 
     *          the command under which the simulation is being run 
     */
    public VmSimulationThread(VmDocumentView docView, VmSimulateCommand command) {
        // The engine connection is taken from the pool here, in the constructor, so every path
        // through run() must release it or hand it off; run() releases it unless partTwo reports
        // that results are still pending.
        this.command = command;
        this.connection = VmMathEngine.getConnection();
        this.kernelID = this.connection.getKernelID();
        // The connection is published as the current simulation connection, and run() clears it
        // again on every exit path, including the early return for a missing model.
        VmSimulateCommand.setSimulationConnection(this.connection);
        this.docView = docView;
        // The kernel ID in the thread name lets a thread be matched to its kernel, for example
        // "Simulation[3]".
        setName("Simulation[" + this.kernelID + "]");
    }
    
    /**
     * Accessor for the document view that was used to spawn this simulation thread
     * 
     * @return the document view in which this simulation is running 
     */
    public VmDocumentView getDocumentView() {
        return this.docView;
    }
    
    
    /**
     * Sends a command to the Maple Engine over this simulation's connection
     * 
     * @param command 
     *          the command to send to the Engine
     */

    private void sendCommand(String command) {
        this.connection.sendCommand(command);
    }
    
    /**
     * Aborts the simulation if it isn't yet finished
     */

    public void abortSimulation() {
        synchronized(lock) {
            // Only sets the flag; run() and partTwo poll isAborted() between steps, so an abort
            // takes effect at the next check rather than at once.
            this.abort = true;
        }
    }
    
    /**
     * Determines if this simulation has been aborted
     * 
     * @return <code>true</code> if the simulation has ben aborted
     */

    private boolean isAborted() {
        synchronized(lock) {
            return abort;
        }
    }

    /**
     * Reports that compiled simulation is unsupported, pointing to the install help page when the
     * install root can be found from the maple.bin.path property.
     */
    private void showNoCompilerError(){
        String msg = VisualModelerFrameWindow.INFO_DLG_RESOURCE_PKG.getStringForKey("No_Compiler_Support");
        
        String batchSubDir = "bin";
        
        String mapleBinDir = System.getProperty("maple.bin.path");
        File batchDir = new File(mapleBinDir);
        
        // Climbs out of directories whose names start with "bin", for example from
        // ".../bin.X86_64" to the install root, so the help page path is built from the root.
        while (batchDir.getName().startsWith(batchSubDir)){
            batchDir = batchDir.getParentFile();
            // Stops at the file system root; the message is then shown without the %1 placeholder
            // replaced.
            if (batchDir == null){
                break;
            }
        }

        if (batchDir != null){            
            String sep = System.getProperty("file.separator");

            String helpPagePath = batchDir.getAbsolutePath() + sep + "toolbox" + sep + "MapleSim" + sep + "Install.html";
            msg = msg.replace("%1", helpPagePath);
        }
        VisualModelerFrameWindow.getInstance().evaluationInfoUpdate(DagUtil.createNameDag(msg));


    } 
    
    /**
     * Checks whether the <code>VmSimulationOptions</code> can be used for a simulation,
     * e.g. a compiled simulation requires compiler support and the simulation time must be valid.
     * @param options the simulation options to check
     * @return <code>true</code> if the options are supported
     */
    private boolean testSimulationOptions(VmSimulationOptions options){
        // Null options count as unsupported; run() only calls this with non-null options.
        boolean supported = false;
        if (options != null){
            supported = true;
            if (options.isCompile()){
                // If the user chose the compiled simulation option, but compilation is not supported
                //  on this platform, we show an error and bail out
                if (!VmSimulateCommand.compilerSupported()){
                    supported = false;
                    showNoCompilerError();
                } else {
                    supported = true;
                }
            }
            
            if (supported){
                // The time is checked only when the compiler check passed, so at most one error
                // message is printed.
                supported = supported & command.testTime(options.getSimulationTime());
                if (!supported){
                    VisualModelerFrameWindow.getInstance().evaluationInfoUpdate(DagUtil.createNameDag("Invalid simulation time " + options.getSimulationTime()));
                }
            }
        }
        
        return supported;        
    }
    
    @Override
    public void run() {
        VisualModelerFrameWindow mainFrame = VisualModelerFrameWindow.getInstance();
        VmSimulation simulation = null;
        boolean useMatrixVisualization = false;
        int plotWinCount = 0;
        VmDocumentModel docModel = (VmDocumentModel)docView.getModel();
        // Without a model there is nothing to simulate, but the pooled connection still has to be
        // released.
        if (docModel == null) {
            // no model to simulate
            connection.release();
            VmSimulateCommand.setSimulationConnection(null);
            return;
        }
        
        mainFrame.evaluationInfoUpdate(DagUtil.createStringDag("==========================================================="));
        mainFrame.evaluationInfoUpdate(DagUtil.createStringDag(docModel.getModelName()));
        mainFrame.evaluationInfoUpdate(DagUtil.createStringDag("==========================================================="));
        
        // This local flag tracks failures found on this thread and hides the field of the same
        // name; isAborted() reads the field, which holds user aborts from other threads.
        boolean abort = false;
        String modelicaFilePath = "";
        String rootSubsystemName = "";
        VmSimulationOptions options = null;
        
        if (!isAborted()) {
            // before first message to engine
            sendCommand("INTERFACE_SIMULATION_STARTED();");
            VmZipcBlock.getWordSize();
            
            // The write lock is held while options are read, the simulation object is set up and
            // the Modelica file is saved, so the model cannot change in the middle; finally always
            // releases it.
            WmiModelLock.writeLock(docModel, true);
            
            try {
                options = docModel.getSimulationParameters();
                
                if (options != null){
                    abort = !testSimulationOptions(options);
                } else {
                    abort = true;
                }

                // don't bother writing the simulation file if the user cancels
                if (!abort && !isAborted()) {                    
                    rootSubsystemName = docModel.getDefaultRootSubsystemName();
                    if ( rootSubsystemName == null){
                        rootSubsystemName = "msim";
                    } else {
                        // trim off everything after the first space in the subsystem name
                        int spaceInd = rootSubsystemName.indexOf(" ");
                        // A space at index 0 is not trimmed, because only a positive index counts.
                        if (spaceInd > 0){
                            rootSubsystemName = rootSubsystemName.substring(0,spaceInd);
                        }
                    }
                    
                    // Names shorter than three characters get a suffix, for example "ab" becomes
                    // "abmsim".
                    if (rootSubsystemName.length() < 3){
                        rootSubsystemName += "msim";
                    }

                    // Prefixes "msim" when the name cannot start a Java identifier, for example
                    // "2stage" becomes "msim2stage".
                    if (!Character.isJavaIdentifierStart(rootSubsystemName.charAt(0))){
                        rootSubsystemName = "msim" + rootSubsystemName;
                    }

                    String prefix = docModel.getModelName();
                    // Japanese model names are not used in the temporary file name; "msim" alone
                    // is used as the prefix.
                    if (StringTools.isJapaneseText(prefix)){
                        prefix = "";
                    }
                    File modelicaFile = File.createTempFile(prefix + "msim", ".mo");
                    modelicaFilePath = modelicaFile.getAbsolutePath();
                    // The temporary .mo file is kept until the JVM exits, because the engine reads
                    // it later in partTwo.
                    modelicaFile.deleteOnExit();
                    
                    
                    simulation = command.createSimulationObject(docModel, connection, new VmKernelAdapter());

                    docModel.setActiveSimulation(simulation);
                    simulation.setAnimationModel(options.animate());

                    
                    if (options.getPlaybackTime() > 0.){
                        // Speed is simulation time over playback time, for example a 10 s
                        // simulation played over 5 s gives 2.0.
                        simulation.setRelativePlaybackSpeed((float) (options.getSimulationTime() / options.getPlaybackTime()));
                    } else {
                        // If the playback time is <= 0, just default to a speed of 1
                        simulation.setRelativePlaybackSpeed(1.0f);
                    }

                    
                    simulation.setRadius(options.getRadius());
                    
                    useMatrixVisualization = simulation.recordPortMapping(command.isPreviewCommand());

                    // Matrix visualization is used only when port mapping asks for it and the user
                    // enabled animation.
                    useMatrixVisualization 
                        = (useMatrixVisualization & options.animate());
                            
                    // Count how many plot windows will be created.
                    plotWinCount = getPlotWindowCount();
                    boolean noPlots = plotWinCount <= 0;

                    if (!isAborted()) {
                        if (noPlots && !useMatrixVisualization) {
                            // nothing to plot or animate
                            VmConsolePanel consolePanel = VisualModelerFrameWindow.getConsolePanel();
                            if (consolePanel != null) {
                                String emptyPlotMessage = consolePanel
                                .mapResourceKey(command.getEmptyMessageKey());
                        
                                StringTokenizer realTok = new StringTokenizer(emptyPlotMessage, "\n");
                                while (realTok.hasMoreTokens()) {
                                    consolePanel.addInfoMessage(DagUtil.createStringDag(realTok.nextToken()));
                                }
                                
                            }
                            // With no plots and no animation, the message is printed and the
                            // Modelica file is never written.
                            abort = true;
                        } else {
                            abort = !VmExportModelica.saveMODocument(docModel, modelicaFilePath);
                        }
                    }
                }
                
                // Clears the active simulation so that a cancelled or failed run leaves no
                // simulation attached to the document.
                if (abort || isAborted()) {
                    simulation = null;
                    docModel.setActiveSimulation(null);
                } 
            } catch (WmiNoReadAccessException r) {
                WmiErrorLog.log(r);
                abort = true;
            } catch (Error e){
                VmMessageDialog dialog = new VmMessageDialog("com.tallezo.visualmodeling.components.resources.Components");
                dialog.setTitle("Error.Dialog.Title");
                dialog.setMessage(e.getMessage());
                dialog.showDialog();
                abort = true;
            } catch (IOException io){
                // IO and write-access failures are only logged and do not set abort; run() then
                // goes on to partTwo only if a simulation object was created.
                WmiErrorLog.log(io);
            } catch (WmiNoWriteAccessException w){
                WmiErrorLog.log(w);
            } finally {
                WmiModelLock.writeUnlock(docModel);
            }
        }

        
        // cleanup and exit.
        boolean doNotRelease = false;
        // doNotRelease is true when plot or visualization commands are still using the connection,
        // so it is not returned to the pool here.
        if (!abort && !isAborted() && (simulation != null)) {
            doNotRelease = partTwo(docModel, simulation, rootSubsystemName, modelicaFilePath, options,
                    useMatrixVisualization);
            /*
             * The abort state is not tested again here; the results are persisted regardless.
             */
            
            if (doNotRelease) {
                final VmSimulation finalSimulation = simulation;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        command.persistResult(docModel, finalSimulation, getPlotWindowCount());
                        VmAttachmentsPalette.refreshTreeContents();
                    }
                };
                // Results are saved on a separate thread so that this thread can send the finish
                // message and return at once.
                new Thread(runnable, "Persist Results").start();
            }
        }
        
        // simulation is no longer running; this is sent before handling the abort
        // so that it is sent regardless
        sendCommand("INTERFACE_SIMULATION_FINISHED();");
        
        if (abort || isAborted()) {
            // Passes whether the failure came from this thread (true) or only from a user abort
            // (false).
            VisualModelerFrameWindow.endTask(abort);
        }
        
        if (!doNotRelease) {
            // cause the Kernel to be returned to the pool
            connection.release();
        }
        VmSimulateCommand.setSimulationConnection(null);

    }

    /**
     * Counts shown plot windows that have at least one non-empty plot; each window counts once.
     * Previews always give 0.
     */
    private int getPlotWindowCount() {
        int number = 0;
        // disable the number of plot windows if the simulation is being previewed
        // (all plots are hidden)
        if (!command.isPreviewCommand()) {
            VmDocumentModel doc = (VmDocumentModel)docView.getModel();
            for (WindowConfig windowConfig : doc.getPlotWindowConfig()) {
                if (windowConfig.getDisplayWindowState()) {
                    Iterator iterator = windowConfig.iterator();
                    if (iterator != null) {
                        while(iterator.hasNext()) {
                            PlotConfig plotConfig = (PlotConfig)iterator.next();
                            if ((plotConfig != null) && !plotConfig.isEmpty()) {
                                number++;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return number;
    }
    
    private boolean partTwo(VmDocumentModel docModel, VmSimulation simulation, String rootSubsystemName,
            String modelicaFilePath, VmSimulationOptions options, boolean visualize) {
        boolean doNotRelease = false;
        
        VisualModelerFrameWindow mainFrame = VisualModelerFrameWindow.getInstance();
        if (mainFrame != null) {
            mainFrame.setEvaluationError(false);
        }
        
        // mainFrame is used here without a null check, so it must exist when partTwo runs.
        String dataFilePath = 
            simulation.createDataRecord(rootSubsystemName, modelicaFilePath, options, mainFrame.getInfoLevel());
        if (dataFilePath == null || isAborted()) {
            // nothing to be used for 2D plotting or visualization ...
        
        } else {
            String plotCommand = command.get2DPlotCommand(simulation);
            
            String dynamicsCommand = null;
            
            if (visualize) {
                simulation.resolveVisualizationParameters();
                dynamicsCommand = simulation.get3DvisualizationCommand(options);
            }
            
            KernelProxy kernelProxy = KernelProxy.getInstance();
            // Checks the kernel again because the engine connection can be lost while the data
            // record is being created.
            if (isAborted() || !kernelProxy.isKernelConnectionValid(kernelID)) {
                // aborted or the kernel connection is no longer valid
           
            } else {
                VmVisualizationDataListener visualizationListener = simulation.getListener();
                if (visualizationListener != null) {
                    VmKernelAdapter parent = (VmKernelAdapter)visualizationListener.getParentListener();
                    if (parent != null) {
                        // this gate always needs to be toggled when parent is not null
                        synchronized(parent.getPlotWindowMonitor()) {
                            // Marks the plot window ready at once when there is no 2D plot
                            // command, so code waiting on this monitor does not block for a plot
                            // that never comes.
                            parent.setPlotWindowReady(plotCommand == null || plotCommand.length() == 0);
                        }
                    }
                }
                
                VmDataListener listener = new VmDataListener() {
                    
                    private Map<String, RequiredData> map = new HashMap<String, RequiredData>();
                    
                    public void notifyDataReady(VmSimulation modelSimulation) {
                        synchronized(this) {
                            this.notifyAll();
                        }
                    }

                    public Map<String, RequiredData> requiredPorts() {
                        return map;
                    }};
                    
                simulation.addDataListener(listener);
                
                // The listener's monitor is held before the commands are sent, so notifyDataReady
                // cannot call notifyAll before this thread is waiting; wait() releases the
                // monitor.
                synchronized(listener) {
                    if (plotCommand != null) {
                        doNotRelease = true;
                        
                        // Reads visualizationListener without a null check, so a plot command
                        // requires the simulation to have a listener.
                        if (visualizationListener.getParentListener() instanceof VmKernelAdapter) {
                            // save the window configuration associated with this document
                            ((VmKernelAdapter)visualizationListener.getParentListener()).setWindowConfigForNextPlot(docModel.getPlotWindowConfig());
                        }
                        connection.sendCommand(plotCommand, visualizationListener);
                    
                    }
                    
                    if (dynamicsCommand != null) {
                        doNotRelease = true;
                        
                        connection.sendCommand(dynamicsCommand, visualizationListener);
                        
                        try {
                            // Blocks this thread until the engine reports visualization data
                            // ready; an interrupt is only logged and the thread goes on.
                            listener.wait();
                        } catch (InterruptedException e) {
                            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmSimulationThread.class, e.getLocalizedMessage());
                        }
                    }
                }
            }
        }
        
        return doNotRelease;
    }
}
