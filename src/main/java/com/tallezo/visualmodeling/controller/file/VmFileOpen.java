package com.tallezo.visualmodeling.controller.file;

import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle;
import com.tallezo.maplesim.plugin.event.MapleSimFileEvent;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmDocumentPanel;
import com.tallezo.visualmodeling.components.VmFileChooser;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.view.MsgConstructDocView;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Open command that shows a file chooser and loads MSIM or MVM models, reusing a replaceable
 * active document when there is one.
 */
public class VmFileOpen
    extends VmFileCommand
{

    private static final String LAST_OPEN_FILTER_PROPERTY = "lastOpenFilter";

    private static final boolean REPORT_INVALID_LAYOUT = true;

    /**
     * Needed for serialization.
     */
    private static final long serialVersionUID = 932861206646205705L;

    /**
     * Built on a background thread at class load time; getLoadFilename creates it instead if that
     * thread has not finished.
     */
    private static JFileChooser chooser = null;

    // Start thread to create a FileChooser
    static
    {
        Thread t = new Thread()
        {

            public void run()
            {
                chooser = VmFileOpen.createChooser();
            }
        };
        t.start();
    }


    public VmFileOpen(String cmdName)
    {
        super(cmdName);
    }


    public VmFileOpen()
    {
        super("File.Open");
    }


    protected static JFileChooser createChooser()
    {
        return new VmFileChooser();
    }


    public boolean isEnabled(WmiView view)
    {
        return true;
    }


    /**
     * Opens the requested file.
     * 
     * @param filename The filename of the model to load.
     */
    public static void loadFile(File filename)
    {
        openFile(filename.toString());
    }

    /**
     * Loads an MSIM or MVM model
     * 
     * @param filePath the file path of the model to load
     */
    public static VmDocumentModel openFile(String filePath)
    {
        // first check if the document is already open. If it is, bring it to
        // focus and exit the function
        VmDocumentPanel docPanel = VisualModelerFrameWindow.getDocumentPanel();
        // A document that is already open is brought to the front and returned without being read
        // again.
        if (docPanel != null)
        {
            VmDocumentView docView = docPanel.getDocumentView(filePath);
            if (docView != null)
            {
                docPanel.setActiveDocument(docView);
                VisualModelerFrameWindow.getInstance().toFront();
                return (VmDocumentModel)docView.getModel();
            }
        }
        
        VmModelReader reader = new VmModelReader();
        WmiMathDocumentView activeView = VisualModelerFrameWindow.getActiveDocument();
        WmiModel activeModel;
        if (activeView != null)
        {
            activeModel = activeView.getModel();
        }
        else
        {
            activeModel = null;
        }
        
        // see if we want to replace the model or not
        VmDocumentModel sharedModel = null;
        
        // Only a replaceable VmDocumentModel is handed to the reader as the model to load into;
        // otherwise the reader gets null.
        if ((activeModel instanceof VmDocumentModel) && ((VmDocumentModel)activeModel).isReplaceable())
        {
            sharedModel = (VmDocumentModel)activeModel;
        }
        
        VmDocumentModel docModel = null;
        File checkFile = new File(filePath);
        
        // before we do the load, update the offsets of the construct views
        // observing the shared model
        if( sharedModel != null )
        {
            WmiModelObserver observer = sharedModel.getObserver(); 
            // Walks the observer chain so every construct view records its offsets before the
            // shared model's content is replaced.
            while( observer != null )
            {
                if( observer instanceof MsgConstructDocView )
                {
                    MsgConstructDocView constructView = (MsgConstructDocView)observer;
                    constructView.updateOffsetAfterLayout();
                }
                observer = observer.getNextObserver();
            }
        }
        
        if (checkFile.exists())
        {
            docModel = reader.load(filePath, sharedModel);            
            
            // A read-only file still loads, but a warning is queued for the event thread.
            if ( (!checkFile.canWrite()) && reader.wasLoadSuccessfull() )
            {
                final VmMessageDialog dialog = new VmMessageDialog("com.tallezo.visualmodeling.application.resources.Application", VisualModelerFrameWindow.getInstance());
                dialog.setTitle("WARNING");
                // 105 and 102 are the message types passed to the dialog for the warning and error
                // cases.
                dialog.setMessageType(105);
                dialog.setMessage("NO_WRITE_ACCESS");
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        dialog.setVisible(true);
                    }
                });
            }
        }
        else
        {
            final VmMessageDialog dialog = new VmMessageDialog("com.tallezo.visualmodeling.application.resources.Application", VisualModelerFrameWindow.getInstance());
            dialog.setTitle("ERROR");
            dialog.setMessageType(102);
            dialog.setMessage("FILE_NOT_EXIST");
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    dialog.setVisible(true);
                }
            });
        }
                   
        if (docModel != null)
        {
            VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
            if (dockPanel != null)
            {
                dockPanel.invalidateInspector();
            }
            // Clears the replaceable flag both before and after the name, path and saved state are
            // set, so the loaded document is never reused for a later open.
            docModel.setReplaceable(false);
            
            String modelName = checkFile.getName();
            // Drops only the last extension and keeps dot-files whole, e.g. "a.b.msim" becomes
            // "a.b" and ".msim" stays ".msim".
            int ext = modelName.lastIndexOf('.');
            if (ext > 0)
            {
                modelName = modelName.substring(0, ext);
            }
            docModel.setModelName(modelName);
            docModel.setSavePath(filePath);
            docModel.documentSaved();
            docModel.setReplaceable(false);

            Runnable runMe = new VmPostLoadSync(docModel, filePath);

            // The view, MRU and plugin updates must run on the Swing event thread, so they run
            // right away only when already on it.
            if (SwingUtilities.isEventDispatchThread())
            {
                runMe.run();
            }
            else
            {
                SwingUtilities.invokeLater(runMe);
            }
        }
        
        return docModel;

    }


    /**
     * Code to perform the load file. The person running this action is asked for an input filename, which is then loaded
     * 
     * @param dummy - ActionEvent
     * @throws WmiNoWriteAccessException
     * @throws WmiNoReadAccessException
     */
    public void doCommand(ActionEvent dummy) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // ask the user for a filename
        String filename = getLoadFilename();

        if (filename != null)
        {
            openFile(filename);
        }
    }

    /**
     * Prompts the user for a filename of a file to load.
     * @return The filename selected by the user, or <code>null</code> if the dialog was cancelled.
     */
    public String getLoadFilename()
    {
        String filename = null;
        if (chooser == null)
        {
            chooser = createChooser();
        }
        else
        {
            updateFileChooser();
        }

        // get rid of the existing filters
        chooser.setAcceptAllFileFilterUsed( false );
        FileFilter[] existFilters = chooser.getChoosableFileFilters();
        for (FileFilter f : existFilters)
        {
            chooser.removeChoosableFileFilter( f );
        }

        // get the filter that we want to use
        FileFilter filter = getFileFilter();
        if (filter != null)
        {
            chooser.addChoosableFileFilter( filter );
        }
        else
        {
            // Filters are added in reverse order, so with the msim and mvm filters the mvm filter
            // is added first.
            FileFilter[] fs = getFileFilters();
            if (fs != null)
            {
                for (int i = fs.length - 1; i > -1; --i)
                {
                    FileFilter f = fs[i];
                    chooser.addChoosableFileFilter( f );
                }
            }
        }

        // set the initial directory
        String currentDirectory = VmProperties.getProperty("file", "currentdir");
        if (currentDirectory != null)
        {
            File cd = new File(currentDirectory);
            try
            {
                chooser.setCurrentDirectory(cd);
            }
            catch (Exception e)
            {
                chooser.setCurrentDirectory(cd);
            }
        }

        int opt = chooser.showOpenDialog(this.getWindow());
        if (opt == JFileChooser.APPROVE_OPTION)
        {
            File result = chooser.getSelectedFile();
            // Saves the parent folder as the next start directory and the extension after the last
            // dot as lastOpenFilter, e.g. "x.msim" stores "msim".
            filename = result.getAbsolutePath();
            // update the properties with the relevant key value pairs
            VmProperties.setProperty("file", "currentdir", (result.getParentFile()).getAbsolutePath());
            if (filename.lastIndexOf('.') > -1)
            {
                VmProperties.setProperty("file", LAST_OPEN_FILTER_PROPERTY, filename.substring(filename.lastIndexOf('.') + 1));
            }
        }

        return filename;
    }

    protected void updateFileChooser()
    {
        chooser.rescanCurrentDirectory();
        chooser.updateUI();
    }

    /**
     * Gets the top-level frame window to use when displaying the file chooser dialog. By default, this returns the
     * <code>VisualModelerFrameWindow</code>, but this can be overridden by subclasses.
     * @return The top-level frame window to use when displaying the file chooser dialog.
     */
    protected VmFrameWindow getWindow()
    {
        return VisualModelerFrameWindow.getInstance();
    }

    /**
     * Returns the filters that can be used to filter the files that will be shown for the file chooser dialog.
     * 
     * @return The filters that can be used to filter the files that will be shown for the file chooser dialog.
     */
    protected FileFilter[] getFileFilters()
    {
        return new FileFilter[] {
                new VmLoadFilter("msim", getResource("msim.description")),
                new VmLoadFilter("mvm", getResource("mvm.description")),
        };
    }

    /**
     * Gets the appropriate file filter to use when the file chooser dialog is displayed.
     * 
     * @return the appropriate file filter to use when the file chooser dialog is displayed.
     * @deprecated This has been refactored to handle multiple filters, the method for getting those filters is <code>getFileFilters</code>.
     */
    @Deprecated
    protected FileFilter getFileFilter()
    {
        // On a Mac the separate filters are merged into a single filter that accepts a file if any
        // of them does; other platforms return null so getLoadFilename adds each filter on its
        // own.
        if (RuntimePlatform.isMac())
        {
            final FileFilter[] filters = getFileFilters();
            class MultiFilter extends FileFilter
            {
                private FileFilter[] _filters;

                public MultiFilter(FileFilter[] filters)
                {
                    _filters = filters;
                }

                public boolean accept(File f)
                {
                    boolean bReturn = false;
                    for (FileFilter i : _filters)
                    {
                        bReturn = i.accept(f);
                        if (bReturn)
                        {
                            break;
                        }
                    }
                    return bReturn;
                }


                public String getDescription()
                {
                    return "";
                }
            }
            return new MultiFilter(filters);
        }
        else
        {
            return null;
        }
    }

    /**
     * Runs after a successful load: sets the title, focuses and lays out the active view, syncs
     * the palette and canvas, records the MRU entry and sends the PostLoad plugin event.
     */
    protected static class VmPostLoadSync
        implements Runnable
    {

        private VmDocumentModel _docModel;

        private String _filename;


        VmPostLoadSync(VmDocumentModel docModel, String filename)
        {
            _docModel = docModel;
            _filename = filename;
        }


        public void run()
        {
            VisualModelerFrameWindow.updateActiveDocumentTitle();
            WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();

            if (view instanceof VmDocumentView)
            {
                view.grabFocus();
                if (!view.isLayoutValid())
                {
                    view.layoutView();
                    view.repaint();
                }
                VmDockPanel dock = VisualModelerFrameWindow.getDockPanel();
                if (dock != null)
                {
                    VmProjectManagerPaletteStackPanel paletteStack = dock.getProjectPaletteStackPanel();
                    if (paletteStack != null)
                    {
                        paletteStack.setActiveDocumentView((VmDocumentView)view);
                    }
                }
                if (VisualModelerFrameWindow.getCanvasPanel() != null)
                {
                    VisualModelerFrameWindow.getCanvasPanel().setActiveDocument((VmDocumentView)view);
                }
            }

            // The path is added to the MRU list only after a load succeeds, which is the only path
            // that schedules this runnable.
            VmFileMRU.addMruEntry(_filename);

            // MapleSim plugin notification
            MapleSimDocumentHandle docHandle = VmPluginTools.createDocumentHandle(_docModel);
            MapleSimPluginFactory.fileNotification(new MapleSimFileEvent(docHandle, MapleSimFileEvent.Event.PostLoad));
        }
    }

    /**
     * Filter that accepts directories and files with a given extension (MVM by default).
     */
    protected static class VmLoadFilter
        extends FileFilter
    {

        protected String _ext;

        protected String _desc;


        public VmLoadFilter()
        {
            this("mvm", "Tallezo Visual Model (MVM) files");
        }


        public VmLoadFilter(String ext, String desc)
        {
            _ext = ext;
            _desc = desc;
        }


        /**
         * Accepts directories and files whose extension matches this filter's extension, ignoring case.
         * 
         * @param f - File to be checked
         * @return boolean true if the file is (1)a directory or (2)has this filter's extension.
         */
        public boolean accept(File f)
        {
            boolean retVal = false;
            // everything with the filter's extension is good, as are directories

            if (f.isDirectory())
            {
                retVal = true;
            }
            else
            {
                // The extension is taken after the last dot of the full path and compared ignoring
                // case, so "model.MVM" matches "mvm"; a name without a dot never matches.
                String name = f.getAbsolutePath();
                int idx = name.lastIndexOf('.');
                if (idx > 0)
                {
                    String extension = name.substring(idx + 1);
                    if (extension.compareToIgnoreCase(getFileExtension()) == 0)
                    {
                        retVal = true;
                    }
                }
            }

            return retVal;
        }


        public String getDescription()
        {
            return this._desc;
        }


        public String getFileExtension()
        {
            return this._ext;
        }
    }

}
