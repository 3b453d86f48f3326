package com.tallezo.visualmodeling.components.projectmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmIconView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Probes added with the Probe tool on two pins and placed with a click on the canvas, then picked one after the other in the Project
 * tab's Probes palette: the Inspector shows each probe's own name and quantity.
 */
public class ProbesPaletteTest {

    /**
     * The static helpers work on this view, so startProgram must run before them.
     */
    private static WmiMathDocumentView _doc;

    @Test
    public void clickingEachProbeButtonShowsThatProbeInTheInspector() throws Throwable {
        startProgram();
        final VmIconView resistor = place("Resistor", new Point(150, 120));
        final VmIconView capacitor = place("Capacitor", new Point(300, 220));
        // The log is taken after the components are placed, so only errors from probing and the
        // inspector count.
        final String logBefore = errorLog();
        probe(resistor, 130, 120);
        probe(capacitor, 320, 220);
        final List<String> shown = new ArrayList<String>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmDockPanel dock = VisualModelerFrameWindow.getDockPanel();
                VmProbesPalette palette = (VmProbesPalette) dock.getProjectPaletteStackPanel().getPaletteOfType(VmProbesPalette.class);
                assertEquals(2, palette.getProbes().size());
                for (int i = 0; i < 2; i++) {
                    // the probe followed the pointer and was placed where it was clicked, not at the pin
                    assertEquals(450, centreX(palette.getProbes().get(i)), 8);
                    // Each button must show its own probe, not the first one.
                    palette.getButton(palette.getProbes().get(i)).doClick();
                    shown.add(fields(find(dock.getProbeInspector(), VmInspectorDocumentView.class).getModel()).toString());
                }
            }
        });
        // The name field comes first; the names follow creation order.
        assertTrue(shown.toString(), shown.get(0).startsWith("[Probe1, ") && shown.get(0).contains("Voltage [V]"));
        assertTrue(shown.toString(), shown.get(1).startsWith("[Probe2, ") && shown.get(1).contains("Voltage [V]"));
        assertEquals(logBefore, errorLog());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    // Starts the program and takes the view of its model as the one the helpers below work on; the
    // Plot inspector test uses them too.
    public static void startProgram() throws Throwable {
        RunningProgram.start();
        _doc = WmiMathDocumentView.getActiveDocumentView();
    }

    // Picks the Probe tool, presses on the pin nearest to the point, then places the probe with a
    // click on empty canvas.
    public static void probe(VmIconView icon, double x, double y) throws Throwable {
        // The centre of the nearest pin is used, turned into a point on the document view.
        Rectangle2D pin = ((VmDiagramView) icon.getParentView()).getNearestConnector(new Point2D.Double(x, y), 400).getBounds2D();
        final Point at = onDiagram(new Point((int) pin.getCenterX(), (int) pin.getCenterY()));
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // The tool is chosen through its registered command, with the document as source.
                WmiCommand.getCommandInstance("ToolbarProbe").actionPerformed(new ActionEvent(_doc, ActionEvent.ACTION_PERFORMED, "ToolbarProbe"));
            }
        });
        // The pointer moves before the press so the tool sees it over the pin.
        mouse(MouseEvent.MOUSE_MOVED, at);
        mouse(MouseEvent.MOUSE_PRESSED, at);
        mouse(MouseEvent.MOUSE_RELEASED, at);
        // A second click, on empty canvas, places the probe.
        Point empty = onDiagram(new Point(450, 450));
        mouse(MouseEvent.MOUSE_MOVED, empty);
        mouse(MouseEvent.MOUSE_PRESSED, empty);
        mouse(MouseEvent.MOUSE_RELEASED, empty);
    }

    private static float centreX(WmiModel probe) {
        WmiModelLock.readLock(probe, true);
        try {
            GfxArray data = ((G2DDataModel) probe).getDataArrayForRead();
            // X value 0 is the left edge and X value 1 the width; for example, 440 and 20 give
            // 450.
            return data.getXValueF(0) + data.getXValueF(1) / 2;
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            WmiModelLock.readUnlock(probe);
        }
    }

    // The texts of the edit fields of the Inspector, in order: the name first.
    private static List<String> fields(WmiModel inspector) {
        List<String> texts = new ArrayList<String>();
        WmiModelLock.readLock(inspector, true);
        try {
            collect(inspector, texts);
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            WmiModelLock.readUnlock(inspector);
        }
        return texts;
    }

    /**
     * Recursion is depth first, so texts come in model order.
     */
    private static void collect(WmiModel model, List<String> texts) throws Exception {
        if (model instanceof VmInspectorEditFieldModel) {
            texts.add(((VmInspectorEditFieldModel) model).getAllText());
        } else if (model instanceof WmiCompositeModel) {
            for (int i = 0; i < ((WmiCompositeModel) model).getChildCount(); i++) {
                collect(((WmiCompositeModel) model).getChild(i), texts);
            }
        }
    }

    /**
     * The component itself is checked before its children; null is returned if nothing matches.
     */
    private static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            T found = find(((Container) c).getComponent(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String errorLog() throws Exception {
        // The target folder must exist in the working directory, or createTempFile throws. Each
        // call leaves a new file there.
        File file = File.createTempFile("errors", ".log", new File("target"));
        WmiErrorLog.saveLog(file);
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    // Places a component of Modelica.Electrical.Analog.Basic as a drop from the palette does and
    // returns its view.
    public static VmIconView place(final String component, final Point at) throws Throwable {
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // addComponent must report that the component was added.
                assertTrue(new VmPaletteButtonDnDManager().addComponent(_doc, null, "Modelica.Electrical.Analog.Basic." + component, at, null, false));
            }
        });
        // The icon is looked up at the drop point made absolute.
        return VmPaletteButtonDnDManager.getIcon(_doc, onDiagram(at));
    }

    private static Point onDiagram(Point p) {
        // The child view at (1, 1) is taken as the diagram; its absolute offset turns diagram
        // points into document view points.
        Point origin = WmiViewUtil.getAbsoluteOffset(_doc.getNearestChildView(new Point(1, 1)));
        return new Point(origin.x + p.x, origin.y + p.y);
    }

    private static void mouse(final int id, final Point p) throws Throwable {
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // Moves carry no button; a press carries BUTTON1_DOWN_MASK and a release no mask,
                // like a real single click.
                int button = id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
                int modifiers = id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0;
                _doc.dispatchEvent(new MouseEvent(_doc, id, System.currentTimeMillis(), modifiers, p.x, p.y, 1, false, button));
            }
        });
    }
}
