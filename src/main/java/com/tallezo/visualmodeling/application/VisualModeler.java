package com.tallezo.visualmodeling.application;

import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle;
import com.tallezo.mathdoc.application.SystemExitManager;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.plot.PlotMainView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.StringTools;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiStartup;
import com.tallezo.visualmodeling.application.tools.SetVisualModelingLocale;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.controller.file.VmFileMRU;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.application.WmiWorksheetProperties;
import com.tallezo.worksheet.components.WmiMacHostAdapter;
import com.tallezo.worksheet.model.WmiWorksheetPropertiesManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class VisualModeler {

    public static final String NO_WRITE_ACCESS = "NO_WRITE_ACCESS";
    public static final String FILE_NOT_EXIST = "FILE_NOT_EXIST";

    /**
     * Poll interval and total wait, in milliseconds, while waiting for the Mac host adapter to
     * become ready.
     */
    private static final long MAC_STARTUP_WAIT_QUANTUM = 50L;
    private static final long MAC_STARTUP_WAIT_TIMEOUT = 10000L;

    /**
     * Module for application resources
     */
    public static final String APPLICATION_RESOURCES = "com.tallezo.visualmodeling.application.resources.Application";

    // Arguments whose following value is skipped when collecting files to open.
    private static final Set<String> ARG_SKIP_LIST;

    /** Flag to put the simulation in debug/library developer mode. */
    public static final boolean LIBRARY_EDIT_MODE;

    private static final boolean DEBUG = false;
    private static VmSplashscreen _splash = null;

    static {
        // A present but empty property turns the mode on; otherwise the value is parsed, so only
        // "true" in any case enables it.
        final String propval = System.getProperty( "LibraryEditMode" );
        boolean mode;

        if ( propval == null )
            mode = false;
        else if ( propval.length() == 0 )
            mode = true;
        else
            mode = Boolean.parseBoolean( propval );

        LIBRARY_EDIT_MODE = mode;

        ARG_SKIP_LIST = new HashSet<String>();
        ARG_SKIP_LIST.add( "-locale" );
        ARG_SKIP_LIST.add( "-B" );
    }

    public static void main(String[] args) {

        // Initialize the font system, so that any initialization costs are incurred
        // while the splash screen is being shown
        if (RuntimePlatform.isMac()) {
            WmiFontAttributeSet fas = new WmiFontAttributeSet();
            fas.setFamily("Times New Roman");
            fas.setSize(1);
            fas.setStyle(2, true);
            // Resolving one font here pays the font system's start-up cost while the splash screen
            // is showing.
            WmiFontResolver.getFont(fas, 100, false);
        }

        // It's OK for the Mac host adapter to queue now
        if (RuntimePlatform.isMac()) {
            // Files the platform asks to open are queued until the frame window exists;
            // dequeueMacFiles later drains the queue and turns queueing off.
            WmiMacHostAdapter.setQueueFilesForOpen(true);
            WmiMacHostAdapter.loadHandlers(false);
        }

        String resourcesDir = System.getProperty("localizationDir");
        if (resourcesDir != null) {
            WmiResourcePackage.setResourceDir(resourcesDir);
        }

        /*
         * enableErrorLogging -- if this is set to "true" (case insensitive), then
         * error logging is enabled.
         */
        String errLoggingOn = System.getProperty("enableErrorLogging");
        if ((errLoggingOn != null) && (errLoggingOn.compareToIgnoreCase("true") == 0)) {
            WmiErrorLog.enableLogging(true);
        }

        setAntialiasingMode();

        // Set system look and feel
        try {
            String systemLookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
            // GTK look and feel is replaced by the cross-platform one.
            if ("com.sun.java.swing.plaf.gtk.GTKLookAndFeel".equals(systemLookAndFeelClassName)) {
                systemLookAndFeelClassName = UIManager.getCrossPlatformLookAndFeelClassName();
            }
            UIManager.setLookAndFeel(systemLookAndFeelClassName);
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Set up and display the splashscreen if this is not suppressed in the startup arguments
        final String nospl = System.getProperty( "nosplash" );

        // Suppressed by the nosplash property when it is empty or parses as true, or by a
        // -nosplash argument.
        boolean showSplash = !( nospl != null && ( nospl.length() == 0 || Boolean.parseBoolean( nospl ) ) );
        if ( showSplash )
        {
            for ( String s : args )
            {
                if ( "-nosplash".equals( s ) )
                {
                    showSplash = false;
                    break;
                }
            }
        }

        if ( showSplash )
        {
            try
            {
                // The splash is built on the event thread and this thread blocks until it is
                // shown, so it is visible before the window launch begins.
                SwingUtilities.invokeAndWait( new Runnable()
                {
                    public void run()
                    {
                        showSplash();
                    }
                } );
            }
            catch ( InterruptedException e )
            {
                WmiErrorLog.log( e );
            }
            catch ( InvocationTargetException e )
            {
                WmiErrorLog.log( e );
            }

        }

        launchApplicationWindow( args );

        if ( showSplash && _splash != null )
        {
            // The splash is hidden two seconds after the window is launched; one-shot, so it is
            // disposed only once.
            Timer timer = new Timer( 2000, new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    _splash.setVisible( false );
                    _splash.dispose();
                }
            } );
            timer.setRepeats( false );
            timer.start();
        }

    }

    private static void showSplash()
    {
        _splash = new VmSplashscreen();
        _splash.setVisible( true );
        _splash.toFront();
    }

    private static void launchApplicationWindow( final String[] args )
    {

        final List<String> filelist = new ArrayList<String>();

        // Collect the existing files named in the arguments, decoding their names

        if ( args != null )
        {
            for ( int i = 0; i < args.length; i++ )
            {
                if ( VisualModeler.ARG_SKIP_LIST.contains( args[ i ] ) )
                {
                    // Skip the associated value
                    i++;
                    continue;
                }

                // For other arguments, get the file list to act on
                String docFile = args[ i ];
                String decodedFile = StringTools.decodeFilename(docFile);

                if (!decodedFile.equals(docFile)) {
                    WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VisualModeler.class,
                            "decoded " + docFile + " to " + decodedFile);
                    docFile = decodedFile;
                }

                // Arguments naming no existing file are silently dropped.
                if ( new File( docFile ).exists() )
                {
                    filelist.add( docFile );
                }
            }
        }

        // Rebuild the MapleSim MRU file list before the frame window is created
        VmFileMRU.rebuild();

        // Get the language that this app should be running
        SetVisualModelingLocale.setVmLocale(args);

        // Register the plug-ins before the frame window builds their tool bar buttons and menus
        MapleSimPluginFactory.registerPlugins();

        // Create the application frame window
        VisualModelerFrameWindow.createInstance();

        if ( RuntimePlatform.isMac() )
        {
            // Queued Mac files are appended after command-line files, so they open later.
            dequeueMacFiles( filelist );
        }

        for (String filename : filelist) {
            // Names are decoded a second time here; command-line names were decoded already during
            // collection.
            MapleSimDocumentHandle.openDocument(StringTools.decodeFilename(filename));
        }

        // Tell the startup manager NOT to wait for the full Maple kernel
        // to complete its startup
        WmiStartup.overrideStartupWait();


        // Register the application with the system exit manager
        final SystemExitManager manager = SystemExitManager.getInstance();
        final VmApplication application = VmApplication.getInstance();

        if ( manager != null && application != null )
        {
            manager.registerApplication( application );
        }
    }


    /**
     * Leaves defaults in place when the properties manager or properties are unavailable. Font
     * mode: 0 for unset or "default", 1 for "true", 2 for "false"; any other value sets nothing.
     */
    private static void setAntialiasingMode() {
        WmiWorksheetPropertiesManager worksheetPropsManager =
            WmiWorksheetPropertiesManager.getInstance();
        if (worksheetPropsManager == null) {
            return;
        }
        WmiWorksheetProperties properties = worksheetPropsManager.getProperties();
        if (properties == null) {
            return;
        }
        // Set the font antialiasing state
        String fontAntialiasing = properties.getProperty( "Worksheets", "FontAntiAliasing", true );

        if (fontAntialiasing != null && !fontAntialiasing.equals("default")) {
            if (fontAntialiasing.equals("true")) {
                WmiFontMetrics.setFontAntiAliasing(1);
            } else if (fontAntialiasing.equals("false")) {
                WmiFontMetrics.setFontAntiAliasing(2);
            }
        } else {
            // not set or set to default
            WmiFontMetrics.setFontAntiAliasing(0);
        }

        // Set the plot antialiasing state
        boolean setting;
        String plotAntialiasing = properties.getProperty( "Worksheets", "PlotAntiAliasing", true );
        // A missing plot setting turns antialiasing on; an unrecognised value leaves the current
        // state untouched.
        if (plotAntialiasing == null ||
            "true".equals(plotAntialiasing))
        {
            setting = true;
        }
        else if ("false".equals(plotAntialiasing))
        {
            setting = false;
        }
        else
        {
            return;
        }

        PlotMainView.setAntialiasing(setting);
    }

    private static final String[] KERNEL_STARTUP_ARGS = { "-B", "-s", };
    public static String[] getKernelStartupArguments() {
        return KERNEL_STARTUP_ARGS;
    }

    private static void dequeueMacFiles( final List<? super String> filelist )
    {
        String aCurrentFile = WmiMacHostAdapter.getNextFileToOpen();
        boolean timedOut = false;

        // If there is at least one file on the queue, wait for the host
        // adapter startup to complete
        if ( aCurrentFile != null )
        {
            boolean ready = WmiMacHostAdapter.hostAdapterReady();
            long timeout = System.currentTimeMillis() + MAC_STARTUP_WAIT_TIMEOUT;
            while ( !ready && !timedOut )
            {
                try
                {
                    Thread.sleep( MAC_STARTUP_WAIT_QUANTUM );
                    ready = WmiMacHostAdapter.hostAdapterReady();
                    timedOut = System.currentTimeMillis() > timeout;
                }
                // Trap InterruptedException
                catch ( InterruptedException ie )
                {
                }
            }
        }

        // Add the file or files to the list - make sure that
        // we haven't timed out while waiting for the host adapter to start

        if ( !timedOut )
        {
            while ( aCurrentFile != null )
            {
                filelist.add( aCurrentFile );
                aCurrentFile = WmiMacHostAdapter.getNextFileToOpen();
            }

            // The Mac host adapter is now initialized so disable the queueing
            WmiMacHostAdapter.setQueueFilesForOpen( false );
        }
    }

    /**
     * Closes documents one at a time, stopping at the first one that refuses to close; returns
     * false then and skips the rest of shutdown. A non-modeler active view is skipped by resetting
     * the active document.
     */
    public static boolean shutdown()
    {
        boolean docClosed = true;
        WmiMathDocumentView activeDocView = WmiMathDocumentView.getActiveDocumentView();
        WmiMathDocumentView nextDocView;
        while (activeDocView != null && docClosed)
        {
            if (activeDocView instanceof VmDocumentView)
            {
                docClosed = VisualModelerFrameWindow.closeDocument((VmDocumentView) activeDocView);
                nextDocView = WmiMathDocumentView.getActiveDocumentView();
                activeDocView = nextDocView;
            }
            else
            {
                nextDocView = VisualModelerFrameWindow.resetActiveDocument();
                activeDocView = nextDocView;
            }
        }

        if (docClosed)
        {
            // Save parameters for the tool session
            VisualModelerFrameWindow.updateParameters();

            // Record the properties to file.
            VmProperties.save();

            VisualModelerFrameWindow.getInstance().setVisible( false );

            // Stop doc monitor threads before shutting down the plugin factory
            VmFrameWindow.stopDocumentMonitorThreads();

			/*
			 * Clean-up anything required by the maplesim plugin system (e.g., telling
			 * plugins we are shutting down).
			 */
            MapleSimPluginFactory.shutdownNotification();

            final SystemExitManager manager = SystemExitManager.getInstance();
            manager.unregisterApplication( VmApplication.getInstance() );
            // Unregistering first lets the exit manager exit if no other registered application
            // remains.
            manager.exitIfFinished();
        }

        return docClosed;
    }

}
