package com.tallezo.visualmodeling.controller.view.docfolder;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiCommandProxy;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.controller.file.VmFileSave;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.util.VmAttachmentUtil;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.application.WmiWorksheetChangeEvent;
import com.tallezo.worksheet.application.WmiWorksheetChangeListener;

import java.io.File;
import java.io.IOException;

/**
 * Monitor for attached math MapleSim/Maple documents.
 * This class is responsible for checking to see if a temporary
 * attachment file is modified and importing it to the package.
 *
 */
public class DocumentMonitor extends Thread implements WmiWorksheetChangeListener {

    /**
     * _timestamp and _armed are read and written only by run, on the monitor thread.
     */
    private VmAttachment _attachment;
    private File _file;
    private long _timestamp;
    private boolean _armed;
    private boolean _running;
    private WmiMathDocumentView docView;

    /**
     * Create an attachment monitor for the specified attachment.
     *
     * @param attachment VmAttachment
     * @param file The temporary file being monitored
     */
    public DocumentMonitor(VmAttachment attachment, File file)
    {
        _attachment = attachment;
        _file = file;
    }

    /**
     * Until this is set, worksheetPropertyChange never calls finish, since a null view cannot
     * match a non-null source.
     */
    public void setDocumentView(WmiMathDocumentView docView){
        this.docView = docView;
    }

    @Override
    public void worksheetPropertyChange(WmiWorksheetChangeEvent evt) {
        if (evt.getID() == 9){
            Object source = evt.getSource();
            // only the closing of this monitor's document view ends the monitoring
            if (source != null && source == this.docView) {
                finish();
            }
        }
    }


    /**
     * Get the file being monitored by this monitor.
     *
     * @return File
     */
    public File getFile()
    {
        return _file;
    }

    /**
     * Get the attachment being monitored by this monitor.
     *
     * @return VmAttachment
     */
    public VmAttachment getAttachment()
    {
        return _attachment;
    }

    /**
     * Called finalize the monitor.
     */
    public void finish()
    {
        // Clearing _running ends the loop and interrupt cuts the 500 ms sleep short. The current
        // pass still completes, so one pending import may still run.
        _running = false;
        interrupt();
    }

    /**
     * Run loop for the monitor.  This loop monitors the temporary
     * file associated with the attachment.  When it detects a change,
     * it waits until the file isn't modified again for at least
     * 500 ms before importing the file to the attachment and saving
     * it to the project.
     */
    @Override
    public void run()
    {
        // The baseline is read when the thread starts, so writes made before that are never
        // imported.
        _timestamp = _file.lastModified();
        _armed = false;
        _running = true;
        while (_running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
            // A change arms the monitor, and the import waits for a poll that sees no further
            // change. With writes at 0 and 300 ms, the poll at 500 arms and the poll at 1000
            // imports.
            if (_armed) {
                long ts = _file.lastModified();
                if (_timestamp == ts) {
                    _armed = false;
                    try {
                        getAttachmentData();
                    } catch (IOException e) {
                        WmiErrorLog.log(e);
                    }
                } else {
                    _timestamp = ts;
                }
            } else {
                // Only a newer timestamp arms the monitor. A missing file reports 0 and never arms
                // it.
                if (_file.lastModified() > _timestamp) {
                    _armed = true;
                    _timestamp = _file.lastModified();
                }
            }
        }
    }

    /**
     * Synchronized method to read data from the temporary file into
     * the attachment.  After the data has been read, the attachment
     * document, if any, is saved.
     *
     * @throws IOException
     */
    protected synchronized void getAttachmentData() throws IOException
    {
        byte[] data = VmAttachmentUtil.readData(_file);
        _attachment.setData(data);
        VmDocumentModel doc = _attachment.getDocument();
        if (doc != null) {
            saveDocument(doc);
        }
    }

    /**
     * Save attachment document.
     *
     * @param doc
     */
    protected synchronized void saveDocument(VmDocumentModel doc)
    {
        String command = "File.Save";
        VmDocumentView viewDelegate = new VmDocumentView();
        WmiCommandProxy proxy = WmiCommand.getCommandProxy(command, viewDelegate);
        // Uses the registered File.Save handler when there is one, else a new VmFileSave.
        VmFileSave save = (VmFileSave) (proxy != null ? proxy.getInstance() : new VmFileSave());
        // If the read lock cannot be taken, the save is skipped without logging.
        if (WmiModelLock.readLock(doc, true)) {
            try {
                save.saveDocument(doc);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(doc);
            }
        }
    }

}
