package com.tallezo.visualmodeling.view;

import static org.junit.Assert.assertEquals;

import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiTextContainingModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A placed Resistor shows its name above its icon and, with View > Show Parameter Values, its
 * value below; View > Show Component Names hides the name, and a rename shows the new name.
 */
public class ComponentLabelsTest {

    /**
     * The whole scenario runs inside one Runnable and appends to seen; the comparison waits until
     * onEdt has returned.
     */
    @Test
    public void placedResistorShowsItsNameAndValue() throws Throwable {
        RunningProgram.start();
        final VmDocumentView doc = (VmDocumentView) WmiMathDocumentView.getActiveDocumentView();
        final List<Object> seen = new ArrayList<Object>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                new VmPaletteButtonDnDManager().addComponent(doc, null, "Modelica.Electrical.Analog.Basic.Resistor", new Point(150, 120), null, false);
                // Offset of the view nearest (1, 1). The icon is looked up at the drop point
                // shifted by it, e.g. an offset of (10, 30) looks at (160, 150).
                Point origin = WmiViewUtil.getAbsoluteOffset(doc.getNearestChildView(new Point(1, 1)));
                VmIconView resistor = VmPaletteButtonDnDManager.getIcon(doc, new Point(origin.x + 150, origin.y + 120));
                seen.add(labels(resistor) + " " + inked(resistor));
                RunningProgram.command("View.ToggleParam");
                seen.add(inked(resistor));
                RunningProgram.command("View.ToggleLabel");
                seen.add(inked(resistor));
                RunningProgram.command("View.ToggleLabel");
                VmDocumentModel document = (VmDocumentModel) doc.getModel();
                // The rename changes the model, so it runs under the document's write lock, which
                // finally releases even when setComponentName or update throws. run() cannot throw
                // checked exceptions, so they are rethrown as AssertionError.
                WmiModelLock.writeLock(document, true);
                try {
                    ((VmIconModel) resistor.getModel()).setComponentName("Rload");
                    document.update("Rename");
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.writeUnlock(document);
                }
                // Looked up again after the update instead of reusing the earlier view reference.
                resistor = VmPaletteButtonDnDManager.getIcon(doc, new Point(origin.x + 150, origin.y + 120));
                seen.add(labels(resistor));
            }
        });
        // Entries in order: the labels and ink after the drop (both labels exist but values start
        // hidden), ink with parameter values on, ink with names off, and the labels after the
        // rename, where the value keeps R=1 Ohm.
        assertEquals("[[R1, R=1 Ohm] name, name value, value, [Rload, R=1 Ohm]]", seen.toString());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    // The texts of the icon's labels with their macros substituted.
    private static List<String> labels(VmIconView icon) {
        List<String> labels = new ArrayList<String>();
        // The render list is read under the model's read lock, released in finally.
        WmiModelLock.readLock(icon.getModel(), true);
        try {
            for (VmRenderable r : icon.getRenderList()) {
                // Only paragraph renderables with a delegate carry label text; all other
                // renderables are skipped.
                if (r instanceof VmParagraphView.ParagraphRenderable && ((VmParagraphView.ParagraphRenderable) r)._delegate != null) {
                    StringBuffer text = new StringBuffer();
                    text(((VmParagraphView.ParagraphRenderable) r)._delegate.getModel(), text);
                    labels.add(text.toString());
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            WmiModelLock.readUnlock(icon.getModel());
        }
        return labels;
    }

    /**
     * Appends depth first in child order. A model that is neither text nor composite adds nothing.
     */
    private static void text(WmiModel model, StringBuffer text) throws Exception {
        if (model instanceof WmiTextContainingModel) {
            text.append(((WmiTextContainingModel) model).getAllText());
        } else if (model instanceof WmiCompositeModel) {
            for (int i = 0; i < ((WmiCompositeModel) model).getChildCount(); i++) {
                text(((WmiCompositeModel) model).getChild(i), text);
            }
        }
    }

    // Whether the diagram as painted has ink in the strips of text just above and just below the
    // icon.
    static String inked(VmIconView icon) {
        VmDocumentView doc = (VmDocumentView) icon.getDocumentView();
        // The document is painted at its current size. A width or height of 0 makes the
        // BufferedImage constructor throw.
        BufferedImage image = new BufferedImage(doc.getWidth(), doc.getHeight(), BufferedImage.TYPE_INT_RGB);
        doc.paint(image.getGraphics());
        Point at = WmiViewUtil.getAbsoluteOffset(doc.getNearestChildView(new Point(1, 1)));
        Rectangle b = icon.getBounds2D().getBounds();
        // Both strips start at the icon's left edge. The name strip starts 14 px above the top and
        // the value strip 6 px below the bottom. E.g. top 100 and height 40 give name rows 86-90
        // and value rows 146-150.
        String result = (ink(image, at.x + b.x, at.y + b.y - 14) ? "name " : "") + (ink(image, at.x + b.x, at.y + b.y + b.height + 6) ? "value" : "");
        // trim drops the trailing space when only the name is inked, and gives "" when neither is.
        return result.trim();
    }

    private static boolean ink(BufferedImage image, int x, int y) {
        for (int i = x; i < x + 40; i++) {
            for (int j = y; j < y + 5; j++) {
                int rgb = image.getRGB(i, j);
                // A pixel is ink when R+G+B is below 300. Black sums to 0 and white to 765. A
                // strip reaching past the image edge makes getRGB throw.
                if (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) < 300) {
                    return true;
                }
            }
        }
        return false;
    }
}
