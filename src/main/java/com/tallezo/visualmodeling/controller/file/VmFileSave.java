package com.tallezo.visualmodeling.controller.file;

import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle;
import com.tallezo.maplesim.plugin.event.MapleSimFileEvent;
import com.tallezo.mathdoc.dialog.WmiFileWriteChooser;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.Slashifier;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmResultsManagement;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorDocumentModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.io.writer.ZipWriter;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.msg.graphics.MsgGraphicsFactory;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Save command for visual modeling documents. Chooses the target file, writes it as a zip archive
 * with a numbered backup and retries, checks the result, then updates the model name, save path,
 * MRU list and plugins.
 */
public class VmFileSave extends VmFileCommand {

    private static final long serialVersionUID = -2778436779928306880L;
    /** Used to delimit lines */
    protected static final String NEWLINE = System.getProperty("line.separator");
    /** Used to indent first level */
    protected static final String INDENT1 = "    "; // Four spaces
    /** Used to indent second level */
    protected static final String INDENT2 = INDENT1 + INDENT1;  

    public static final String COMMAND_NAME = "File.Save";
 
    protected static final String DIALOG_RESOURCES =
        "com.tallezo.visualmodeling.controller.file.resources.File";
    
    private static final int SAVE_RETRY_ATTEMPTS = 5;
    private static final int SAVE_RETRY_DELAY = 250; // in ms
    /**
     * Shared by every instance and subclass. It is created on first use in getSaveFilename and
     * reused after that, so getFileChooser returns null until then.
     */
    private static VmFileWriteChooser chooser;

    /**
     * Set by the public constructor, so the last VmFileSave built this way is the one getInstance
     * returns. The protected constructor used by subclasses leaves it untouched.
     */
    private static VmFileSave _instance = null;
    
    private VmSaveFilter _filter;

    protected static class VmFileWriteChooser extends WmiFileWriteChooser {
        private static final long serialVersionUID = 1716061076550551564L;
        private static final String DIALOG_TITLE = getVmFileResource("File_Save_Dialog_Title");

        public VmFileWriteChooser() {
            super(DIALOG_TITLE);
        }

        public VmFileWriteChooser(String dialogTitle) {
            super(dialogTitle);
        }

        public VmFileWriteChooser(String dialogTitle, JFrame frame) {
            super(dialogTitle, frame);
        }

        public String getResourcePath() {
            return "com.tallezo.mathdoc.dialog.resources.Dialog";
        }
        
        protected JDialog createDialog(Component parent) throws HeadlessException {
            return super.createDialog(parent);
        }
        
        private static String getVmFileResource(String key) {
            WmiResourcePackage res = WmiResourcePackage.getResourcePackage(
                VmFileSave.DIALOG_RESOURCES);
            return (res != null) ? res.getStringForKey(key) : key;
        }
    }

    public static class VmSaveFilter extends FileFilter {
        private String _extension;
        private String _description;
        
        public VmSaveFilter(String ext, String desc) {
            this._extension = ext;
            this._description = desc;
        }

        /**
         * Directories always pass so the user can navigate. A file passes only when the text after
         * its last dot matches the extension, ignoring case. A name whose only dot is its first
         * character, such as ".msim", is rejected.
         */
        public boolean accept(File file) {
            boolean r = false;
            if (file.isDirectory()) {
                r = true;
            } else {
                String path = file.getAbsolutePath();
                int extIndex = path.lastIndexOf('.');
                // Here extIndex is the index in the absolute path, not in the bare file name, so a
                // dot in a parent directory name can also be found.
                if (extIndex > 0) {
                    if (path.substring(extIndex + 1).compareToIgnoreCase(_extension) == 0) {
                        r = true;
                    }
                }
            }
            return r;
        }

        public String getDescription() {
            return _description;
        }

        public String getExtension() {
            return _extension;
        }
    }
    
    protected VmFileSave(String commandName) {
        super(commandName);
    }

    public VmFileSave() {
        super(COMMAND_NAME);
        _instance = this;
    }

    public static JFileChooser getFileChooser() {
        return chooser;
    }
    
    public static VmFileSave getInstance() {
        if (_instance == null) {
            new VmFileSave();
        }
        
        return _instance;
    }

