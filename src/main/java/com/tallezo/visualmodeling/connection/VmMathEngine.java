package com.tallezo.visualmodeling.connection;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelConnectionEvent;
import com.tallezo.client.KernelConnectionListener;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelInterfaceProperties;
import com.tallezo.client.KernelListener;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.MapleServerSocket;
import com.tallezo.client.SetGetHandler;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.kernelresult.KernelStatusResult;
import com.tallezo.client.system.SystemCallManager;
import com.tallezo.mathdoc.activation.WmiActivationManager;
import com.tallezo.mathdoc.activation.WmiLicenseHandler;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.commandlineoptions.CommandOptionException;
import com.tallezo.visualmodeling.application.VisualModeler;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.worksheet.connection.WmiWorksheetLicenseHandler;

import java.awt.Cursor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 * Pools kernel connections for the modeler. A connection is handed out only when no evaluation is
 * running on it and no caller holds it. The pool is grown on demand and emptied only by shutdown.
 */
public class VmMathEngine
{
    //--------------------------------CONSTANTS------------------------------------//
    private static final boolean DEBUG_ENGINE_CONNECTION = false;
    private static final boolean DEBUG_SYSTEM_CALLS = false;
    /**
     * Measured in megabytes, against the last kernel status report. A connection whose kernel has
     * allocated more than this is shut down on release.
     */
    private static final float DEFAULT_MEMORY_THRESHOLD = 500;
    private static final float MEMORY_THRESHOLD;
    private static final boolean DEBUG_MEMORY = false;
    private static String TOOLBOX_DIR = null;
    private static final String MAPLE_SIM_VERSION = "MapleSim5";
    private static final String MAPLE_SIM_FEATURE = "MapleSim5";

    private static Boolean MAPLE_SIM_LICENSE_VALID = null;
    private static final Object CONNECTION_MONITOR = new Object();


    //-----------------------------STATIC VARIABLES--------------------------------//
    private static VmKernelAdapter _defaultKernelListener;
    private static List<VmFrameWindow.VmKernelShutdownListener> _shutdownListeners;
    private static List<VmEngineConnection> _connections;

    //-----------------------------STATIC METHODS----------------------------------//
    static
    {
        // A missing or unparsable kernel.memory.threshold property leaves the default of 500 in
        // place; a bad value only logs a warning.
        float threshold = DEFAULT_MEMORY_THRESHOLD;
        String thresholdProperty = System.getProperty("kernel.memory.threshold");
        if (thresholdProperty != null)
        {
            try
            {
                threshold = Float.parseFloat(thresholdProperty);
            }
            catch (NumberFormatException nfe)
            {
                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmMathEngine.class, "invalid value for kernel.memory.threshold:  expected float but received "+thresholdProperty);
            }
        }
        MEMORY_THRESHOLD = threshold;

        // Locate the MapleSim toolbox directory by walking up from maple.bin.path.  Its license
        // dat file is used for the MapleSim license check.
        String maplePath = System.getProperty("maple.bin.path");
        // maple.bin.path must be set, because the File(String) constructor throws
        // NullPointerException on null. The search starts at the parent of that path.
        File toolboxDir = (new File(maplePath)).getParentFile();
        File parent = toolboxDir;
        File child = new File(parent, "toolbox");
        // Walks up one ancestor at a time until a "toolbox" entry exists. parent becomes null past
        // the filesystem root, which ends the loop without a match.
        while ((parent !=  null) && !child.exists())
        {
            parent = parent.getParentFile();
            if (parent != null)
            {
                child = new File(parent, "toolbox");
            }
        }
        if (child.exists() && child.isDirectory())
        {
            toolboxDir = child;
            child = new File(toolboxDir, MAPLE_SIM_VERSION);
            // Prefers the versioned MapleSim5 folder and falls back to the plain MapleSim folder.
            if (!child.exists() || !child.isDirectory())
            {
                child = new File(toolboxDir, "MapleSim");
            }
            // These asserts only run with assertions enabled. Otherwise a missing folder passes
            // silently.
            assert(child.exists() && child.isDirectory());
            toolboxDir = child;
            VmMathEngine.TOOLBOX_DIR = toolboxDir.getAbsolutePath();
        }

