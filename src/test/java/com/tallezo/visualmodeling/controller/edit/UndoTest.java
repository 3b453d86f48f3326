package com.tallezo.visualmodeling.controller.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Edit > Undo and Redo, run through the program's command runner, of a subsystem made by Create
 * Subsystem from a placed, rotated component.
 */
public class UndoTest {

    @Test
    public void undoOfCreateSubsystemBringsBackTheRotatedComponent() throws Throwable {
        RunningProgram.start();
        final VmDocumentView doc = (VmDocumentView) WmiMathDocumentView.getActiveDocumentView();
        final VmDocumentModel model = (VmDocumentModel) doc.getModel();
        final List<Object> seen = new ArrayList<Object>();
        // A one-element array, so the anonymous Runnable can set the diagram.
        final VmDiagramModel[] diagram = new VmDiagramModel[1];
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertTrue(new VmPaletteButtonDnDManager().addComponent(doc, null, "Modelica.Electrical.Analog.Basic.Resistor", new Point(150, 120), null, false));
                Point origin = WmiViewUtil.getAbsoluteOffset(doc.getNearestChildView(new Point(1, 1)));
                VmIconView resistor = VmPaletteButtonDnDManager.getIcon(doc, new Point(origin.x + 150, origin.y + 120));
                diagram[0] = (VmDiagramModel) resistor.getParentView().getModel();
                WmiDrawingSelection selection = new WmiDrawingSelection(doc);
                selection.add(resistor);
                doc.setSelection(selection);
                // The rotation shows as 90 in the first snapshot.
                RunningProgram.command("Edit.RotateCW");
                seen.add(icons(diagram[0]));
                createSubmodel(doc, model, "Sub1");
                seen.add(icons(diagram[0]));
                RunningProgram.command("Edit.Undo");
                seen.add(icons(diagram[0]));
                RunningProgram.command("Edit.Redo");
                seen.add(icons(diagram[0]));
            }
        });
        // Before the subsystem, the first icon is R1 turned 90. After it, the first icon is Sub1.
        assertTrue(seen.toString(), seen.get(0).toString().startsWith("[R1 90 ") && seen.get(1).toString().startsWith("[Sub1"));
        // Undo must give back the same name, angle and bounds. Redo must match the state right
        // after creation.
        assertEquals(seen.get(0), seen.get(2));
        assertEquals(seen.get(1), seen.get(3));
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    @Test
    public void createSubsystemOfAConnectorAloneAndUndoIt() throws Throwable {
        RunningProgram.start();
        final VmDocumentView doc = (VmDocumentView) WmiMathDocumentView.getActiveDocumentView();
        final VmDocumentModel model = (VmDocumentModel) doc.getModel();
        final List<Object> seen = new ArrayList<Object>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // A Pin is a connector; this is the case of a subsystem made from a connector
                // alone.
                assertTrue(new VmPaletteButtonDnDManager().addComponent(doc, null, "Modelica.Electrical.Analog.Interfaces.Pin", new Point(450, 300), null, false));
                Point origin = WmiViewUtil.getAbsoluteOffset(doc.getNearestChildView(new Point(1, 1)));
                VmIconView pin = VmPaletteButtonDnDManager.getIcon(doc, new Point(origin.x + 450, origin.y + 300));
                VmDiagramModel diagram = (VmDiagramModel) pin.getParentView().getModel();
                WmiDrawingSelection selection = new WmiDrawingSelection(doc);
                selection.add(pin);
                doc.setSelection(selection);
                seen.add(icons(diagram).size());
                createSubmodel(doc, model, "Sub2");
                seen.add(icons(diagram).toString().contains("Sub2"));
                // the diagram is left as it was found
                RunningProgram.command("Edit.Undo");
                // The first Undo takes back the subsystem and the second the pin's placement, so
                // the count drops to 0.
                RunningProgram.command("Edit.Undo");
                seen.add(icons(diagram).size());
            }
        });
        assertEquals("[1, true, 0]", seen.toString());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    // Creates a subsystem of the selection, under the write lock.
    private static void createSubmodel(VmDocumentView doc, VmDocumentModel model, String name) {
        // The write lock is held across the whole creation and released in finally, even when it
        // throws.
        WmiModelLock.writeLock(model, true);
        try {
            VmCreateSubmodel create = new VmCreateSubmodel();
            create.createSubmodel(create.createContext(doc), doc, model, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            WmiModelLock.writeUnlock(model);
        }
    }

    // The components of a diagram, each with its name, rotation and bounds.
    static List<String> icons(VmDiagramModel diagram) {
        List<String> icons = new ArrayList<String>();
        // Only icon children are listed; anything else in the diagram is skipped. Each entry
        // starts with the name, so callers split on the first space.
        WmiModelLock.readLock(diagram, true);
        try {
            for (int i = 0; i < diagram.getChildCount(); i++) {
                WmiModel child = diagram.getChild(i);
                if (child instanceof VmIconModel) {
                    VmIconModel icon = (VmIconModel) child;
                    icons.add(icon.getComponentName() + " " + ((VmIconModel.VmIconAttributeSet) icon.getAttributesForRead()).getRotationAngle() + " " + icon.getBounds2D());
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            WmiModelLock.readUnlock(diagram);
        }
        return icons;
    }
}
