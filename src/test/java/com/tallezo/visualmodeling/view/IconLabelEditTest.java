package com.tallezo.visualmodeling.view;

import static org.junit.Assert.assertEquals;

import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The Resistor's name label edited to the forced-visible %Name stays shown with component names
 * switched off; edited back to %name it is hidden again.
 */
public class IconLabelEditTest {

    @Test
    public void labelEditedBackFromForcedNameFollowsShowComponentNames() throws Throwable {
        RunningProgram.start();
        final VmDocumentView doc = (VmDocumentView) WmiMathDocumentView.getActiveDocumentView();
        final List<Object> seen = new ArrayList<Object>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                new VmPaletteButtonDnDManager().addComponent(doc, null, "Modelica.Electrical.Analog.Basic.Resistor", new Point(150, 120), null, false);
                Point origin = WmiViewUtil.getAbsoluteOffset(doc.getNearestChildView(new Point(1, 1)));
                Point at = new Point(origin.x + 150, origin.y + 120);
                VmDocumentModel document = (VmDocumentModel) doc.getModel();
                // The same run is edited twice through this reference. If no run holds "%name",
                // label is null and edit fails with an AssertionError.
                WmiTextModel label = (WmiTextModel) find(document, "%name");
                edit(document, label, "%Name");
                // Names are switched off only after %Name is set, so the first entry checks that
                // the forced label still inks above the icon.
                RunningProgram.command("View.ToggleLabel");
                seen.add(ComponentLabelsTest.inked(VmPaletteButtonDnDManager.getIcon(doc, at)));
                // Back at %name the label follows the switched-off setting, which gives the empty
                // second entry.
                edit(document, label, "%name");
                seen.add(ComponentLabelsTest.inked(VmPaletteButtonDnDManager.getIcon(doc, at)));
            }
        });
        assertEquals("[name, ]", seen.toString());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    // The text run of the Resistor's icon that holds the given text.
    private static WmiModel find(VmDocumentModel document, String text) {
        WmiModelLock.readLock(document, true);
        try {
            // Only the icon canvas of the Resistor submodel is searched, under the read lock.
            return find(document.getSubmodel("Modelica.Electrical.Analog.Basic.Resistor").getIconCanvas(), text);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            WmiModelLock.readUnlock(document);
        }
    }

    /**
     * Depth first, returning the first match in child order. Text must equal exactly, so a run
     * holding more than the given text is not found. Gives null when nothing matches.
     */
    private static WmiModel find(WmiModel model, String text) throws Exception {
        if (model instanceof WmiTextModel && text.equals(((WmiTextModel) model).getText())) {
            return model;
        }
        for (int i = 0; model instanceof WmiCompositeModel && i < ((WmiCompositeModel) model).getChildCount(); i++) {
            WmiModel found = find(((WmiCompositeModel) model).getChild(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * setText and update run under the write lock, released in finally. Exceptions become
     * AssertionError because run() cannot throw checked ones.
     */
    private static void edit(VmDocumentModel document, WmiTextModel label, String text) {
        WmiModelLock.writeLock(document, true);
        try {
            label.setText(text);
            document.update("Edit label");
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            WmiModelLock.writeUnlock(document);
        }
    }
}