        assert(VmMathEngine.TOOLBOX_DIR != null);

        VmMathEngine.TOOLBOX_DIR = VmSyntaxTools.normalizePathname(VmMathEngine.TOOLBOX_DIR);

        _defaultKernelListener = new VmKernelAdapter();
        _connections = new ArrayList<VmEngineConnection>();
    }

    public static VmEngineConnection sendCommand(String command)
    {
        return sendCommand(command, _defaultKernelListener);
    }

    public static VmEngineConnection sendCommand(String command, KernelAdapter statusListener)
    {
        return sendCommand(command, statusListener, true);
    }


    /**
     * Send the command <code>command</code> to the Maple kernel.  The only
     * notifications sent regarding the result of <code>command</code> will
     * be sent to the listener <code>statusListener</code>.
     *
     * @param command
     *   The command to evaluate in the Maple kernel
     *
     * @param statusListener
     *   The KernelAdapter that will listen for notifications
     *   regarding the result of <code>command</code>.
     *
     * @param activateToolButtons
     *   Whether to show the wait cursor while the command is evaluated.
     *
     * @pre <code>command</code> and <code>statusListener</code>
     * are not null.
     *
     * @post <code>command</code> has been evaluated in the Maple kernel.
     * <code>statusListener</code> will receive notifications regarding the result of
     * <code>command</code>.
     */
    public static VmEngineConnection sendCommand(String command, KernelAdapter statusListener, boolean activateToolButtons)
    {
        // getConnection marks the connection locked so no other caller can take it. Once the
        // command is sent, _idle is false until EVALEND, so clearing the lock here still keeps the
        // connection out of the pool until evaluation ends.
        VmEngineConnection engineConnection = getConnection();
        if (engineConnection != null)
        {
            WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();
            // The wait cursor is shown only when an active document view exists and is not an
            // inspector. It is reset by endCommandEvaluation when the kernel reports EVALEND.
            if (activateToolButtons && docView != null && !(docView instanceof VmInspectorDocumentView) )
            {
                beginCommandEvaluation();
            }

            engineConnection.sendCommand(command, statusListener);
            engineConnection._locked = false;
        }
        else
        {
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmMathEngine.class, "Unable to find a connection to send command = "+command);
        }
        // Null when no connection could be found; the failure is only logged.
        return engineConnection;
    }

    /**
     * Return a VmEngineConnection that can be used to
     * send a command to the kernel.  Either a connection is created or
     * and existing one is returned.
     *
     * @return A kernel connection.
     */
    public static VmEngineConnection getConnection()
    {
        VmEngineConnection engineConnection = null;
        synchronized (CONNECTION_MONITOR)
        {
            // Takes the first connection that is idle and unlocked. A restart armed by
            // armPendingRestart runs now, before the caller's command.
            for (VmEngineConnection connection : _connections)
            {
                if (connection.isIdle())
                {
                    engineConnection = connection;
                    connection.checkForRestart();
                    break;
                }
            }
        }
        // Creating and preparing a new kernel happens outside the monitor, so callers looking for
        // an idle connection are not blocked by a slow kernel start.
        if (engineConnection == null)
        {
            engineConnection = new VmEngineConnection();
            KernelConnection connection = engineConnection.getConnection();
            if (connection == null)
            {
                engineConnection.prepKernel();
                connection = engineConnection.getConnection();
            }

            if(connection != null)
            {
               connection.setInterfaceProperties(new KernelInterfaceProperties(connection));
            }

            synchronized (CONNECTION_MONITOR)
            {
                _connections.add(engineConnection);
            }
        }
        // The lock is set before prepKernel. prepKernel recreates the kernel if interruptKernel or
        // shutdown has cleared the connection since it was last used.
        engineConnection._locked = true;
        engineConnection.prepKernel();
        return engineConnection;
    }

    /**
     * Arm each kernel connection with pending restart.
     */
    public static synchronized void armPendingRestart()
    {
       for (VmEngineConnection connection : _connections)
       {
          connection.armPendingRestart();
       }
    }


    /**
     * Shows the wait cursor on the frame window while a command is being evaluated.
     */
    private static void beginCommandEvaluation()
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                VmFrameWindow wmiFrame = VmFrameWindow.getInstance();
                if( wmiFrame != null )
                    wmiFrame.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            }
        });
    }

    /**
     * Restores the default cursor on the frame window once the command has finished evaluating.
     */
    private static void endCommandEvaluation()
    {
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                VmFrameWindow wmiFrame = VmFrameWindow.getInstance();
                if( wmiFrame != null )
                    wmiFrame.setCursor( Cursor.getDefaultCursor() );
            }
        });
    }

    /**
     * Shutdown all kernels and remove all connections from the kernel table.
     */
    public static void shutdown()
    {
        // The connections are shut down before the list is cleared, so no kernel is left running
        // without an entry.
        for(VmEngineConnection connection : _connections)
        {
            connection.shutdown();
        }
        _connections.clear();
    }

    /**
     * Add <code>l</code> to _shutdownListeners, a list of the
     * listeners that will be notified when the kernel shuts down.
     * See notifyKernelShutdown for a description of this process.
     *
     * @param l The listener that will be notified on kernel shutdown.
     *
     */
    public synchronized static void addKernelShutdownListener(VmFrameWindow.VmKernelShutdownListener l)
    {
        if (_shutdownListeners == null)
        {
            _shutdownListeners = new ArrayList<VmFrameWindow.VmKernelShutdownListener>();
        }
        _shutdownListeners.add(l);
    }

    /**
     * Remove l from the list of kernel shutdown listeners.
     *
     * @param l The  listener to remove from this classes list
     *          of kernel shutdown listeners.
     */
    public synchronized static void removeKernelShutdownListener(VmFrameWindow.VmKernelShutdownListener l)
    {
        if (_shutdownListeners != null)
        {
            _shutdownListeners.remove(l);
        }
    }

    /**
     * Notify all kernel shutdown listeners that the
     * kernel has shutdown.  This means that the
     * callback function notifyKernelShutdown has
     * been called on each of the listeners in
     * the list of kernel shutdown listeners.
     */
    protected synchronized static void notifyKernelShutdown()
    {
        // Listeners are notified only once per shutdown. The list is emptied afterwards, so a
        // listener must register again to hear about the next shutdown. A callback must not add or
        // remove listeners while the list is being iterated.
        if (_shutdownListeners != null)
        {
            // We notify all of our listeners that the kernel shutdown notification occurred.
            for (VmFrameWindow.VmKernelShutdownListener l : _shutdownListeners)
            {
                l.notifyKernelShutdown();
            }

            // Once all of the listeners have been
            // notified, clear the list of listeners.
            _shutdownListeners.clear();
        }
    }


    /**
     * Get the kernel listener assigned to the current kernel connection.
     *
     * @return the KernelListener for the current kernel connection.
     */
    public static VmKernelAdapter getDefaultKernelListener()
    {
        return _defaultKernelListener;
    }


    /**
    * Get a nice formated string from a computation time in milliseconds.
    * Computation times below 10s are formated as milliseconds, those below 2 minutes
    * as seconds, and longer ones as minutes.
    *
    * @return a string of the time in nice form.
    */
    public static String getFormattedComputationTime(long time)
    {
        String timeString = "";
        // Values are truncated, never rounded. Examples: 9999 gives "9999ms", 10000 gives "10s",
        // 119999 gives "119s", and 179999 gives "2min". Negative values fall into the millisecond
        // branch.
        if (time < 10*1000)
        {
            timeString = time + "ms";
        }
        else if (time < 2*60*1000)
        {
            time = time/1000;
            timeString = time + "s";
        }
        else
        {
            time = time/1000;
            time = time/60;
            timeString = time + "min";
        }

        return timeString;
    }

    public static String getToolboxDir()
    {
        return TOOLBOX_DIR;
    }

    //----------------------------INNER CLASSES-------------------------------//
    public static class VmEngineConnection implements KernelConnectionListener
    {
        //----------------------------INSTANCE VARIABLES-------------------------------//
        protected KernelInterfaceProperties _kernelProperties;
        /**
         * Placeholder id until createKernelConnection assigns the next connection id.
         */
        protected int _kernelId = -999;
        protected KernelConnection _connection = null;
        protected boolean _connectionSuccessful = false;
        private boolean _idle = true;
        private SetGetHandler _getSetHandler = new SetGetHandler(this);
        private String _lastCommand = null;
        private float _mbytesAlloc = 0F;
        private boolean _locked = false;
        private boolean _forceRestart = false;
        private static boolean msimLicenseProcessed = false;

        //-------------------------MEMBER FUNCTIONS--------------------------------//
        private synchronized void prepKernel()
        {
            // Does nothing once a connection exists. Otherwise it blocks in 50 ms waits until
            // setConnection reports success. An interrupt is logged and the wait continues.
            if(_connection == null)
            {
                createKernelConnection();
                while(!_connectionSuccessful)
                {
                    try
                    {
                        this.wait(50);
                    }
                    catch (InterruptedException ie)
                    {
                        WmiErrorLog.log(ie);
                    }
                }
                // The startup evaluation uses VmStartupKernelAdapter, so an error from the first
                // kernel start shows the license error dialog.
                KernelProxy.getInstance().evaluate(this.getKernelID(), new VmKernelStatusListener(new VmStartupKernelAdapter()), getKernelStartupCommand());

                // Check the Maplesim license.
                if (MAPLE_SIM_LICENSE_VALID == null)
                {
                    BlockingEvaluation evaluation = new BlockingEvaluation(this.getKernelID(), null){
                        protected String getCommand()
                        {
                            return getMapleSimLicenseCheckCommand();
                        }
                        protected void update()
                        {
                            Object result = getResult();
                            if (result instanceof Dag)
                            {
                                testMapleSimLicense((Dag)result);
                            }
                        }
                    } ;
                    evaluation.process();
                }
            }
        }


        /**
         * Arms the current kernel connection for
         * a pending restart when next used.
         */
        private void armPendingRestart()
        {
           // Arm a pending kernel restart for next use.
           _forceRestart = true;
        }


        /**
         * Optional call to restart the kernel when the
         * kernel connection is grabbed for use.
         */
        private void checkForRestart()
        {
            // The flag is cleared before "restart:" is sent. That send calls checkForRestart
            // again, and the cleared flag keeps it from restarting a second time.
            if (_forceRestart)
            {
               // Clear the pending restart flag.
               _forceRestart = false;

               // Restart the kernel.
               sendCommand("restart:", new VmKernelStatusListener(null));
            }
        }


        /**
         * Returns true if this connection is idle.  Not idle means that a VM command is being
         * evaluated and we need to wait for it to finish before trying to send another command.
         */
        public boolean isIdle()
        {
            // _idle is false from send until EVALEND. _locked is true while getConnection has
            // handed the connection out. Either one keeps the connection from being reused.
            return (this._idle && !this._locked);
        }

        /**
         * Create a new kernel connection and attach a KernelEvent listener.
         */
        private void createKernelConnection()
        {
            try
            {
                // Startup arguments that fail to parse are ignored, and the kernel starts without
                // them.
                MapleServerSocket.setStartupArguments(VisualModeler.getKernelStartupArguments());
            }
            catch(CommandOptionException coe){
                // invalid startup arguments are ignored
            }

            KernelProxy kp = KernelProxy.getInstance();
            _kernelId = kp.getNextConnectionID(true);
            // Completion arrives through setConnection, which sets _connectionSuccessful and
            // releases the wait loop in prepKernel.
            kp.createKernelConnection(this);
        }


        /**
         * Send an executable command to this connection.
         *
         * @param command the executable command to send to the server.
         */
        public void sendCommand(String command)
        {
            // Checking here runs any pending restart before the command. The second check inside
            // sendCommand then finds the flag already cleared.
            checkForRestart();
            sendCommand(command, getDefaultListener());
        }


        /**
         * Send an executable command to the Maple Server.  This function
         * will assign a KernelStatusListener to listen for
         * kernel events on <code>listener</code>.
         *
         * @param command the executable command to send to the server.
         */
        public void sendCommand(String command, KernelAdapter listener)
        {
            // Cleared before sending, so the pool will not hand out this connection until the
            // kernel reports EVALEND.
            this._idle = false;
            if (this._connection == null)
            {
                this.prepKernel();
            }
            // Every listener is wrapped exactly once, including a null one. Idle and memory
            // tracking only happen in VmKernelStatusListener, and an existing wrapper is not
            // wrapped again.
            if (!(listener instanceof VmKernelStatusListener))
            {
                listener = new VmKernelStatusListener(listener);
            }

            _lastCommand = command;

            checkForRestart();
            _connection.sendCommand(listener, command, MapleNumbers.MRF_MapleEvaluateTextToDotm);
        }


        /**
         * Send an Dag command to the Maple Server.  This function
         * will assign a KernelStatusListener to listen for
         * kernel events on <code>listener</code>.
         *
         * @param command the Dag command to send to the server.
         */
        public void sendCommand(Dag command, KernelAdapter listener)
        {
            this._idle = false;
            if (this._connection == null)
            {
                this.prepKernel();
            }
            if (!(listener instanceof VmKernelStatusListener))
            {
                listener = new VmKernelStatusListener(listener);
            }
            // The Dag is serialized to dotm text and sent with the DAG evaluation flag. A text
            // command is sent with the text-to-dotm flag instead.
            String expression = DagBuilder.createDotm(command);
            checkForRestart();
            _connection.sendCommand(listener, expression, MapleNumbers.MRF_MapleEvaluateDAG);
        }

        /**
         * Return the default listener for the KernelConnection.
         *
         * @return The default listener for this connection.
         */
        public KernelAdapter getDefaultListener()
        {
            return _defaultKernelListener;
        }


        /**
         * Wrap a kernel listener within a VmKernelStatusListener.  This function will
         * return <code>l</code> wrapped in a VmKernelStatusListener.
         *
         * @pre <code>l</code> is not null.
         *
         * @return a VmKernelStatusListener that contains <code>l</code> as its
         * parent listener.
         */
        public KernelListener wrapListener(KernelListener l)
        {
            return new VmKernelStatusListener(l);
        }


        /**
         * Get the status listener associated with the connection.
         *
         * @return the status listener associated with the connection.
         */
        public KernelAdapter getStatusListener()
        {
            return new VmKernelStatusListener(VmMathEngine._defaultKernelListener);
        }

        /**
         * Interrupt the current computation, then shut down the kernel connection.
         */
        public void interruptKernel()
        {
            KernelProxy kp = KernelProxy.getInstance();
            if (_connection != null)
            {
                _connection.interrupt();
                try
                {
                    // Gives the kernel half a second after the interrupt before its connection is
                    // shut down. An interrupted sleep is ignored.
                    Thread.sleep(500);
                }
                catch (InterruptedException ie)
                { }
            }
            kp.shutdownConnection(_kernelId);
            _connection = null;
            // Must be reset so that the next prepKernel waits for the new connection instead of
            // returning at once.
            _connectionSuccessful = false;
            _mbytesAlloc = 0F;
            VmMathEngine.notifyKernelShutdown();
        }

        private String getKernelStartupCommand()
        {
            return "gc():";
        }

        private String getMapleSimLicenseCheckCommand()
        {
            // Builds a call to the builtin with four arguments: the feature name, the date string,
            // 0, and the license dat file under the toolbox folder. The path uses "/" because
            // TOOLBOX_DIR is normalized.
            StringBuffer result = new StringBuffer();

            // Checks the MapleSim feature against the toolbox license dat file.
            result.append("proc( ) option builtin = AppendFeatureInterface; end proc(");
            result.append("\"");
            result.append( MAPLE_SIM_FEATURE );
            result.append( "\", ");
            result.append("\"");
            result.append( getDateForLicenseCheck() );
            result.append("\", ");
            result.append( "0, ");
            result.append( "\"" + TOOLBOX_DIR + "/license/MapleSim.dat\"" );
            result.append( " );");

            return result.toString();
        }
        /**
         * Returns the toolbox date as year, a dot, the day and the two digit month number,
         * as used by the license check.
         *
         * @return the date string for the license check
         */
        private static String getDateForLicenseCheck()
        {
            String result = "";

            String dateString = "November 29 2011";
            
            // The string must have exactly three space-separated tokens, or nextToken throws
            // NoSuchElementException.
            StringTokenizer tokens = new StringTokenizer( dateString," " ); // format: "Month day year"
            String monthString  = tokens.nextToken();
            String dayString    = tokens.nextToken();
            String yearString   = tokens.nextToken();

            String monthNumberString = monthString;

            // Convert month string into a number.
            String months[] = new String[]{ "january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december"};
            // Month names are matched ignoring case and zero-padded to two digits. An unrecognized
            // name is passed through unchanged.
            for (int i=0; i < months.length; i++)
            {
                if (months[i].equalsIgnoreCase(monthString))
                {
                    monthNumberString = String.valueOf( i + 1);
                    if ( (i + 1) < 10)
                        monthNumberString = "0" + monthNumberString;
                    break;
                }
            }

            // The day is not padded. For example, day "5" with month "march" gives the year
            // followed by ".503".
            result = yearString + "." + dayString +  monthNumberString;

            return result;
        }

        /**
         * Shut down the kernel if it has allocated more memory than the threshold,
         * and release this connection for reuse.
         */
        public void release()
        {
            // _mbytesAlloc holds the last value reported by processStatus. Exceeding the threshold
            // shuts down the kernel, and the next prepKernel starts a fresh one.
            if (_mbytesAlloc > MEMORY_THRESHOLD)
            {
                this.interruptKernel();
            }
            this._lastCommand = null;
            // Only the lock is cleared here. _idle is left alone, so a connection still evaluating
            // stays out of the pool until EVALEND.
            _locked = false;
        }

        public String getLastCommand()
        {
            return _lastCommand;
        }

        /**
         * Shutdown the kernel.  Note that this function
         * does not remove <code>this</code> from the connection monitor.
         */
        public void shutdown()
        {
            // Ask the kernel to shut down
            if (_connection != null)
            {
                // Only requests the shutdown and drops the reference. The entry stays in
                // _connections.
                _connection.tryShutdown(this._connection.getKernelID());
                _connection = null;
                _mbytesAlloc = 0F;
            }
        }

        /**
         * Get the default status listener for the kernel.
         *
         * @return the default status listener for the kernel.
         */
        public KernelListener getDefaultKernelListener()
        {
            return new VmKernelStatusListener(_defaultKernelListener);
        }

        /**
         * Get the kernel's connection object.
         *
         * @return KernelConnection the connection object for the kernel.
         */
        public KernelConnection getConnection()
        {
            return _connection;
        }

        /**
         * Get the id of the kernel.
         *
         * @return int the id for the kernel.
         */
        public int getKernelID()
        {
            return _kernelId;
        }

        //--------------------KernelConnectionListener Methods-----------------------//
        public void processConnection(KernelConnectionEvent kce){}
        public void processDisconnection(KernelConnectionEvent kce){}

        /**
         * Sets the kernels connection for this object.
         *
         * @param connection for use by this object.
         */
        public void setConnection(KernelConnection connection)
        {
            _connection = connection;
            _kernelProperties = new KernelInterfaceProperties(_connection);
            // This flag is what prepKernel polls while waiting for the connection.
            this._connectionSuccessful = true;
        }

        /**
         * Determines if this system has a valid MapleSim license
         *
         * @param licenseStatusDag
         */
        private void testMapleSimLicense( Dag licenseStatusDag )
        {
            // msimLicenseProcessed is static, so only the first result across all connections is
            // used.
            if (!msimLicenseProcessed)
            {
                // A null result from the license check means the license is valid.
                if ( ( DagUtil.isNull( licenseStatusDag ) ) )
                {
                    MAPLE_SIM_LICENSE_VALID = true;
                }
                else
                {
                    MAPLE_SIM_LICENSE_VALID = false;

                    // The activation manager is given the license folder rather than the dat file.
                    WmiActivationManager.setBinPath( TOOLBOX_DIR + "/license" ); // WMI library expects the license dir...
                    WmiActivationManager.setProductCode( System.getProperty( "app.product.code" ) );
                    String licensingErrorReport = DagBuilder.lPrint( licenseStatusDag );
                    // Everything from the "FLEXnet Licensing error" marker onward is dropped from
                    // the report shown to the user.
                    int index = licensingErrorReport.indexOf("FLEXnet Licensing error");
                    if (index > -1)
                    {
                        licensingErrorReport = licensingErrorReport.substring(0, index);
                    }
                    VmKernelAdapter.showLicenseErrorDialog(licensingErrorReport);
                }
                msimLicenseProcessed = true;
            }
        }

        //----------------------------INNER CLASSES-------------------------------//
        /**
         * The VmKernelStatusListener class is used to wrap a kernel listener and provide additional functionality. It can be
         * used to wrap any type of KernelListener, including a null listener. It tracks the idle state and memory use of
         * the connection, and handles get, set and system call requests from the kernel.
         */
        private class VmKernelStatusListener extends KernelAdapter
        {
            private KernelListener _parent;

            //------CONSTRUCTOR------//
            /**
             * Default constructor.
             * @param parent - the listener to wrap.
             */
            public VmKernelStatusListener(KernelListener parent)
            {
                this._parent = parent;
            }

            /**
             * Get the parent listener for the current listener.
             * @return
             *   The parent listener for the current listener
             */
            public KernelListener getParentListener()
            {
                return this._parent;
            }

            //--------PUBLIC METHODS----------//
            public boolean processComputationStateChange(KernelEvent ke)
            {
                String type = ke.getStreamName();
                // Only EVALEND ends an evaluation. It restores the cursor and makes the connection
                // available to getConnection again.
                if ("EVALEND".equals(type))
                {
                    VmMathEngine.endCommandEvaluation();
                    _idle = true;
                }
                return false;
            }


            public boolean processGet(KernelEvent ke)
            {
                _getSetHandler.processGetHandler(ke);
                return true;
            }


            public boolean processSet(KernelEvent ke)
            {
                _getSetHandler.processSetHandler(ke);
                return true;
            }


            public boolean processSystem(KernelEvent ke)
            {
                boolean result = false;
                Dag dag = ke.getDag();
                // Only "ssystem" requests are handled and answered. Other system requests return
                // false.
                if ("ssystem".equals(dag.getChild(0).getData()))
                {
                    result = true;
                    String command = dag.getChild(1).getData();
                    SystemCallManager manager = SystemCallManager.getInstance();
                    KernelConnection connection = _connection;
                    KernelInterfaceProperties iProperties = (connection != null) ? connection.getInterfaceProperties() : null;
                    String currentDirectory = null;
                    if (iProperties != null)
                    {
                        Object value = iProperties.getValue("currentdir");
                        if (value != null)
                        {
                            currentDirectory = value.toString();
                        }
                    }
                    // The command runs in the kernel's currentdir interface property, or in the
                    // process working directory when that property is unavailable.
                    if (currentDirectory == null)
                    {
                        currentDirectory = ".";
                    }
                    File systemCallDir = new File(currentDirectory);
                    StringBuffer buffer = new StringBuffer();
                    int errorCode = manager.executeCommand(command, null, systemCallDir, buffer);
                    Dag errCode = DagUtil.createIntDag(errorCode);
                    Dag errText = DagUtil.createStringDag(buffer.toString());

                    // Send a response back to the kernel.
                    ke.setResponseAsDag(DagUtil.createListDag(new Dag[]{ errCode, errText }));
                }
                return result;
            }

            public boolean processStatus(KernelEvent ke)
            {

                float[] status = new float[3];
                KernelStatusResult.parseStatusMessage(ke.getText(), status);
                // The second status field is taken as megabytes allocated and feeds the release
                // threshold.
                _mbytesAlloc = status[1];
                return true;
            }
        }


        private static class VmStartupKernelAdapter extends VmKernelAdapter
        {
	        /**
	         * Static, so the startup license dialog is shown at most once per process. It stays
	         * true when no frame window exists yet, so a later error can still show the dialog.
	         */
	        private static boolean firstConnection = true;

            @Override
            public boolean processError(KernelEvent ke)
            {
	            if (firstConnection && VmFrameWindow.getInstance() != null)
	            {
		            WmiLicenseHandler handler = WmiLicenseHandler.getInstance();
                    // Falls back to the worksheet license handler when no handler instance exists.
                    if (handler == null)
                    {
                        handler = new WmiWorksheetLicenseHandler();
                    }
                    handler.markStarupFailure();

		            showLicenseErrorDialog(ke.getText());
                    firstConnection = false;
	            }
		        return true;
            }
        }

    }
}
