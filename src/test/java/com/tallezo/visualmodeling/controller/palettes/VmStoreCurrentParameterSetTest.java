package com.tallezo.visualmodeling.controller.palettes;

import static org.junit.Assert.assertEquals;

import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Store Parameter Set under the name of a parameter set the model already has, with the
 * replace question answered as a user would.
 */
public class VmStoreCurrentParameterSetTest {

    @Test
    public void closingTheReplaceQuestionKeepsTheStoredParameterSet() throws Throwable {
        RunningProgram.start();
        final VmDocumentModel doc = (VmDocumentModel) WmiMathDocumentView.getActiveDocumentView().getModel();
        final String stored = "\"k\", 2, !!!!\n";
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                doc.attachDocument("A", "params", stored.getBytes());
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new VmStoreCurrentParameterSet(VisualModelerFrameWindow.getDockPanel()).storeParameters(new ArrayList<VmSubmodel.VmModelParameter>(), "A.params");
            }
        });
        final Window question = RunningProgram.waitFor(new Callable<Window>() {
            public Window call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof WmiMessageDialog && w.isShowing()) {
                        return w;
                    }
                }
                return null;
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING));
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertEquals(stored, new String(doc.getAttachment("A.params").getData()));
            }
        });
    }
}
