package com.tallezo.visualmodeling.controller.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Edit > Copy and Edit > Paste, run through the program's command runner: R2 and R1 are copied,
 * R2 is deleted, and the paste gives each pasted component a name of its own.
 */
public class PasteTest {

    @Test
    public void pastedComponentsGetNamesOfTheirOwn() throws Throwable {
        RunningProgram.start();
        final VmDocumentView doc = (VmDocumentView) WmiMathDocumentView.getActiveDocumentView();
        final List<String> names = new ArrayList<String>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmPaletteButtonDnDManager palette = new VmPaletteButtonDnDManager();
                // Placed at diagram points (150,120) and (300,120). The names come from placement
                // order: R1, then R2.
                assertTrue(palette.addComponent(doc, null, "Modelica.Electrical.Analog.Basic.Resistor", new Point(150, 120), null, false));
                assertTrue(palette.addComponent(doc, null, "Modelica.Electrical.Analog.Basic.Resistor", new Point(300, 120), null, false));
                // Diagram points become view points by adding the absolute offset of the view at
                // the top-left.
                Point origin = WmiViewUtil.getAbsoluteOffset(doc.getNearestChildView(new Point(1, 1)));
                VmIconView r1 = VmPaletteButtonDnDManager.getIcon(doc, new Point(origin.x + 150, origin.y + 120));
                VmIconView r2 = VmPaletteButtonDnDManager.getIcon(doc, new Point(origin.x + 300, origin.y + 120));
                VmDiagramModel diagram = (VmDiagramModel) r1.getParentView().getModel();
                WmiDrawingSelection selection = new WmiDrawingSelection(doc);
                // Both resistors are copied.
                selection.add(r2);
                selection.add(r1);
                doc.setSelection(selection);
                RunningProgram.command("Edit.Copy");
                // Only R2 is deleted, so R1 is still in use when the copies are pasted.
                selection = new WmiDrawingSelection(doc);
                selection.add(r2);
                doc.setSelection(selection);
                RunningProgram.command("edit.delete");
                RunningProgram.command("Edit.Paste");
                for (String icon : UndoTest.icons(diagram)) {
                    names.add(icon.split(" ")[0]);
                }
            }
        });
        // Sorted because the diagram's child order is not part of the rule. Three distinct names
        // show that no pasted copy reused R1.
        Collections.sort(names);
        assertEquals("[R1, R2, R3]", names.toString());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }
}
