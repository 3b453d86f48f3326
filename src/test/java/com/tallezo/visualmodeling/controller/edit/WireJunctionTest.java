package com.tallezo.visualmodeling.controller.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.view.VmIconView;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A wire started on a pin and ended with a click on the middle of another wire joins that wire:
 * the wire is split at a junction that links the three pins, in the diagram and in the saved
 * model, and Undo gives back the one wire.
 */
public class WireJunctionTest {

    @Test
    public void wireEndedOnAWireJoinsIt() throws Throwable {
        DiagramInputTest.startProgram();
        final WmiMathDocumentView doc = WmiMathDocumentView.getActiveDocumentView();
        VmIconView r1 = DiagramInputTest.place("Resistor", new Point(150, 300));
        VmIconView r2 = DiagramInputTest.place("Resistor", new Point(300, 300));
        VmIconView g1 = DiagramInputTest.place("Ground", new Point(225, 400));
        DiagramInputTest.click(doc, DiagramInputTest.onDiagram(new Point(500, 500)));
        // Pins at R1's right end (x 170) and R2's left end (x 280), both on y 300.
        Point n = DiagramInputTest.onDiagram(DiagramInputTest.pin(r1, 170, 300));
        Point p = DiagramInputTest.onDiagram(DiagramInputTest.pin(r2, 280, 300));
        // A click on one pin starts the wire, the move makes it follow the mouse, and a click on
        // the other pin ends it.
        DiagramInputTest.click(doc, n);
        DiagramInputTest.mouse(doc, MouseEvent.MOUSE_MOVED, new Point(n.x + 30, n.y + 3));
        DiagramInputTest.click(doc, p);
        // A wire from G1.p ended with a click on the middle of the R1.n-R2.p wire.
        Point g = DiagramInputTest.onDiagram(DiagramInputTest.pin(g1, 225, 390));
        DiagramInputTest.click(doc, g);
        DiagramInputTest.mouse(doc, MouseEvent.MOUSE_MOVED, new Point(g.x, g.y - 30));
        // x 230 on y 300 lies between 170 and 280, on the R1.n-R2.p wire.
        DiagramInputTest.click(doc, DiagramInputTest.onDiagram(new Point(230, 300)));
        // The junction P1 splits that wire in two, and the new wire ends on P1.
        final String joined = "[G1.p-P1, R1.n-P1, P1-R2.p]";
        assertEquals(joined, connections(doc.getModel(), new ArrayList<String>()).toString());

        // File > Save As, named in its file chooser, then Edit > Undo.
        final File file = new File(System.getProperty("user.home"), "junction.msim");
        // Saved before the Undo, so the file keeps the joined state while the diagram goes back to
        // one wire.
        RunningProgram.saveAs(file);
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                RunningProgram.command("Edit.Undo");
            }
        });
        assertEquals("[R1.n-R2.p]", connections(doc.getModel(), new ArrayList<String>()).toString());
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                try {
                    // Reloading the file still gives the three wires after the Undo.
                    assertEquals(joined, connections(new VmModelReader().load(file.getPath()), new ArrayList<String>()).toString());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // The log is checked for read-access errors, which come from model reads made without the
        // read lock.
        File log = new File(file.getParentFile(), "error.log");
        WmiErrorLog.saveLog(log);
        String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertFalse(logged, logged.contains("WmiNoReadAccessException"));
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    // Adds the wires of a model's tree to the list, each as its start and end pin.
    private static List<String> connections(WmiModel model, List<String> found) throws Exception {
        // Each node in the tree takes and releases the read lock for itself.
        WmiModelLock.readLock(model, true);
        try {
            if (model instanceof VmConnectionModel) {
                found.add(((VmConnectionModel) model).getStartPinName() + "-" + ((VmConnectionModel) model).getEndPinName());
            }
            for (int i = 0; model instanceof WmiCompositeModel && i < ((WmiCompositeModel) model).getChildCount(); i++) {
                connections(((WmiCompositeModel) model).getChild(i), found);
            }
        } finally {
            WmiModelLock.readUnlock(model);
        }
        return found;
    }
}