    public boolean isEnabled(WmiView view) {
        return view != null;
    }
    
    /**
     * The save command is responsible for determining which document is
     * currently active and acting on that document.  Save locks are acquired
     * and released in a fashion to support a concurrent model which has model
     * updates happening on a background thread.  So ... if you're editing this
     * code please be sure to not mess with the locking protocol.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Object source = e.getSource();

        if (source instanceof WmiView) {
            // An inspector model is not saved itself. It is replaced below by the model of the
            // active document.
            WmiMathDocumentModel model = (WmiMathDocumentModel)((WmiView)source).getDocumentView().getModel();
            
            boolean savingInspector = false;
            if (model instanceof VmInspectorDocumentModel) {
                savingInspector = true;
                
                VmInspectorEditFieldView.resetActiveDocument();
                // accessing the active document from VisualModelerFrameWindow 
                // can be problematic if the document isn't yet the 'focused' document
                // but calling document can be null ... see where you call doCommand.
                model = (WmiMathDocumentModel)((WmiMathDocumentView)VisualModelerFrameWindow.getActiveDocument()).getModel();
            }

            // If inspector is currently active, set to inactive, so its edits are committed
            final VmInspectorEditFieldView activeInspEditField = VmInspectorEditFieldView.getActive();
            if (activeInspEditField != null) {
                activeInspEditField.setInactive();
            }
            
            if (model instanceof VmDocumentModel) {
                if (savingInspector == true) {
                    // The read lock is taken only on the inspector path. On the direct path it is
                    // not taken here; doSave shows the lock handling for other callers.
                    WmiModelLock.readLock(model, true);
                }
                final VmDocumentModel theModel = (VmDocumentModel)model;
                boolean success = false;
                try {
                    success = saveDocument(theModel);
                } finally {
                    if (savingInspector == true) {
                        WmiModelLock.readUnlock(theModel);
                    }
                }
                // postSave runs after the lock is released, because it changes model state and the
                // title.
                if (success) {
                    postSave(theModel);
                }
            } else if (model instanceof VmInspectorDocumentModel) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        boolean success = false;
                        // reset the active param...
                        if (VisualModelerFrameWindow.getInstance() != null) {
                            VisualModelerFrameWindow.resetActiveEditField();
                        }

                        final WmiMathDocumentView activeView = WmiMathDocumentView.getActiveDocumentView();
                        final WmiMathDocumentModel theModel = (activeView != null) ? ((WmiMathDocumentModel) activeView.getModel()) : null;
                        if (theModel instanceof VmDocumentModel) {
                            WmiModelLock.readLock(theModel, true);
                            try{
                                success = saveDocument((VmDocumentModel)theModel);
                            } catch (WmiNoReadAccessException wnra) {
                                WmiErrorLog.log(wnra);
                            } finally {
                                WmiModelLock.readUnlock(theModel);
                            }
                            if (success) {
                                postSave(theModel);
                            }
                        }
                    }
                });
            }
        }
    }
    
    public void postSave(WmiMathDocumentModel model) {
        if(model instanceof VmDocumentModel){
            ((VmDocumentModel)model).setReplaceable(false);
        }

        // TODO : Add support for multiple open documents
        model.documentSaved();
        VisualModelerFrameWindow.updateActiveDocumentTitle();
    }
    
    /**
     * Saves the given document.  Save locks are acquired
     * and released in a fashion to support a concurrent model which has model
     * updates happening on a background thread.  So ... if you're editing this
     * code please be sure to not mess with the locking protocol.
     */
    public void doSave(VmDocumentModel model) {
        // A thread that holds the write lock already has read access, so it must neither take the
        // read lock again nor release one it never took.
        boolean lockedForWrite = WmiModelLock.ownsWriteLock(model);
        
        // Acquire the read lock if it's not already locked.
        if (lockedForWrite || WmiModelLock.readLock(model, true)) {
            try {
                // TODO : Add support for multiple open documents
                saveDocument(model);
            } catch(WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                if (!lockedForWrite) {
                    WmiModelLock.readUnlock(model);
                }
            }
        }
    }

