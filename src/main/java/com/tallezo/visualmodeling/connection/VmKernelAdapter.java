/*
 * Receives kernel events and turns them into user-interface work: task-pane messages, license
 * dialogs, help-path updates, spreadsheet import and export replies, simulation task state, and
 * plot windows. processPlot hands each plot event to displayPlot on the Swing event thread.
 * displayPlot builds a worksheet model under write and update locks, wraps it in a new
 * VmPlotWindow, and adds that window to _plotWindowList. Shared state includes _plotWindowList,
 * the _plotWindowReady flag guarded by _plotWindowMonitor, and the static queueDialog,
 * s_lastPathDag and runNumber. setResultForView and setWindowConfigForNextPlot must be called
 * before displayPlot to take effect on that plot, while setResultForPersistence blocks until
 * displayPlot has attached its window listener.
 */
package com.tallezo.visualmodeling.connection;

import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.kernelresult.KernelErrorResult;
import com.tallezo.client.kernelresult.KernelStatusResult;
import com.tallezo.mathdoc.activation.WmiActivationManager;
import com.tallezo.mathdoc.activation.WmiLicenseHandler;
import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiDefaultViewFactory;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTableCellModel;
import com.tallezo.mathdoc.model.WmiTableModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DContext;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotException;
import com.tallezo.mathdoc.model.plot.PlotMainModel;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.model.plot.builders.PlotFactory;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.util.WmiUrlBrowser;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewBuilder;
import com.tallezo.mathdoc.view.plot.PlotMainView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.Slashifier;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.application.VisualModeler;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.components.VmMainViewDisplayControl;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmPlotWindow;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.connection.simulation.VmRegenerateSimulation;
import com.tallezo.visualmodeling.connection.simulation.VmVisualizationDataListener;
import com.tallezo.visualmodeling.controller.file.VmRegeneratePlotsDialog;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsMessage;
import com.tallezo.visualmodeling.controller.help.VmHelpNavigator;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.plot.ConfigUtils;
import com.tallezo.visualmodeling.plot.PlotConfig;
import com.tallezo.visualmodeling.plot.WindowConfig;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.components.PlotDocumentView;
import com.tallezo.worksheet.components.WmiWorksheetContextManager;
import com.tallezo.worksheet.connection.WmiWorksheetLicenseHandler;
import com.tallezo.worksheet.controller.insert.WmiWorksheetInsertTable;
import com.tallezo.worksheet.dialog.WmiProgressDialog;
import com.tallezo.worksheet.help.WmiHelpManager;
import com.tallezo.worksheet.help.database.WmiHelpDatabase;
import com.tallezo.worksheet.help.database.WmiHelpDatabaseException;
import com.tallezo.worksheet.io.WmiExcelUtils;
import com.tallezo.worksheet.model.WmiWorksheetModel;
import com.tallezo.worksheet.model.WmiWorksheetTableModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Overrides the KernelAdapter event callbacks. Most handlers return true, processStream returns
 * whether it recognised the stream, and the pass-through handlers return whatever the superclass
 * returns.
 */
public class VmKernelAdapter extends KernelAdapter 
{
    /** The resource bundle for Visual Modeling */
    private static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components"; //$NON-NLS-1$

    /**
     * displayPlot checks the first child of a plot DAG for a function with this name to decide
     * whether it must build a table of plots instead of a single plot.
     */
    private static final String ARRAYPLOT_DAG_NAME = "_PLOTARRAY";

    /**
     * Resource key for the task-pane text shown when the INTR stream arrives in
     * processComputationStateChange.
     */
    private static final String KERNEL_INTERRUPTED_MESSAGE = "Kernel_Interrupted_Message";
    /**
     * When true, updateHelpPath writes an info line to the console for every help store it adds.
     */
    private static boolean REPORT_HELP_PATH = false;
    
    /**
     * Error text containing this substring is still shown in the task pane, but it does not set
     * the frame window's evaluation-error flag.
     */
    private static final String NO_PROBES_SPECIFIED_ERROR = "no probes specified";

    /**
     * The four size constants below are used only by calculatePlotWindowWidth and
     * calculatePlotWindowHeight, which cap the cell area and then add a border.
     */
    private static final int MAXIMUM_PLOT_WINDOW_WIDTH = 800;

    private static final int MAXIMUM_PLOT_WINDOW_HEIGHT = 600;

    private static final int MINIMUM_PLOT_CELL_SIZE = 200;

    private static final int HORIZONTAL_PLOT_BORDER_SIZE = 35;

    private static final int VERTICAL_PLOT_BORDER_SIZE = 55;

    /**
     * Warnings whose parsed level is at or below this value are shown, and higher levels are
     * dropped.
     */
    private static final int THRESHOLD_WARINING_LEVEL = 3;

    // provide a way to wait for network license requests to be fulfilled.
    private static WaitingForNetworkLicenseDialog queueDialog = null;

    /**
     * Appended to default plot titles, and incremented only when a default title is actually
     * built, so the first untitled plot gets [1] and the next [2].
     */
    private static int runNumber = 1;
    
    /**
     * Remembers the last help-path DAG so that updateHelpPath skips a DAG that equals it, avoiding
     * adding the same help stores again.
     */
    private static Dag s_lastPathDag = null;
    
    /**
     * Written in release and read in showKernelMessage, both under this object's monitor, so a
     * dialog already queued is not shown after release.
     */
    private boolean released = false;
    
    /**
     * Loaded lazily by getStringForKey on its first call.
     */
    private static WmiResourcePackage _resources = null;

    // status messages are logged to the console only when this system property is set to true
    private static boolean logStatus = System.getProperty("report.status.messages") != null
            && Boolean.valueOf(System.getProperty("report.status.messages"));
    
    /**
     * When null, getFrameWindow falls back to the application-wide frame window.
     */
    private VmFrameWindow _frameWindow = null;
    /**
     * Set by setResultForView, then used by displayPlot for the window title and handed to that
     * window's PlotWindowListener.
     */
    private VmResultModel _result;
    /**
     * Each displayPlot call adds its window here; a window is removed again only on the
     * cancelled-regeneration path.
     */
    private List<VmPlotWindow> _plotWindowList = new ArrayList<VmPlotWindow>();
    /**
     * Guarded by _plotWindowMonitor. displayPlot sets it to true and calls notifyAll, which
     * releases a thread waiting in setResultForPersistence.
     */
    private boolean _plotWindowReady = false;
    private Object _plotWindowMonitor = new Object();
    /**
     * Turned on by either simulation stream in processStream; nothing in this class turns it off
     * again.
     */
    private boolean _reportWarnings = false;
    /**
     * When true, debug prints every event's stream name and DAG to standard output.
     */
    private static boolean DEBUG = false;
    
    public boolean isReleased(){
        return released;
    }
    
    /**
     * Exposed so that callers can synchronize on the same object that guards _plotWindowReady.
     */
    public Object getPlotWindowMonitor(){
        return _plotWindowMonitor;
    }
    
    public boolean isPlotWindowReady(){
        return _plotWindowReady;
    }
    /**
     * Writes the flag without taking the monitor and without notifying waiters; waiters in
     * setResultForPersistence are woken only by notifyAll inside displayPlot.
     */
    public void setPlotWindowReady(boolean ready){
        _plotWindowReady = ready;
    }
    
    
    /**
     * An explicitly set window wins; otherwise the shared instance is used.
     */
    protected VmFrameWindow getFrameWindow(){
        if (_frameWindow == null){
            return VisualModelerFrameWindow.getInstance();
        }
        return _frameWindow;
    }

