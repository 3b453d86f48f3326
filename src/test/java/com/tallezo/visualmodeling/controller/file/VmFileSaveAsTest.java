package com.tallezo.visualmodeling.controller.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * File > Save As, run through the program's command runner on the model of the main window, with
 * the file named in its file chooser as a user would.
 */
public class VmFileSaveAsTest {

    @Test
    public void saveAsWritesAModelThatReadsBackWithItsSubsystems() throws Throwable {
        RunningProgram.start();
        final File file = new File(System.getProperty("user.home"), "pump.msim");
        final VmDocumentModel doc = (VmDocumentModel) WmiMathDocumentView.getActiveDocumentView().getModel();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                addSubmodel(doc, "Pump");
            }
        });

        RunningProgram.saveAs(file);
        final List<List<String>> subsystems = new ArrayList<List<String>>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                subsystems.add(subsystems(doc));
                subsystems.add(subsystems(new VmModelReader().load(file.getPath())));
            }
        });
        assertTrue(subsystems.get(0).contains("Pump"));
        assertEquals(subsystems.get(0), subsystems.get(1));
        assertEquals("pump", doc.getModelName());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    // Adds a subsystem of the name to the model, as a change the user made; run on the event thread.
    public static VmSubmodel addSubmodel(VmDocumentModel doc, String name) {
        WmiModelLock.writeLock(doc, true);
        try {
            VmSubmodel submodel = new VmSubmodel(doc);
            submodel.setModelName(name);
            doc.appendChild(submodel);
            doc.update(null);
            return submodel;
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    private static List<String> subsystems(VmDocumentModel doc) {
        List<String> names = new ArrayList<String>();
        WmiModelLock.readLock(doc, true);
        try {
            for (int i = 0; i < doc.getChildCount(); i++) {
                WmiModel child = doc.getChild(i);
                if (child instanceof VmSubmodel) {
                    names.add(((VmSubmodel) child).getModelName());
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            WmiModelLock.readUnlock(doc);
        }
        return names;
    }
}