    public boolean saveDocument(VmDocumentModel model) throws WmiNoReadAccessException {
        boolean done = false;
        // When the model has a save path, no dialog is shown. The chooser appears only for a
        // document that has never been saved.
        String filename = model.getSavePath();
        if (filename == null) {
            filename = getSaveFilename(model.getModelName());
        }

        if (filename != null) {
            // We extend the file name if it is only a short filename without extension
            String fullFilename = filename;
            // The check looks for a dot anywhere in the path, so a dot in a directory name stops
            // the extension from being added.
            if (fullFilename.indexOf('.') < 0 ) {
                fullFilename = fullFilename + "." + getFileExtension();
            }

            done = saveMVMDocument(model, fullFilename, false);
            if (done) {
                // The model name comes from the path without its extension. For example,
                // "/a/b/pump.msim" gives "pump". This overwrites the name set inside
                // saveMVMDocument, which cuts at the first dot instead.
                String modelName = filename;

                int i = modelName.lastIndexOf('.');
                if (i > 0) {
                    modelName = modelName.substring(0, i);
                }

                int j = modelName.lastIndexOf(File.separator);
                if (j > -1) {
                    modelName = modelName.substring(j + 1);
                }
                model.setModelName(modelName);
            }
        }

        return done;
    }

    protected VmSaveFilter getFileFilter() {
        if (_filter == null) {
            _filter = new VmSaveFilter(getFileExtension(), getFormatDescription());
        }

        return _filter;
    }

    protected FileFilter[] getChoosableFileFilters() {
        return new FileFilter[] {getFileFilter()};
    }
    
    protected void configureFileChooser() {
        // Filters are added again on every call, even though the chooser is shared. Each subclass
        // supplies its own filter list here.
        chooser.setAcceptAllFileFilterUsed(false);
        
        // add the file filters...
        FileFilter[] choosableFilters = getChoosableFileFilters();
        if (choosableFilters != null && choosableFilters.length > 0) {
            for (int i = 0; i < choosableFilters.length; i++) {
                chooser.addChoosableFileFilter(choosableFilters[i]);
            }

            // set the default file filter ... will use the 
            // first supplied file filter if none is returned by
            // get default
            FileFilter defaultFilter = getDefaultFileFilter();
            if (defaultFilter == null) {
                defaultFilter = choosableFilters[0];
            }
            chooser.setFileFilter(defaultFilter);
        }
    }
    
    protected FileFilter getDefaultFileFilter() {
        return null;
    }
    
    /**
     * Queries the user to specify the file to save to. Returns the user
     * selected file, with the correct extension appended if necessary. If the
     * user cancels this dialog, <code>null</code> will be returned.
     * 
     * @return The chosen filename.
     */
    public String getSaveFilename() {
    	return getSaveFilename(null);
    }
    
    /**
     * @see #getSaveFilename()
     */
    public String getSaveFilename(String initialSelectedFile) {    	
        if (chooser == null) {
            chooser = new VmFileWriteChooser();
        } else {
        	// reset to no file selected
        	chooser.setSelectedFile(new File(""));
        }
        
        // perform any configuration of the file chooser...
        configureFileChooser();
                                
        String path = null;
        String dir = VmProperties.getProperty(getSaveLocationPropertyGroupName(),
            getSaveLocationPropertyName());
        // The initial selection and directory are applied only when a remembered directory exists.
        // With no stored property, initialSelectedFile is ignored.
        if (dir != null) {
            File root = new File(dir);
            boolean setCurrentDir = true;
            
        	if (initialSelectedFile != null) {
        		File sel = new File(initialSelectedFile);
        		// If the text differs from its own bare name, it carries a directory. The
        		// selection then decides the folder, and the remembered directory is not applied.
        		if (!sel.getName().equals(initialSelectedFile)) {
        			// Saving as the full path, so don't explicitly set the
        			// current directory
        			setCurrentDir = false;
        		}
        		chooser.setSelectedFile(sel);
        	}
        	
        	if (setCurrentDir) {
        		chooser.setCurrentDirectory(root);
        	}
        }

        int response = chooser.showSaveDialog(VisualModelerFrameWindow.getInstance());  
        if (response == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            String ext = null;
            FileFilter currFilter = chooser.getFileFilter();
            if (currFilter instanceof VmSaveFilter) {
                VmSaveFilter currSaveFilter = (VmSaveFilter)currFilter;
                // The extension comes from the filter the user chose. The check below is case
                // sensitive: "X.MSIM" still gets ".msim" appended.
                ext = "." + currSaveFilter.getExtension().toLowerCase();
            } else {
                ext = "." + getFileExtension().toLowerCase();
            }

            path = file.getAbsolutePath();
            if (!path.endsWith(ext)) {
                path += ext;
                file = new File(path);
            }

            if (file.exists()) {
                // Ask for confirmation
                VmMessageDialog dialog = new VmMessageDialog(DIALOG_RESOURCES);

                dialog.setOptionType(2);
                dialog.setMessageType(104);
                dialog.setTitle("File_Overwrite_Dialog_Title");
                dialog.setMessage("File_Overwrite_Yes_No");

                int result = dialog.showDialog();

                // Any answer other than 2 cancels the whole save by returning null. Note that null
                // is also what a cancelled dialog returns.
                if (result != 2) {
                    return null; // do nothing, don't save
                }
            }
            
        	if (rememberSaveLocation()) {
        		// Remember the location where we saved.
        		File savedFile = new File(path);
        		// The directory is stored only after an approved choice and a confirmed overwrite,
        		// so the next dialog opens where the user last saved.
        		dir = savedFile.getParentFile().getAbsolutePath();
        		VmProperties.setProperty(getSaveLocationPropertyGroupName(),
        				getSaveLocationPropertyName(), dir);
        	}
        }

        return path;
    }
    