    protected void setFrameWindow(VmFrameWindow window){
        _frameWindow = window;
    }

    protected static String getStringForKey(String key){
        if (_resources == null){
            _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
        }
        return _resources.getStringForKey(key);
    }

    /**
     * The dialog is built on the calling thread, but it is shown later on the event thread, and
     * only if release has not been called by then.
     */
    protected void showKernelMessage(String title, String message, final int type){
        final VmMessageDialog dlg = new VmMessageDialog(
                RESOURCES, getFrameWindow());
        dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setMessageType(type);

        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                boolean show;
                // Reads the flag under the same lock that release uses, so the check sees the
                // latest value.
                synchronized(VmKernelAdapter.this){
                    show = !released;
                }
                if (show){
                    dlg.show();
                }
            // schedule the reset of the task status on the event queue so that 
            // it comes after the display of the dialog
                getFrameWindow().endCommandEvaluation();
            }
        });
    } // showKernelMessage()
    
    /**
     * Marks this adapter as released, so that pending kernel messages are no longer shown.
     */
    public synchronized void release(){
        this.released = true;
    }

    /**
     * Must be set before the matching displayPlot runs, because displayPlot reads it for the title
     * and the window listener.
     */
    public void setResultForView(VmResultModel model){
        _result = model;
    }
    
    /**
     * Blocks until displayPlot, or its cancel path, sets _plotWindowReady. It then gives the model
     * to every PlotWindowListener that has no result yet and leaves already-bound listeners alone.
     * If it is called on the event thread while processPlot's queued displayPlot is still pending,
     * it waits forever, because displayPlot needs that same thread to run.
     */
    public void setResultForPersistence(VmResultModel model){
        synchronized(_plotWindowMonitor){
            try {
                // The loop re-checks the flag after each wake-up, so a wake-up without notifyAll
                // does not let the method continue early.
                while (!_plotWindowReady){
                    _plotWindowMonitor.wait();
                }
                for (Iterator iter = _plotWindowList.iterator(); iter.hasNext();){
                    VmPlotWindow plotWindow = (VmPlotWindow)iter.next();
                    WindowListener[] listeners = plotWindow.getWindowListeners();
                    for (WindowListener listener : listeners) {
                        if (listener instanceof PlotWindowListener){
                            PlotWindowListener plotListener = (PlotWindowListener)listener;
                            if (plotListener.getResult() == null){
                                plotListener.setResult(model);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                WmiErrorLog.log(e);
            }
        }
    }
    
    /**
     * EVALEND ends the running command in the frame window, and INTR shows the localized
     * interrupted message in the task pane; other stream names change nothing.
     */
    public boolean processComputationStateChange(KernelEvent event){
        debug(event);
        String streamName = event.getStreamName();
        if ("EVALEND".equals(streamName)){
            VmFrameWindow frameWindow = getFrameWindow();
            if (frameWindow != null) {
                frameWindow.endCommandEvaluation();
            }
        } else if ("INTR".equals(streamName)){
            VmFrameWindow frameWindow = getFrameWindow();
            if (frameWindow != null) {
                frameWindow.evaluationInfoUpdate(DagUtil.createStringDag(getStringForKey(KERNEL_INTERRUPTED_MESSAGE)));
            }
        } 
        
        return true;
    }
    
    /**
     * Event type 22 marks a startup failure on the license handler and shows the license error
     * dialog. Otherwise, when connected and the event carries a DAG, the parsed error text goes to
     * the task pane and usually sets the evaluation-error flag. In every case the finally block
     * ends the current task.
     */
    public boolean processError(KernelEvent event){
        debug(event);
        try {
            VmFrameWindow frameWindow = getFrameWindow();
	        if (event.getType() == 22) {
	            // A startup failure is presented to the user as a license problem.
	        	WmiLicenseHandler licenseHandler = WmiLicenseHandler.getInstance();
				// If no handler instance exists, a worksheet license handler is created only to
				// record the failure.
				if (licenseHandler == null) {
				    licenseHandler = new WmiWorksheetLicenseHandler();
				}
				licenseHandler.markStarupFailure();
				VmKernelAdapter.showLicenseErrorDialog();
	        } else if (VisualModelerFrameWindow.isConnected()
	        		&& event.getDag() != null) {
	            KernelErrorResult.FormattedErrorMessage errorMessage = KernelErrorResult.parseErrorMessage(event);
	            frameWindow.evaluationInfoUpdate(DagUtil.createStringDag(errorMessage.getText()));
	            
	            String errorText = errorMessage.getText();
	            // A null error text also leaves the evaluation-error flag unset.
	            if (errorText != null && errorText.indexOf(VmKernelAdapter.NO_PROBES_SPECIFIED_ERROR) == -1){
	                frameWindow.setEvaluationError(true);
	            }
	        }
        }
        // Make sure we always end the task that is now in progress, even if the display above
        // does fail.  Otherwise, we run the risk of getting the UI locked in the progress dialog.
        finally {
            VisualModelerFrameWindow.endTask(true);
        }
        
        return true;
    }

    /**
     * Takes the default message from the activation resource package and the title from this
     * package's resources.
     */
    public static void showLicenseErrorDialog()
    {
        VmKernelAdapter.showLicenseErrorDialog(
                WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.activation.resources.Activation").getStringForKey("STARTUP_ERROR_MESSAGE"), //$NON-NLS-1$ //$NON-NLS-2$
                VmKernelAdapter.getStringForKey("Startup_Error_Title")); //$NON-NLS-1$
    }

    /**
     * Only the message is given here; the title comes from this package's resources.
     */
    public static void showLicenseErrorDialog(String message)
    {
        VmKernelAdapter.showLicenseErrorDialog(message,
                VmKernelAdapter.getStringForKey("Startup_Error_Title")); //$NON-NLS-1$
    }

    /**
     * Each pair of backslashes is cut to one before slashify runs. Example: four backslashes in a
     * row become three after the first delete, the search resumes one past that spot, and a second
     * delete leaves two.
     */
    public static void showLicenseErrorDialog(String message, String title)
    {
        // Slashify the message text, ensuring that backslashes are
        // skipped.  This prevents valid escapes from being changed.
        StringBuffer msgBuffer = new StringBuffer(message);

        // Now walk through removing the top backslashes.
        int backSlashIndex;
        int originalBackSlashIndex = 0;
        while((backSlashIndex = msgBuffer.indexOf("\\\\", originalBackSlashIndex)) > -1) { //$NON-NLS-1$
            // remove the first of the double backslashes.  This will shift
            // the second backslash up into the first index.  Increment to
            // the next index.
            msgBuffer.delete(backSlashIndex, backSlashIndex+1);
            // Starting one past the deleted position skips the surviving backslash, so it cannot
            // pair with the next character and be removed as well.
            originalBackSlashIndex = backSlashIndex+1;
        }
        message = Slashifier.slashify(msgBuffer.toString());
        final WmiMessageDialog msg = new VmLicenseDialog(title, message);

        // Keep the dialog above other windows so that the user sees it.
        msg.setAlwaysOnTop(true);
        
        // invokeAndWait throws an Error when called on the event thread, so in that case the
        // dialog is shown directly.
        if (EventQueue.isDispatchThread()) {
            msg.show();
        }
        else {
            try {
                // Blocks the calling thread until show returns on the event thread.
                SwingUtilities.invokeAndWait(new Runnable(){
                    public void run()
                    {
                        msg.show();
                    }
                });
            } 
            catch (InterruptedException e1) {
                // On either exception the stack trace is printed and the method returns without
                // showing anything more.
                e1.printStackTrace();
            } 
            catch (InvocationTargetException e1) {
                e1.printStackTrace();
            }
        }
    }
    
    /**
     * Passes the kernel's call DAG to WmiExcelUtils.importExcel with no model. A reply is attached
     * to the event only when importExcel returns a non-null DAG, but the event counts as handled
     * either way.
     */
    public boolean processExcelImport(KernelEvent event) {
        // an excel import has occurred, so build a Dag of the results
        // and return them to the kernel
        Dag responseDag = null;
        Dag callDag = event.getDag();

        // No model is passed to the import
        responseDag = WmiExcelUtils.importExcel(callDag, null);
        if (responseDag != null) {
            event.setResponseAsDag(responseDag);
        }

        return true;
    }

    /**
     * Export needs a model, so a fresh empty WmiWorksheetModel is created for each call. As with
     * import, a reply is set only when the result is non-null.
     */
    public boolean processExcelExport(KernelEvent event) {
            // an excel export has occurred, so build a Dag of the results
            // and return them to the kernel
            Dag responseDag = null;
            Dag callDag = event.getDag();

            //Call to export does not have a model set, so pass in a WmiWorksheetModel
            WmiWorksheetModel model = new WmiWorksheetModel();
            responseDag = WmiExcelUtils.exportExcel(callDag, model);
            if (responseDag != null){
                event.setResponseAsDag(responseDag);
            }

            return true;
        }
    
    /**
     * Prints "stream : dag" only when DEBUG is on. String.valueOf makes a missing stream name
     * print as "null".
     */
    private void debug(KernelEvent event){
        if (DEBUG){
            String stream = String.valueOf(event.getStreamName());
            String contents = DagBuilder.lPrint(event.getDag());
            StringBuffer text = new StringBuffer(stream);
            text.append(" : ").append(contents);
            System.out.println(text);
        }
    }

    /**
     * Notify the user that their license was granted.
     */
    private void processNetworkLicenseAvailable(){
        VisualModelerFrameWindow.markConnected();

        if (queueDialog == null) {
            // no dialog showing. 
            return;
        }

        boolean update = true;

        // Checks and hides under the AWT tree lock, so the visibility test and the hide happen
        // together.
        synchronized (queueDialog.getTreeLock()) {
            if (queueDialog.isVisible()) {
                queueDialog.hide(true);
                update = false;
            }
        }
        queueDialog = null;
        if (update) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    final VmMessageDialog dialog = new VmMessageDialog(RESOURCES);
                    dialog.setMessageType(103);
                    dialog.setTitle("Connected.title"); //$NON-NLS-1$
                    dialog.setMessage("Connected.message"); //$NON-NLS-1$
                    dialog.setVisible(true);
                }
            });
        }
    }

    /**
     * Creates the waiting dialog only the first time a queued reply arrives, and shows it later on
     * the event thread. It then sleeps on the thread that delivered the event, so each queued
     * reply holds that thread for five seconds.
     */
    private void processNetworkLicenseQueued(){
        if (queueDialog == null) {
            // show the dialog
            queueDialog = new WaitingForNetworkLicenseDialog();
            
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    queueDialog.setVisible(true);
                }
            });
        }

        // Sleep for 5 seconds before the license is checked again
        try {
            Thread.sleep(5000);
        }
        catch (InterruptedException ignore) {
        }        
    }

    public boolean processLicense(KernelEvent event){
        debug(event);
        Dag dag = event.getDag();
    
        WmiLicenseHandler licenseHandler = null;
        // The null check and the creation of a handler run under the shared license lock;
        // checkLicense itself runs after the lock is released.
        synchronized(VmLicenseHandler.getLicenseLock()) {
            licenseHandler = WmiLicenseHandler.getInstance();
            if (licenseHandler == null) {
                licenseHandler = new VmLicenseHandler();
            }
        }
        // check the license
        int status =  licenseHandler.checkLicense(dag);
        
        // For case 1, processNetworkLicenseAvailable runs before the handler sees the event, so
        // the connected state is marked first. Any other status value is ignored.
        switch (status) {
        case 1:
            // the license request was granted. do the right thing for the user
            this.processNetworkLicenseAvailable();
            // Provide this possibly newly-instantiated handler with the server's reply.
            licenseHandler.processLicense(event);

            break;
        case 2:
            // the license request was queued notify the user as appropriate
            this.processNetworkLicenseQueued();
            break;
        default:
            break;
        }
        
        return true;
    }
    
    /**
     * Does nothing unless the report.status.messages property enabled logStatus and the event type
     * is 2. The three parsed numbers fill the labels in order, giving a console line such as
     * "Bytes used: 12.5 MB Memory allocated: 40.0 MB Time: 3.2".
     */
    public boolean processStatus(KernelEvent kernelEvent) {
        debug(kernelEvent);
        if (logStatus){
            if (kernelEvent.getType() == 2){
                // Attempt to parse and thus log the status message.
                float[] statusInfo = new float[3];
                KernelStatusResult.parseStatusMessage(kernelEvent.getText(), statusInfo);
                StringBuffer msgBuffer = new StringBuffer();
                msgBuffer.append("Bytes used: ").append(statusInfo[0]).append(" MB ");
                msgBuffer.append("Memory allocated: ").append(statusInfo[1]).append(" MB ");
                msgBuffer.append("Time: ").append(statusInfo[2]);
    
                Dag stringDag = DagUtil.createStringDag(msgBuffer.toString());
                VisualModelerFrameWindow.getConsolePanel().addInfoMessage(stringDag);
            }
        }

        return true;
    }

    /**
     * Only the INFO stream reaches the task pane; text on any other stream is dropped, but the
     * event is still reported as handled.
     */
    public boolean processText(KernelEvent kernelEvent)
    {
        debug(kernelEvent);
        if("INFO".equals(kernelEvent.getStreamName())) {
            //This event information updates the task pane.
            getFrameWindow().evaluationInfoUpdate(kernelEvent.getDag());
        }
        return true;    	
    } // processText()

    
    /**
     * Acts only on a DAG of type 29. If its first child is of type 8, its string picks the action:
     * "setpath" updates the help path, and any other command goes to the help manager. The status
     * panel is then re-initialized on the event thread for every type-29 DAG, even when no command
     * matched.
     */
    public boolean processHelp(KernelEvent he){
    	
        debug(he);
        
        if(he != null) {
            Dag dag = he.getDag();
            if(dag != null && dag.getType() == 29) {
                Dag hd = dag.getChild(0);
                if (hd != null){
                    if( hd.getType() == 8) {
                        String cmd = (String)hd.getData();
                    
                        if ("setpath".equals(cmd)){ //$NON-NLS-1$
                            updateHelpPath(dag);
                        } else {
                            WmiHelpManager.getInstance().processHelp(he);
                        }
                    }
                }
                
                Runnable onEDT = new Runnable() {
                    public void run() { 
                        VmMainViewDisplayControl statusPanel = VisualModelerFrameWindow.getControlAndStatusPanel();
                        if (statusPanel != null){
                            statusPanel.initialize();
                        }
                    } 
                };
                
                // Runs at once on the event thread, and is queued otherwise, so the panel is
                // always touched on the event thread.
                if( SwingUtilities.isEventDispatchThread() ) {
                    onEDT.run();
                } else {
                    SwingUtilities.invokeLater(onEDT);
                }
            }
        }
        
        return true;
    } // processHelp()
    
    /**
     * Whitespace-separated names. updateHelpPath splits them and adds any help path that contains
     * one of them as a substring. Subclasses can override this list.
     */
    protected String getHelpPathName(){
        return "StdWsMapleSim StdWsControlDesign StdWsLabVIEWConnector StdWsdSPACEConnector StdWsMapleSimConnector StdWsTireComponentLibrary";
    }
    
    /**
     * Skips the work when the DAG equals the last one handled. Otherwise every string child after
     * index 0 is registered with the navigator, and is also added to the help database once for
     * each name it contains. A path matching two names is therefore added twice.
     */
    private void updateHelpPath(Dag dag){
        // add the help databases whose paths contain one of the help path names
        WmiHelpDatabase helpDB = WmiHelpDatabase.getInstance();

        List paths = new ArrayList();
        
        if (s_lastPathDag == null || !s_lastPathDag.equals(dag)){
            s_lastPathDag = dag;
    
            String names = getHelpPathName();
            StringTokenizer nameTokens = new StringTokenizer(names);
            while(nameTokens.hasMoreTokens()){
                paths.add(nameTokens.nextToken());
            }
    
            int length = s_lastPathDag.getLength();
            for (int index = 1; index < length; index++) { // start at 1 to skip IDENT
                Dag pathDag = s_lastPathDag.getChild(index);
                // Only children of type 7 are read as path strings, and the rest are skipped.
                if (pathDag != null && pathDag.getType() == 7){
                    String path = (String)pathDag.getData();
                    if (path != null){
                        VmHelpNavigator.addDBStore(path);
                        // iterate through our paths and if one matches, add it to the list
                        for (Iterator iter = paths.iterator(); iter.hasNext();){
                            String name = (String)iter.next();
                            if (path.indexOf(name) >= 0){
                                try {
                                    helpDB.addDatabaseStore(path);
                                    if (REPORT_HELP_PATH){
                                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmKernelAdapter.class,
                                                "Added " + path + " to help search");
                                    }
                                } catch (WmiHelpDatabaseException ex) { 
                                    WmiErrorLog.log(ex);
                                }
                            }
                        }
                    }
                }
            }
            
            // prune the database to set a preferred language
            VmHelpNavigator.applyLanguagePruning();
        }

    }
    
    
    /**
     * Process a plot.
     */
    public boolean processPlot( final KernelEvent event )
    {
        SwingUtilities.invokeLater(new Runnable(){ 
            public void run(){
                displayPlot(event, 2, null);
            }
        });
        return true;
    }
    
    /**
     * Must run on the event thread, since it creates and shows Swing windows. It picks a window
     * config, builds the plot model under locks, titles, sizes, centers and shows a new window,
     * and finally ends the current command. The window is added to _plotWindowList before any
     * content is built, so setResultForPersistence sees it once woken.
     */
    public void displayPlot(KernelEvent event, int dagType, String configFileName)
    {
        Dag plotDag = event.getDag();
        WindowConfig currentWindowConfig = null;
        // Takes configs until it finds one marked to be displayed. If the iterator runs out on an
        // unmarked one, that config is still used for the name; if nothing is left, the value is
        // null.
        while ( _iterator != null && _iterator.hasNext() ) {
            currentWindowConfig = _iterator.next();
            if (currentWindowConfig.getDisplayWindowState()){
                break;
            }
        }
        
        WmiMathDocumentView activeView = VisualModelerFrameWindow.getActiveDocument();
        WmiModel activeDocumentModel = activeView != null ? activeView.getModel() : null;
        // Stays empty unless the active document is a VmDocumentModel, in which case the default
        // title includes its model name.
        String plotTitle = "";
        if (activeDocumentModel instanceof VmDocumentModel){
            plotTitle = ((VmDocumentModel)activeDocumentModel).getModelName(); 
        }

        boolean containsTable = false;
        Dag[] children = plotDag.getChildrenAsArray();
        WmiModel plotModel = null;
        
        WmiMathDocumentModel worksheetModel = new WmiMathDocumentModel();
        PlotDocumentView pdv = new VmPlotWindow.VmPlotView(worksheetModel, new VmPlotFactory());
        
        VmPlotWindow newWindow = createPlotWindow( pdv );
        _plotWindowList.add(newWindow);
        WmiWorksheetContextManager contextManager = new VmPlotContextManager();
        contextManager.setStatusBarContextListener( newWindow );
        pdv.setContextManager(contextManager);
        
        // Both locks are taken before the model is changed and released in reverse order in the
        // finally block, which also runs on the early return below.
        WmiModelLock.writeLock( worksheetModel, true );
        WmiModelLock.updateLock( worksheetModel, true );
        try{
            if (children.length > 0 && DagUtil.isFunctionNamed(children[0], ARRAYPLOT_DAG_NAME)) {
                // separatePlots fills these as {rows, columns}; they stay {0, 0} for an empty plot
                // list.
                int[] dimensions = {0, 0}; // height of table, width of table
                ArrayList<WmiModel> plotArray = separatePlots(children[0], worksheetModel, dimensions);
                // Regenerated simulations get extra handling: empty plots may be dropped or the
                // user may stop plotting, and new variables are highlighted.
                if(event.getSource() instanceof VmVisualizationDataListener && 
                        ((VmVisualizationDataListener)event.getSource()).getSimulation() instanceof VmRegenerateSimulation){
                    // use a dialog to warn the user and provide options if there are empty plots
                    boolean selectedSimulate = false;
                    VmRegenerateSimulation regenSim = (VmRegenerateSimulation)((VmVisualizationDataListener)event.getSource()).getSimulation();
                    
                    List<Boolean> variableChanges = new ArrayList<Boolean>();
                    List originalVariables = regenSim.getOriginalVariableList();
                    List currentVariables = regenSim.getVariableList();

                    // One flag per current variable, true when the variable was not in the
                    // original run. Example: original [x, y] and current [x, z, y] give [false,
                    // true, false].
                    for (int j = 0; j < currentVariables.size(); j++){
                        if (originalVariables.contains(currentVariables.get(j))){
                            variableChanges.add(false);
                        } else {
                            variableChanges.add(true);
                        }
                    }
                    // On cancel, the window is removed and disposed, and _plotWindowReady is still
                    // set and notified, so a thread in setResultForPersistence does not wait
                    // forever. The return then skips every step below.
                    if (!processRegeneratedVariables(event, dimensions, plotArray, regenSim, variableChanges )){
                        _plotWindowList.remove(newWindow);
                        synchronized(_plotWindowMonitor){
                            _plotWindowReady = true;
                            _plotWindowMonitor.notifyAll();
                        }
                        newWindow.dispose();
                        getFrameWindow().endCommandEvaluation();
                        return;
                    }
                    plotModel = WmiWorksheetInsertTable.createTable(worksheetModel, dimensions[0], dimensions[1], plotArray);
                    
                    WmiWorksheetTableModel table = (WmiWorksheetTableModel)plotModel;
                    
                    // highlight the cells of variables that were not in the original simulation
                    int j = 0;
                    // Walks the cells in table order, with j matching the trimmed variableChanges
                    // list. Cells past the end of that list, such as padding cells, are never
                    // highlighted.
                    for (Iterator iter = new WmiTableModel.WmiTableCellIterator(table); iter.hasNext(); ){
                        WmiTableCellModel cell = ((WmiTableModel.WmiTableCellIteratorNode)iter.next()).getCell();
                        if (j < variableChanges.size() && variableChanges.get(j)){
                            cell.addAttribute("fillcolor", "[252,252,243]");
                            cell.addAttribute("backgroundstyle", 1);
                        }
                        j++;
                    }
                } else { // regular plotArray
                    plotModel =  WmiWorksheetInsertTable.createTable(worksheetModel, dimensions[0], dimensions[1], plotArray);
                }
            }
            else { // must have a single plot
                plotModel = createPlotModel( plotDag, worksheetModel );
            }
            // A table result later gets a 600 by 700 minimum window size.
            containsTable = (plotModel instanceof WmiTableModel);
            worksheetModel.appendChild( plotModel );
            worksheetModel.update(null);
        }
        catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
        catch (NullPointerException e) {
            WmiErrorLog.log(e);
        }
        catch (PlotException e) {
            WmiErrorLog.log(e);
        }
        catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        }
        finally {
            WmiModelLock.updateUnlock( worksheetModel );
            WmiModelLock.writeUnlock( worksheetModel );
        }
        
        VmFrameWindow frameWindow = getFrameWindow();
        String plotName;
        // A result's display name comes first. Next is a default of frame title, ":", model name
        // and run number, such as "Frame:Model [3]". A chosen window config's name is used last.
        if (_result != null ){
            plotName =  _result.getDisplayName();
        } else if  (currentWindowConfig == null){
            plotName = frameWindow.getWindowTitle() + ":" + plotTitle + " ["+ runNumber++ + "]";
        } else {
            plotName =  currentWindowConfig.getWindowName();
        }
        
        newWindow.setTitle(plotName);
       
        Image iconImage = this.getPlotWindowIcon();
        newWindow.setIconImage(iconImage);
       
        // The vertical scrollbar is always shown; the horizontal one appears only when the content
        // is wider than the view.
        JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getHorizontalScrollBar().setUI(new VmScrollBarUI());
        scrollPane.getVerticalScrollBar().setUI(new VmScrollBarUI());
        scrollPane.getViewport().add(pdv);
       
        final int minimumPlotWindowWidth = 600;
        final int minimumPlotWindowHeight = 700;
        // A resize narrower than 600 is pushed back to 600 wide, keeping the current height, and
        // only a partial invalidate is done. Other sizes invalidate the whole view. Example:
        // dragging to 450 by 500 resets the window to 600 by 500.
        newWindow.addComponentListener(new ComponentAdapter(){
            public void componentResized(ComponentEvent e){
                try {
                    boolean widthChanged = false;
                    Dimension size = e.getComponent().getSize(); 
                    if (size.width < minimumPlotWindowWidth){
                        size = new Dimension(minimumPlotWindowWidth, newWindow.getHeight());
                        widthChanged = true;
                    }
                    newWindow.setPreferredSize(size);
                    newWindow.setSize(size);
                    if (widthChanged) {
                        pdv.invalidate(1);
                    } else {
                        pdv.invalidateAll(pdv);
                    }
                    pdv.layoutView();
                }
                catch (WmiNoReadAccessException e1) {
                    WmiErrorLog.log(e1);
                }
            }
        });
        
        // The listener is added and the flag set under the monitor, so a woken
        // setResultForPersistence always finds this window's listener.
        synchronized(_plotWindowMonitor){
            newWindow.addWindowListener(new PlotWindowListener(_result));
            _plotWindowReady = true;
            _plotWindowMonitor.notifyAll();
        }
        
        // Table plots get both sizes before pack, so pack starts from 600 by 700.
        if (containsTable){
            newWindow.setMinimumSize(new Dimension(minimumPlotWindowWidth, minimumPlotWindowHeight));
            newWindow.setPreferredSize(new Dimension(minimumPlotWindowWidth, minimumPlotWindowHeight));
        }
        newWindow.getContentPane().add(scrollPane, BorderLayout.CENTER);
        // The view is invalidated and laid out after pack, so it sees the packed window size.
        newWindow.pack();
        try {
            pdv.invalidateAll(pdv);
            pdv.layoutView();
        }
        catch (WmiNoReadAccessException e1) {
            WmiErrorLog.log(e1);
        }
        // Centers the plot over the frame. Example: a frame at (100, 50) sized 1200 by 900 and a
        // plot 600 by 700 give (400, 150). A plot larger than the frame gets an offset above or
        // left of it.
        Rectangle bounds = frameWindow.getBounds(); 
        Dimension plotSize = newWindow.getSize();
        Point newPlotLoc = frameWindow.getLocation();
        newPlotLoc.setLocation(newPlotLoc.x + (bounds.width - plotSize.width)/2, 
                newPlotLoc.y + (bounds.height - plotSize.height)/2);
        newWindow.setLocation(newPlotLoc);
        
        newWindow.setVisible(true); 
          
        // Ends the command only after the window is visible, so the busy state covers the whole
        // build.
        frameWindow.endCommandEvaluation();  
    
    } //displayPlot()

    /**
     * A plot counts as empty when every value from getDataExtents(0) is NaN. Plots are matched to
     * variable names by position. If any are empty, the user is asked how to go on. The empty
     * positions are then removed from variableChanges in every case.
     */
    private boolean processRegeneratedVariables(KernelEvent event,
            int[] dimensions, List<WmiModel> plotArray, VmRegenerateSimulation sim, List<Boolean> variableChanges) throws WmiNoReadAccessException {
        boolean continuePlot = true;
        List variableNames = sim.getVariableList();
        List<String> emptyVariableNames = new ArrayList<String>();
        List<WmiModel> emptyPlotModels = new ArrayList<WmiModel>();
        List<Integer> emptyPlotIndex = new ArrayList<Integer>();
        
        boolean dataIsEmpty; 
        int index = 0;
        for (Iterator contentIter = plotArray.iterator(); contentIter.hasNext(); index++){
             WmiModel plotModel = (WmiModel)contentIter.next();
            double[] bounds = ((AbstractPlotModel)plotModel).getDataExtents(0);
            dataIsEmpty = true;
            for (double d : bounds) {
                if (!Double.isNaN(d)) {
                    dataIsEmpty = false;
                    break;
                }
            }
            if (dataIsEmpty){
                emptyVariableNames.add((String)variableNames.get(index));
                emptyPlotModels.add(plotModel);
                emptyPlotIndex.add(index);
            }
        }
        
        if (emptyVariableNames.size() > 0){
            continuePlot = displayEmptyPlotsDialog(dimensions, plotArray, emptyVariableNames, emptyPlotModels);
        }
        
        // Removes from the highest index down, so earlier removals do not shift later ones.
        // Example: empty positions 1 and 3 remove 3 first, then 1. intValue selects remove by
        // position rather than by object.
        for (int i = emptyPlotIndex.size() - 1; i >= 0; i--) {
            variableChanges.remove(emptyPlotIndex.get(i).intValue());
        }
        
        return continuePlot;
    }

    /**
     * If the dialog's simulate option is chosen, the result is marked not viewed, File.Simulate
     * runs, and plotting stops. A response of 1 also stops. Responses 0 and -1 drop the empty
     * plots and recompute the row count, and any other response keeps every plot unchanged.
     */
    private boolean displayEmptyPlotsDialog(int[] dimensions,
            List<WmiModel> plotArray, List<String> emptyVariableNames,
            List<WmiModel> emptyPlotModels) throws WmiNoReadAccessException {
        boolean continuePlot = true;
        VmRegeneratePlotsDialog rpd = new VmRegeneratePlotsDialog(RESOURCES);
        for (Iterator iter = emptyVariableNames.iterator(); iter.hasNext();){
            rpd.addValue((String)iter.next());
        }
        int response = rpd.showDialog();
        if (rpd.simulate()){
            _result.setBeingViewed(false);
            WmiCommand.invokeCommand("File.Simulate");
            continuePlot = false;
        } else {
            if (response == 1){
                _result.setBeingViewed(false);
                continuePlot = false;
            } else if ( response == 0 || response == -1) {
                //continue plotting without empty plots
                for (Iterator iter = emptyPlotModels.iterator(); iter.hasNext();){
                    WmiModel model = (WmiModel)iter.next();
                    // Removes each empty model from the shared list that displayPlot then turns
                    // into the table.
                    plotArray.remove(model);
                }
                // Recompute the row count from the plots that remain, rounded up to a whole
                // row. For example, 7 plots in 3 columns gives ceil(2.33) = 3 rows.
                dimensions[0] = (int)Math.ceil((double)plotArray.size()/dimensions[1]);
                // This test also counts zero extents as empty, unlike the NaN-only test used
                // before. If the last plot passes it and sits alone on the final row, one row is
                // dropped. Example: 7 plots in 3 columns give 3 rows, and 7 % 3 == 1 reduces that
                // to 2.
                if (plotArray.size() > 0){
                    double[] bounds = ((AbstractPlotModel)plotArray.get(plotArray.size()-1)).getDataExtents(0);
                    boolean emptyLastPlot = true;
                    for (double d : bounds) {
                        if (!Double.isNaN(d) && d != 0) {
                            emptyLastPlot = false;
                            break;
                        }
                    }
                    if (emptyLastPlot && plotArray.size() % dimensions[1] == 1){
                        dimensions[0] = dimensions[0] - 1;
                    }
                } else {
                    //all plots are empty so just return
                    _result.setBeingViewed(false);
                    continuePlot = false;
                }
            }
        }
        return continuePlot;
    }
  
    /**
     * Brings to front each window whose first registered listener is a PlotWindowListener holding
     * this exact result object. Other listeners on the same window are not checked.
     */
    public void bringPlotWindowsToFront(VmResultModel resultModel){
        for (Iterator windowIter = _plotWindowList.iterator(); windowIter.hasNext();){
            VmPlotWindow window = (VmPlotWindow)windowIter.next();
            WindowListener[] listeners = window.getWindowListeners();
            if (listeners != null && listeners.length > 0 ){
                WindowListener listener = listeners[0];
                if (listener instanceof PlotWindowListener ){
                    if (((PlotWindowListener)listener).getResult() == resultModel){
                        window.toFront();
                    }
                }
            }
        }
    }
    
    /**
     * Loaded from the classpath; subclasses can override it to use a different icon.
     */
    protected Image getPlotWindowIcon()
    {
        return WmiComponentUtil.getImage("/com/tallezo/visualmodeling/application/resources/AppIconSmall.png"); //$NON-NLS-1$
    }

    /**
     * Factory hook, so subclasses can supply their own window type for the same view.
     */
    protected VmPlotWindow createPlotWindow(PlotDocumentView pdv){
        return new VmPlotWindow( pdv );
    }
    
    /**
     * For a _DUALAXES first child, child 1 holds two lists of curves, labelled from the config's
     * Y1 and Y2 variables, and the result is always true. Otherwise the top-level CURVES children
     * are labelled from the Y1 variables, and the result is true only for more than one curve.
     */
    private boolean setLegends( Dag plotDag, PlotConfig plotConfig )
    {
        boolean containsMultipleCurves = false;
        Dag[] children = plotDag.getChildrenAsArray();
        if ( ( children.length > 0 ) ) {
            if(DagUtil.isFunctionNamed( children[ 0 ], "_DUALAXES" ) ) {
                containsMultipleCurves = true;
                Dag curvesDag = children[0].getChild(1);
                Dag[] y1CurvesDag = getCurvesDag( curvesDag.getChild(0) );
                Dag[] y2CurvesDag = getCurvesDag( curvesDag.getChild(1) );
                List<Dag> y1Curves = makeList( y1CurvesDag );
                List<Dag> y2Curves = makeList( y2CurvesDag );
                List<String> y1Variables = plotConfig.getY1Vars();
                List<String> y2Variables = plotConfig.getY2Vars();
                insertLegends( y1Curves, y1Variables );
                insertLegends( y2Curves, y2Variables );
            }
            else {
                List<Dag> curves = getCurves( children );
                List<String> variables = plotConfig.getY1Vars();
                containsMultipleCurves = curves.size() > 1;
                insertLegends( curves, variables );
            }
        }
        return containsMultipleCurves;
    }
    
    /**
     * Returns null for a null or non-list DAG. Otherwise it returns only the CURVES children, in
     * their original order.
     */
    private Dag[] getCurvesDag( Dag dag )
    {
        Dag[] curves = null;
        if ( dag != null && DagUtil.isList(dag) ) {
            Dag[] children = dag.getChildrenAsArray();
            List<Dag> curveList = new ArrayList<Dag>();
            for(int i=0; i < children.length; i++) {
                if ( DagUtil.isFunctionNamed( children[ i ], "CURVES" ) ) {
                    curveList.add(children[ i ]);
                }
            }
            curves  = new Dag[ curveList.size() ];
            curveList.toArray( curves );
        }
        return curves;
    }
    
    private List<Dag> makeList( Dag[] array )
    {
        List<Dag> list = new ArrayList<Dag>();
        for(Dag dag : array) {
            list.add(dag);
        }
        return list;
    }
    
    /**
     * Labels curves by position. When the counts differ, nothing is labelled; for example, 3
     * curves and 2 variables add no legends at all.
     */
    private void insertLegends( List<Dag> curves, List<String> variables )
    {
        if(curves.size() != variables.size()) {
            return;
        }
        for(int i=0; i < curves.size(); i++) {
            insertLegend(curves.get(i), variables.get(i));
        }
    }
    
    private List<Dag> getCurves( Dag[] plotDags )
    {
        List<Dag> curves = new ArrayList<Dag>();
        for(int i=0; i < plotDags.length; i++) {
            if ( DagUtil.isFunctionNamed( plotDags[ i ], "CURVES" ) ) {
                curves.add(plotDags[ i ]);
            }
        }
        return curves;
    }
    
    /**
     * Appends a LEGEND function holding the formatted name to the curve's child 1, changing the
     * DAG in place. Curves that are not functions are left alone.
     */
    private void insertLegend(Dag curve, String variableName)
    {
        if( DagUtil.isFunction(curve)) {
            Dag legendDag = DagUtil.createFunctionDag("LEGEND", new Dag[] {DagUtil.createStringDag( ConfigUtils.formatVariableName(variableName))});
            Dag optionDag = curve.getChild(1);
            optionDag.addChild(legendDag);
        }
    }
    
    
    /**
     * Non-table plots get 200 + 35 = 235. A table with 3 columns gets min(600, 800) + 35 = 635,
     * and one with 5 columns is capped at 800 + 35 = 835.
     */
    private int calculatePlotWindowWidth(WmiModel rootPlotModel) throws WmiNoReadAccessException
    {
        int width = MINIMUM_PLOT_CELL_SIZE + HORIZONTAL_PLOT_BORDER_SIZE;
        if (rootPlotModel instanceof WmiTableModel){
            width = Math.min(((WmiTableModel)rootPlotModel).computeColumnCount()*MINIMUM_PLOT_CELL_SIZE, 
                    MAXIMUM_PLOT_WINDOW_WIDTH) + HORIZONTAL_PLOT_BORDER_SIZE;     
        }
        return width;
    }
   
    /**
     * Non-table plots get 200 + 55 = 255. A 2-row table gets min(400, 600) + 55 = 455, and a 4-row
     * table is capped at 600 + 55 = 655.
     */
    private int calculatePlotWindowHeight(WmiModel rootPlotModel) throws WmiNoReadAccessException
    {
        int height = MINIMUM_PLOT_CELL_SIZE + VERTICAL_PLOT_BORDER_SIZE;
        if (rootPlotModel instanceof WmiTableModel){
            height = Math.min(((WmiTableModel)rootPlotModel).computeRowCount()*MINIMUM_PLOT_CELL_SIZE, 
                    MAXIMUM_PLOT_WINDOW_HEIGHT) + VERTICAL_PLOT_BORDER_SIZE;     
        }
        return height;
    }
    
    /**
     * Resets the shared iterator, which each displayPlot call advances. Example: configs [A
     * hidden, B shown, C shown] name the next plots B, then C, and after that the default title is
     * used.
     */
    public void setWindowConfigForNextPlot(List<WindowConfig> windowConfigs)
    {
        _windows = windowConfigs;
        _iterator = _windows.iterator();
    }
    
    /**
     * Both stay null until setWindowConfigForNextPlot is called; displayPlot checks the iterator
     * for null first.
     */
    private List<WindowConfig> _windows = null;
    private Iterator<WindowConfig> _iterator;

    /**
     * Reads the list in child 1 of the _PLOTARRAY function. A two-dimensional list gives rows
     * equal to its length and columns equal to its longest row, and short rows are padded with
     * null cells. Example: [[p1, p2, p3], [p4]] gives 2 by 3 and six entries, the last two null. A
     * flat list gives one row. Each plot element's child 1 is passed to createPlotModel.
     */
    private ArrayList<WmiModel> separatePlots(Dag plotDag,
            WmiMathDocumentModel worksheetModel, int[] dimensions)
            throws WmiNoWriteAccessException, NullPointerException,
            PlotException {
        
        Dag plotsDag = plotDag.getChild(1); // skip over ARRAYPLOT
        Dag[] plotList = plotsDag.getChildrenAsArray();
        WmiModel plotContainer = null;
        
        // _PLOTARRAY is designed to hold its plots in a LIST.
        if( DagUtil.isList(plotList[0])) {
            // _PLOTARRAY is used for arrays of plots, so a list is expected
            Dag listDag = plotList[0];
            ArrayList<WmiModel> plots = new ArrayList<WmiModel>();
            int rows = 1;
            int columns = 1;
            int arraySize = plotList[0].getLength();
            
            // An empty list returns no plots and leaves dimensions as the caller set them.
            if (listDag.getLength() == 0){
                return plots;
            }
            if (DagUtil.isList(listDag.getChild(0))) {
                // two dimensional array
                rows = arraySize;
                for(int i=0; i<arraySize; i++){
                    int rowSize = listDag.getChild(i).getLength();
                    if (rowSize > columns){
                        columns = rowSize; // width of longest row is the number of columns
                    }
                }
            } else{ // one dimensional array (just a row)
                columns = listDag.getLength();
            }

            for(int i=0; i<arraySize; i++){
                if (DagUtil.isList(listDag.getChild(i))){
                    // add every plot's model to the plots list
                    // then add empty cells until the row length is filled out
                    Dag[] currentRow = listDag.getChild(i).getChildrenAsArray();
                    int rowCount;
                    for(rowCount=0; rowCount<currentRow.length; rowCount++){
                        plots.add(createPlotModel(currentRow[rowCount].getChild(1), worksheetModel));
                    }
                    for(; rowCount<columns; rowCount++){
                        plots.add(null); // add empty cells at the end of every non-full row
                    }
                }
                else{
                    plots.add(createPlotModel(listDag.getChild(i).getChild(1), worksheetModel));
                }
            }
            dimensions[0] = rows;
            dimensions[1] = columns;
            return plots;
        } else { // not a list; throw an error
            throw new PlotException("_PLOTARRAY must have plots stored in a LIST.");
        }
    }
    
    /**
     * Builds the model with a fresh Plot2DContext. Dual-axis expression sequences have gridline
     * visibility set to 0 on the main model and its parts.
     */
    protected WmiModel createPlotModel( Dag plotDag, WmiMathDocumentModel worksheetModel ) throws WmiNoWriteAccessException, NullPointerException, PlotException
    {
        PlotModel plotModel = PlotFactory.createPlotModel( worksheetModel, plotDag, null, new Plot2DContext() );
        if( plotModel instanceof PlotMainModel ) {
            PlotMainModel model = ( PlotMainModel ) plotModel;
            
            if ( DagUtil.isExpSeq( plotDag ) && DagUtil.isFunctionNamed(plotDag.getChild(0), "_DUALAXES") ){
                model.addAttributeAndPropagate( PlotAttributeSet.GRIDLINE_VISIBILITY_KEY, 0 );  
            }
        }
        return (WmiModel)plotModel;
        
    } // createPlotModel()

    /**
     * This handler and the next two only add debug output before deferring to the superclass.
     */
    public boolean processCallback( KernelEvent event )
    {
        debug(event);
        return super.processCallback(event);
    }

    public boolean processChar( KernelEvent event )
    {
        debug(event);
        return super.processChar(event);
    }

    public boolean processRealMath( KernelEvent event )
    {
        debug(event);
        return super.processRealMath(event);
    }

    /**
     * Stream names are compared ignoring case. A simulation start enables warnings, begins a task
     * and clears the active document's diagnostics. A finish enables warnings, ends the task and
     * later revalidates diagnostics on the event thread, passing true only when no evaluation
     * error was flagged. Any other stream returns false.
     */
    public boolean processStream( KernelEvent event )
    {
        debug(event);
        boolean handled = false;
        String streamName = event.getStreamName();
        if ("SIMULATION_STARTED".equalsIgnoreCase(streamName)){
            handled = true;
            _reportWarnings = true;
            VisualModelerFrameWindow.beginTask();
            VmDocumentView activeView = VisualModelerFrameWindow.getActiveDocument();
            if (activeView != null){
                VmDiagnosticsMessage.cleanMessages((VmDocumentModel)activeView.getModel(), true);
            }
        } else if ("SIMULATION_FINISHED".equalsIgnoreCase(streamName)){
            handled = true;
            _reportWarnings = true;
            VisualModelerFrameWindow.endTask(false);
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    VmDocumentView activeView = VisualModelerFrameWindow.getActiveDocument();
                    if (activeView != null){
                        VmDiagnosticsMessage.revalidateDiagnosticsPanel((VmDocumentModel)activeView.getModel(),
                                !getFrameWindow().isEvaluationError());
                    }
                }
            });
        }
        return handled;
    }

    /**
     * Shows a warning only after a simulation stream has enabled warnings and its level is within
     * the threshold, with "Warning:  " prefixed. The superclass is always called, and its result
     * is returned.
     */
    public boolean processWarning( KernelEvent event )
    {
        debug(event);
        if (_reportWarnings){
            KernelErrorResult.FormattedErrorMessage warningMessage = KernelErrorResult.parseErrorMessage(event);
            if (warningMessage.getWarningLevel() <= THRESHOLD_WARINING_LEVEL){
                String warningText = warningMessage.getText();
                if (warningText != null){
                    Dag warningDag = DagUtil.createStringDag("Warning:  " + warningText);
                    getFrameWindow().evaluationInfoUpdate(warningDag);
                }
            }
        }
        return super.processWarning(event);
    }
    

    /**
     * Maps 2D plot models to PlotMainView and gives them a controller created by reflection from
     * the named class, gives tables no controller, and lets every other tag fall back to the
     * default factory.
     */
    private static class VmPlotFactory extends WmiIndexedViewFactory 
    {

        public VmPlotFactory()
        {
            super(new WmiDefaultViewFactory());
            this.addViewMapping( PlotModelTag.PLOT_2D, new WmiViewBuilder()
            {

                public WmiView createView( WmiModel model, WmiMathDocumentView docView ) throws WmiNoReadAccessException
                {
                    return new PlotMainView( model, docView );
                }

            } );
            this.addControllerMapping( WmiModelTag.TABLE, NULL_CONTROLLER_BUILDER );
            this.addReflectingControllerMapping(PlotModelTag.PLOT_2D, "com.tallezo.worksheet.controller.WmiWorksheetContainerController");
        }

    } // VmPlotFactory

 
    
    /**
     * Has an empty name, does nothing and always reports disabled; the plot context manager
     * returns it as the explore command.
     */
    private static class DisabledCommand extends WmiCommand
    {
        private static final long serialVersionUID = 3440246616493009773L;
        protected DisabledCommand()
        {
            super(""); //$NON-NLS-1$
        }
        
        public void doCommand( ActionEvent event ) throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
        }

        protected String getResourcePath()
        {
            return ""; //$NON-NLS-1$
        }

        public boolean isEnabled(WmiView view)
        {
            return false;
        }

    } // DisabledCommand
    
    /**
     * Disables the explore command and context updates. Because the separator and then Paste, Copy
     * and Cut are each inserted at index 0, the menu starts Cut, Copy, Paste, separator.
     */
    private static class VmPlotContextManager extends WmiWorksheetContextManager
    {
        protected WmiCommand getExploreCommand()
        {
            return new DisabledCommand();
        }
        
        protected boolean updateContext(){
            return false;
        }
        
        protected void addCommonMenuElements(JMenu menu, boolean visibleItems)
        {
            if (menu != null){
                WmiCommand cutCommand = WmiCommand.getCommandProxy("MathDoc.Edit.Cut"); //$NON-NLS-1$
                WmiCommand copyCommand = WmiCommand.getCommandProxy("MathDoc.Edit.Copy"); //$NON-NLS-1$
                WmiCommand pasteCommand = WmiCommand.getCommandProxy("MathDoc.Edit.Paste"); //$NON-NLS-1$
                
                menu.insertSeparator(0);

                // all enabled for a table
                
                pasteCommand.createMenuItem( menu, 0 );
                copyCommand.createMenuItem( menu, 0 );
                cutCommand.createMenuItem( menu, 0 );
            }
        }
    }
    
    /**
     * Shows an indeterminate progress bar with no text, 350 pixels wide on macOS and 300
     * elsewhere. The OK button uses the Background.button label.
     */
    private static class WaitingForNetworkLicenseDialog extends WmiProgressDialog {

        private static final long serialVersionUID = 4657879454471527168L;

        public WaitingForNetworkLicenseDialog()
        {
            super("com.tallezo.worksheet.connection.resources.Connection", "Network.waiting.title", "Network.waiting.message", "Connected.message");
            this.setMessageType(103);
        }
        

        protected JProgressBar createProgressBar()
        {
            JProgressBar progressBar = new JProgressBar();
            Dimension prefSize = progressBar.getPreferredSize();
            prefSize.width = RuntimePlatform.isMac() ? 350 : 300;
            progressBar.setPreferredSize(prefSize);
            progressBar.setIndeterminate(true);
            progressBar.setStringPainted(false);
            return progressBar;
        }

        protected WmiDialogButton createOKButton()
        {
            return this.createOKButton("Background.button");
        }

    }
    
    /**
     * On closing, the bound result is marked not viewed and its listener cleared. The result can
     * be null when the window is created and filled in later by setResultForPersistence.
     */
    private static class PlotWindowListener extends WindowAdapter{

        private VmResultModel _result;

        public PlotWindowListener(VmResultModel result) {
            _result = result;
        }

        public VmResultModel getResult() {
            return _result;
        }

        public void setResult(VmResultModel result) {
            _result = result;
        }
        
        public void windowClosing(WindowEvent e)
        {
            if (_result != null){
                _result.setBeingViewed(false);
                _result.setListener(null);
            }
            super.windowClosing(e);
        }
        
        
    }
    
    /**
     * Takes its resources from this package's bundle. Its message label shows the text after
     * addHTMLMarkup has changed it, bold at 13 points on macOS when optionType is 5, and aligned
     * to the top.
     */
    private static class VmLicenseDialog extends WmiActivationManager.ActivationInvalidLicenseDialog{

        private static final long serialVersionUID = -4490845874704740217L;
        private static String RESOURCE_PATH = RESOURCES;

        public VmLicenseDialog( String title, String message )
        {
            super(title, message, null, null);
            setMessage("Activation.message", message);
        }
        
        protected String getResourcePath()
        {
            return RESOURCE_PATH;
        }

        protected JComponent createMessage()
        {
            StringBuffer text = new StringBuffer(super.message);
            addHTMLMarkup(text);
            JLabel messageLabel = new JLabel( text.toString() );
            if( this.optionType == 5 &&  RuntimePlatform.isMac()) {
                messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD, 13.0F));
            }
            messageLabel.setVerticalAlignment(SwingConstants.TOP);
            return messageLabel;
        }


        protected void webStoreAction()
        {
            // Called off the event thread, it re-posts itself, so the browser is always launched
            // from the event thread.
            if (SwingUtilities.isEventDispatchThread()){
                WmiUrlBrowser browser = new WmiUrlBrowser();
                browser.launchBrowser("https://store.example/index.aspx?p=product1");
            }
            else {
                SwingUtilities.invokeLater(new Runnable(){
                    public void run(){
                        webStoreAction();
                    }
                });
            }
        }
        
        protected WmiDialogButton createCancelButton(){
            
            // Keeps the superclass button but replaces its label with this package's exit text.
            WmiDialogButton cancelButton = super.createCancelButton();
            cancelButton.setText(mapResource(WmiResourcePackage.getResourcePackage(RESOURCES), "Exit_MapleSim.button"));
            return cancelButton;
        }

        // Exit, the close box and Escape end the program, as File > Exit does.
        protected void cancelAction(){
            // The superclass action runs first, then the whole application shuts down.
            super.cancelAction();
            VisualModeler.shutdown();
        }
    }
    
}
