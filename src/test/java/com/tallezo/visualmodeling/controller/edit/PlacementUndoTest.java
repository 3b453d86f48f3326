package com.tallezo.visualmodeling.controller.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Edit > Undo and Redo, run through the program's command runner, of a Resistor and a Capacitor
 * placed from the palette, with File > Save after each step: the Inspector lets go of an undone
 * component.
 */
public class PlacementUndoTest {

    @Test
    public void undoAndRedoOfPlacementsAreSavedAndFollowedByTheInspector() throws Throwable {
        RunningProgram.start();
        final VmDocumentView doc = (VmDocumentView) WmiMathDocumentView.getActiveDocumentView();
        // A fixed path under the user's home; the numbered snapshots are written beside it.
        final File file = new File(System.getProperty("user.home"), "placed.msim");
        final List<String> seen = new ArrayList<String>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                ((VmDocumentModel) doc.getModel()).setSavePath(file.getPath());
                VmPaletteButtonDnDManager palette = new VmPaletteButtonDnDManager();
                assertTrue(palette.addComponent(doc, null, "Modelica.Electrical.Analog.Basic.Resistor", new Point(150, 120), null, false));
                assertTrue(palette.addComponent(doc, null, "Modelica.Electrical.Analog.Basic.Capacitor", new Point(300, 120), null, false));
                // The first entry, null, saves once before any Undo: five saves in all.
                for (String command : new String[] {null, "Edit.Undo", "Edit.Redo", "Edit.Undo", "Edit.Undo"}) {
                    if (command != null) {
                        RunningProgram.command(command);
                    }
                    RunningProgram.command("File.Save");
                    // Records the component the Inspector holds after each step, or null when it
                    // holds none.
                    VmIconModel inspected = VisualModelerFrameWindow.getDockPanel().getParameterInspector().getActiveIcon();
                    WmiModelLock.readLock(doc.getModel(), true);
                    try {
                        seen.add(inspected != null ? inspected.getComponentName() : null);
                        // Files.copy does not replace, so 1.msim to 5.msim must not exist before
                        // the run.
                        Files.copy(file.toPath(), new File(file.getParentFile(), seen.size() + ".msim").toPath());
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    } finally {
                        WmiModelLock.readUnlock(doc.getModel());
                    }
                }
                // the components each saved file holds, read back after the steps
                for (int step = 1; step <= 5; step++) {
                    VmDocumentModel saved = new VmModelReader().load(new File(file.getParentFile(), step + ".msim").getPath());
                    WmiModelLock.readLock(saved, true);
                    try {
                        for (String icon : UndoTest.icons(saved.getSubmodel("Main").getDiagramCanvas())) {
                            // Each entry becomes the inspected name followed by the names in that
                            // step's saved file.
                            seen.set(step - 1, seen.get(step - 1) + " " + icon.split(" ")[0]);
                        }
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    } finally {
                        WmiModelLock.readUnlock(saved);
                    }
                }
            }
        });
        // After placing, the Inspector shows C1 and the file holds R1 C1. After the first Undo, C1
        // is gone from both. Redo saves C1 again, but the Inspector stays empty. The last Undo
        // leaves an empty diagram.
        assertEquals("[C1 R1 C1, null R1, null R1 C1, null R1, null]", seen.toString());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }
}