    /**
     * This method is used to determine if a save operation should keep
     * track of the save location.
     */
    protected boolean rememberSaveLocation() {
        return true;
    }
    
    protected String getSaveLocationPropertyGroupName() {
    	return "file";
    }
    
    protected String getSaveLocationPropertyName() {
    	return "currentdir";
    }
    
    protected String getFormatDescription() {
        return getResource(getFileExtension() + ".description");
    }

    protected String getFileExtension() {
        return "msim";
    }
    
    /*
     * Check to make sure that the just saved file is indeed a correct MVM file,
     * exists and is readable
     */
    protected static boolean verifyFileSave(String filePath) {
        // The file counts as valid only if it opens as a zip archive and contains the
        // "MapleSimVersion.manifest" entry. Any zip or I/O error makes the check fail and is
        // logged.
        boolean result = true;
        ZipFile zf = null;

        try {
            zf = new ZipFile(filePath);
            ZipEntry e = zf.getEntry("MapleSimVersion.manifest");
            
            if (e == null) {
                result = false;
            }
        } catch (ZipException e) {
            WmiErrorLog.log(e);
            result = false;            
        } catch (IOException e) {
            WmiErrorLog.log(e);
            result = false;            
        } finally {
        	try {
        		if (zf != null) {
        			zf.close();
        		}
        	} catch (IOException e1) {
        		WmiErrorLog.log(e1);
        	}
        }

        return result;
    }

