package com.tallezo.visualmodeling.controller.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.io.File;

import org.junit.Test;

/**
 * File > Send by Email, run through the program's command runner on the model of the main window.
 */
public class VmFileSendmailTest {

    @Test
    public void changedModelWithATwoLetterNameIsSavedForTheMail() throws Throwable {
        RunningProgram.start();
        final VmDocumentModel doc = (VmDocumentModel) WmiMathDocumentView.getActiveDocumentView().getModel();
        // The model is saved first, so it has a file with the two-letter name "ab" before the mail
        // command runs on the changed model.
        RunningProgram.saveAs(new File(System.getProperty("user.home"), "ab.msim"));
        // The one-second margin allows for coarse file timestamps, so a file written right after
        // this line still counts as new.
        final long start = System.currentTimeMillis() - 1000;
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmFileSaveAsTest.addSubmodel(doc, "Pump");
                RunningProgram.command("File.Sendmail");
            }
        });
        boolean saved = false;
        // Any file in the temp directory counts if its name starts with "ab", ends in ".msim", it
        // is not empty and it was written since start.
        for (File f : new File(System.getProperty("java.io.tmpdir")).listFiles()) {
            saved |= f.getName().startsWith("ab") && f.getName().endsWith(".msim") && f.lastModified() >= start && f.length() > 0;
        }
        assertTrue(saved);
        assertEquals("[]", RunningProgram.uncaught.toString());
    }
}
