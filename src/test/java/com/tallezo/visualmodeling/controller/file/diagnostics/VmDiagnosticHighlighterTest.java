package com.tallezo.visualmodeling.controller.file.diagnostics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.view.VmDocumentView;

import org.junit.Test;

/**
 * The diagnostics highlight kept per document view.
 */
public class VmDiagnosticHighlighterTest {

    @Test
    public void closingTheDocumentDropsItsHighlight() throws Throwable {
        RunningProgram.start();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                RunningProgram.command("File.NewModel");
                VmDocumentView view = VisualModelerFrameWindow.getActiveDocument();
                VmDiagnosticHighlighter.setHighlight(view, new VmDiagnosticsMessage("check", "Other"));
                assertNotNull(VmDiagnosticHighlighter.getActiveMessage(view));
                RunningProgram.command("File.Close");
                assertNull(VmDiagnosticHighlighter.getActiveMessage(view));
            }
        });
    }
}