    /**
     * Saves the passed Visual Modeling model to a file with name 'filePath'.
     * If a file with 'filePath' already exists, it will be renamed to <filePath>0.bak
     * ... or to <filePath>1.bak if <filePath>0.bak is already
     * being used and <filePath>2.bak if <filePath>1.bak is being used ... etc.
     * The backup is removed again after a successful save.
     */
    public static boolean saveMVMDocument(VmDocumentModel model,
                                        String filePath, boolean isLibrarySave) throws WmiNoReadAccessException {
        // Notify the plugins that we are about to start the save
        MapleSimDocumentHandle handle = VmPluginTools.createDocumentHandle(model);
        MapleSimFileEvent pluginEvent = new MapleSimFileEvent(handle, MapleSimFileEvent.Event.PreSave);
        pluginEvent.setFilename(filePath);
        MapleSimPluginFactory.fileNotification(pluginEvent);

        boolean isSaved = false;
        
        // check for write permission on the file...
        File fileToSave = new File(filePath);

        // A file that does not exist yet is treated as writable. An existing read-only file goes
        // to the error dialog in the else branch.
        if (!fileToSave.exists() || fileToSave.canWrite()) {
            // file is writable ... continue with save.
            File bakFile = null;
            int bakVersion = 0;
            WmiMessageDialog info = null;
            // This picks the first unused backup name. For example, with "m.msim0.bak" present,
            // the loop yields "m.msim1.bak". The number follows the full name including its
            // extension.
            while (bakFile == null || bakFile.exists()) {
                bakFile = new File(filePath + bakVersion + ".bak");
                bakVersion++;
            }


            if (fileToSave.exists()) {
                // The renameTo result is not checked. Later code relies on bakFile.exists() to
                // tell whether a backup was actually made.
                fileToSave.renameTo(bakFile);
            }

            try {
                // If there is a camera in the viewport, ensure the attachment is
                // up to date before saving
                updateCamera();

                VmModelFormatter formatter = getFormatter();
                formatter.setLibrarySave(isLibrarySave);

                // retry on failure up to five times before giving up
                int attempt = 0;
                int result = -1; // dummy pre-value ... real value is set next
                // There are at most SAVE_RETRY_ATTEMPTS writes, each followed by a
                // SAVE_RETRY_DELAY pause on failure. That means up to 5 attempts and about 1.25 s
                // of waiting. Each attempt writes through a fresh ZipWriter.
                while (!isSaved && (attempt++ < SAVE_RETRY_ATTEMPTS)) {

                    result = formatter.format(new ZipWriter(fileToSave.getAbsolutePath()), model);

                    if (result == 0) {
                        // A formatter result of 0 is still rejected if the written archive fails
                        // verification. That failure also triggers the recovery notice below.
                        result = verifyFileSave(filePath) ? 0 : -1;

                        if (result == -1) {
                            // uh-ohs.  Something went bad with the save.  Show information
                            // message to user if 'notifyOnFailedSaveRecovery' property
                            // is true.

                            // only evaluate the showFailedSaveNotification property once
                            // for performance reasons.
                            if (showFailedSaveNotification == null) {
                                String notifyOnFailedSaveRecovery = System.getProperty("maplesim.notifyOnFailedSaveRecovery"); // #$NON-NLS$

                                if(notifyOnFailedSaveRecovery != null && notifyOnFailedSaveRecovery.length() > 0) {
                                    showFailedSaveNotification = new Boolean(notifyOnFailedSaveRecovery);
                                } else {
                                    showFailedSaveNotification = new Boolean(Boolean.FALSE.booleanValue()); //$NON-NLS-1$
                                }
                            }

                            // only show a single warning to the user
                            // per save operation
                            if (showFailedSaveNotification != null && showFailedSaveNotification.booleanValue() == true && info == null) {
                                // show a warning message to the user to indicate that
                                // a failed save has been detected
                                VisualModelerFrameWindow activeFrame = VisualModelerFrameWindow.getInstance();
                                if (activeFrame != null) {
                                    info = new WmiMessageDialog(
                                            DIALOG_RESOURCES,
                                            activeFrame);

                                    info.setMessageType(103);
                                    info.setTitle("START_RECOVERY_TITLE");
                                    info.setMessage("START_RECOVERY_ATTEMPT");

                                }
                            }
                        }
                    }

                    isSaved = (result == 0);
                    if (!isSaved) {
                        // slight delay between retries ...
                        try {
                            Thread.sleep(SAVE_RETRY_DELAY);
                        } catch (InterruptedException ie) {
                        }
                    }
                }

                if (info != null) {
                    if (isSaved) {
                        // if the save succeeded after a recovery and the user is to be
                        // notified of it ... then do so now.
                        info.show();
                    }
                    info.dispose();
                    info = null;
                }

                if (isSaved) {
                    // success
                    String newName = fileToSave.getName();
                    // This takes the text before the first dot of the file name. A name with no
                    // dot would make substring throw, but the callers shown here always pass a
                    // name with an extension.
                    model.setModelName(newName.substring(0, newName.indexOf('.')));
                    model.setSavePath(fileToSave.getAbsolutePath());
                    // Traditionally, this would be set in postSave.  However, since we potentially
                    // perform some additional steps before updating the UI, the document is 
                    // really saved at this stage and we should update any listeners.
                    model.documentSaved();

                    if (bakFile.exists() && isSaved) {
                        bakFile.delete(); // remove old backup file
                    }
                } else {
                    // If a backup exists it is kept after a failure, and its path is reported so
                    // the user can recover the previous contents.
                    if (bakFile != null && bakFile.exists()) {
                        // failed save with backup
                        postFailedSaveNotification(fileToSave.getAbsolutePath(), bakFile.getAbsolutePath());
                    } else {
                        // failed save with no backup
                        postFailedSaveNotification(fileToSave.getAbsolutePath(), null);
                    }
                }
            } catch (IOException ioe) {
                WmiMessageDialog dialog;
                VisualModelerFrameWindow activeFrame = VisualModelerFrameWindow.getInstance();
                if (activeFrame != null) {
                    dialog = new WmiMessageDialog(
                        DIALOG_RESOURCES,
                        activeFrame);

                    dialog.setMessageType(64);
                    dialog.setTitle("MapleSim_Title");
                    dialog.setMessage("COULD_NOT_SAVE", Slashifier.slashify(fileToSave.getAbsolutePath()));
                    dialog.show();
                } else {
                    WmiErrorLog.log(ioe);
                }
            } catch(WmiFormatException wfe) {
                // very low-level problems with ModelFormatter ... logged for debug only
                WmiErrorLog.log(wfe);
            }

            if (isSaved) {
                VmFileMRU.addMruEntry(fileToSave.getAbsolutePath());
            }
        } else {
            VmMessageDialog dialog = new VmMessageDialog(DIALOG_RESOURCES);
            dialog.setMessage("COULD_NOT_SAVE", fileToSave.getName());
            dialog.show();
        }

        // PostSave goes to plugins only on success. PreSave was already sent, even for a file that
        // could not be written.
        if (isSaved) {
            // Notify the plugins that the file save has completed
            MapleSimFileEvent postSaveEvent = new MapleSimFileEvent(handle, MapleSimFileEvent.Event.PostSave);
            MapleSimPluginFactory.fileNotification(postSaveEvent);
        }
    
        return isSaved;
    }
    
