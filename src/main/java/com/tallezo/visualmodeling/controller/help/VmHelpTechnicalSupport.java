/*
 * Support-request command: takes the model of the frame's current document under a read lock and
 * attaches the saved error log when it is non-empty. It then opens an email whose subject carries
 * the build id and whose recipient comes from a context resource key. The lock is released in
 * finally whatever happens.
 */
package com.tallezo.visualmodeling.controller.help;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.controller.file.VmFileSendmail;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

public class VmHelpTechnicalSupport extends WmiCommand {

    public static final String RESOURCES = "com.tallezo.visualmodeling.controller.help.resources.Help";
    public static final String COMMAND_NAME = "Help.TechnicalSupport";
    private final static String CONTEXT_RESOURCES = "com/tallezo/visualmodeling/components/resources/VmContext";
    private final static WmiResourcePackage CONTEXT_RESOURCE_PKG = WmiResourcePackage
            .getResourcePackage(CONTEXT_RESOURCES);

    public VmHelpTechnicalSupport() {
        super(COMMAND_NAME);
    }

    public VmHelpTechnicalSupport(String name) {
        super(name);
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmDocumentModel docModel = (VmDocumentModel) VisualModelerFrameWindow.getDocumentPanel().getDocumentView().getModel();
        WmiModelLock.readLock(docModel, true);
        try {

            int buildId = VmAboutDialog.getBuildId();

            try {
                // The log goes through a temporary file. It is attached under the name "error.log"
                // only when it has content, and the temp file is deleted after the attach step
                // either way.
                File log = File.createTempFile("error", ".log");
                WmiErrorLog.saveLog(log);
                if (log.length() > 0) {
                    docModel.attachDocument("error." + "log", log.getAbsolutePath());
                }
                log.delete();
            } catch (IOException ex) {
                // A failure to write the log is only logged; the email is still sent, just without
                // the attachment.
                WmiErrorLog.log(ex);
            }

            VmFileSendmail.sendEmail(docModel, "MapleSim: Support request (build " + buildId + ")", CONTEXT_RESOURCE_PKG.getStringForKey("Techsupport.email"));
        } catch (WmiNoReadAccessException ex) {
            WmiErrorLog.log(ex);
        } finally {
            WmiModelLock.readUnlock(docModel);
        }
    }

    protected String getResourcePath() {
        return RESOURCES;
    }

    /**
     * Always enabled, whatever view is active.
     */
    public boolean isEnabled(WmiView view) {
        return true;
    }
}
