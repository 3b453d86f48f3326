package com.tallezo.visualmodeling.controller.view.docfolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.controller.palettes.VmViewAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.worksheet.model.WmiWorksheetPropertiesManager;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Opening a worksheet attachment of the model, as the attachment's Open does. */
public class MapleLauncherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void worksheetThatDoesNotLoadKeepsTheAutoexecuteSetting() throws Throwable {
        RunningProgram.start();
        final VmDocumentModel doc = (VmDocumentModel) WmiMathDocumentView.getActiveDocumentView().getModel();
        // an empty worksheet file, attached to the model
        final File worksheet = folder.newFile("notes.mw");
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // Only the attach happens under the write lock. The attachment is opened after the
                // lock is released.
                WmiModelLock.writeLock(doc, true);
                try {
                    doc.attachDocument(worksheet.getPath());
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }
                // Opening the attachment starts a thread named "External Launcher", which the test
                // finds by name below.
                VmViewAttachment.viewAttachment(doc.getAttachment("notes.mw"), false);
            }
        });
        Thread launcher = null;
        // If more than one thread has that name, the last one found is used.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("External Launcher".equals(t.getName())) {
                launcher = t;
            }
        }
        assertNotNull(launcher);
        // Waits at most 10 s. join returns on timeout without failing, so the next assertion
        // judges the outcome.
        launcher.join(10000);
        // The worksheet is empty and does not load, yet the AutoexecuteSecurity property must
        // still be unset afterwards.
        assertEquals(null, WmiWorksheetPropertiesManager.getInstance().getProperties().getProperty("Worksheets", "AutoexecuteSecurity", false));
        assertEquals("[]", RunningProgram.uncaught.toString());
    }
}