    protected static VmModelFormatter getFormatter() {
        return new VmModelFormatter();
    }
    
    protected static void postFailedSaveNotification(String savePath,
            String backupPath) {

        // show error message to user ...
        VisualModelerFrameWindow activeWin = VisualModelerFrameWindow.getInstance();
        if (activeWin != null) {
            WmiMessageDialog md = new WmiMessageDialog(DIALOG_RESOURCES, activeWin);
            md.setMessageType(64);
            md.setTitle("MSIM_SAVE_FAILED_TITLE");
            if (backupPath != null) {
                md.setMessage("MSIM_SAVE_FAILED_WITH_BACKUP", new String[] {savePath, backupPath});
            } else {
                md.setMessage("MSIM_SAVE_FAILED", savePath);
            }
            md.show();
        }
    }
    
    /**
     * The connector's name is reduced to its last dotted segment, then prefixed with the name of
     * the parent icon when there is one. For example, "a.b.p" under "r1" becomes "r1.p".
     */
    protected static String getConnectorName(VmIconModel connIcon) throws WmiNoReadAccessException {
        String connectorName = connIcon.getComponentName();
        int dotIndex = connectorName.lastIndexOf(".");
        if (dotIndex > 0)
            connectorName = connectorName.substring(dotIndex + 1);

        if (connIcon.getParent() instanceof VmIconModel) {
            String parentName = ((VmIconModel) connIcon.getParent()).getComponentName();
            if (parentName != null) {
                connectorName = parentName + "." + connectorName;
            }
        }
        
        return connectorName;
    }
    
    /**
     * This is read once from "maplesim.notifyOnFailedSaveRecovery" and cached for the rest of the
     * process. A missing or empty value means false.
     */
    private static Boolean showFailedSaveNotification = null;
    
    /**
     * If the result manager has been updated and is set to keep, ensure
     * the camera attachment is up to date before saving.
     */
    private static void updateCamera() {
		// The camera attachment is refreshed only for a result that is marked to keep, so the
		// saved file carries the current view. An I/O failure is logged and the save still goes
		// ahead.
		VmResultModel result = MsgGraphicsFactory.getResult();
		
		if (result != null && result.isMarkedToKeep()) {
			VmDocumentModel model = result.getModel();
			
			try {
				VmResultsManagement.createCameraAttachment(model, result);
			} catch (IOException e) {
				WmiErrorLog.log(e);
			}
		}
	}
}
