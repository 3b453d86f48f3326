package com.tallezo.visualmodeling.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.projectmanager.VmProbeInspector;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.plot.PlotConfig;
import com.tallezo.visualmodeling.plot.WindowConfig;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Two probes named "x" and "x2" are plotted in one window of the Plot inspector; deleting probe
 * "x" takes only its own variable out of that plot.
 */
public class PlotInspectorTest {

    private static WmiMathDocumentView _doc;

    @Test
    public void deletingAProbeKeepsTheVariablesOfAProbeWhoseNameContainsItsName() throws Throwable {
        RunningProgram.start();
        _doc = WmiMathDocumentView.getActiveDocumentView();
        probe(place("Resistor", new Point(150, 120)), 130, 120);
        probe(place("Capacitor", new Point(300, 220)), 320, 220);
        final List<String> y1 = new ArrayList<String>(Arrays.asList("Main.x.v", "Main.x2.v"));
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmDocumentModel doc = (VmDocumentModel) _doc.getModel();
                VmPlotInspector plots = VisualModelerFrameWindow.getDockPanel().getPlotInspector();
                plots.updateActiveDocument((VmDocumentView) _doc);
                List<VmProbeModel> probes = new ArrayList<VmProbeModel>();
                WmiModelLock.writeLock(doc, true);
                try {
                    for (Iterator<VmProbeModel> it = doc.getProbes(); it.hasNext();) {
                        probes.add(it.next());
                    }
                    assertEquals(2, probes.size());
                    probes.get(0).setProbeName("x");
                    probes.get(1).setProbeName("x2");
                    doc.update(null);
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }
                WindowConfig window = new WindowConfig(doc);
                window.setPlot(new PlotConfig(":-t", y1, new ArrayList<String>(), true, new ArrayList<String>()), 0, 0);
                plots.addWindowConfig(window);
                new VmProbeInspector.VmDeleteButtonListener(doc).deleteProbes(Collections.singletonList(probes.get(0)));
            }
        });
        assertEquals("[Main.x2.v]", y1.toString());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    // Picks the Probe tool, presses on the pin nearest to the point, then places the probe with a
    // click on empty canvas.
    private static void probe(VmIconView icon, double x, double y) throws Throwable {
        Rectangle2D pin = ((VmDiagramView) icon.getParentView()).getNearestConnector(new Point2D.Double(x, y), 400).getBounds2D();
        final Point at = onDiagram(new Point((int) pin.getCenterX(), (int) pin.getCenterY()));
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                WmiCommand.getCommandInstance("ToolbarProbe").actionPerformed(new ActionEvent(_doc, ActionEvent.ACTION_PERFORMED, "ToolbarProbe"));
            }
        });
        for (Point p : new Point[] { at, onDiagram(new Point(450, 450)) }) {
            mouse(MouseEvent.MOUSE_MOVED, p);
            mouse(MouseEvent.MOUSE_PRESSED, p);
            mouse(MouseEvent.MOUSE_RELEASED, p);
        }
    }

    private static VmIconView place(final String component, final Point at) throws Throwable {
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertTrue(new VmPaletteButtonDnDManager().addComponent(_doc, null, "Modelica.Electrical.Analog.Basic." + component, at, null, false));
            }
        });
        return VmPaletteButtonDnDManager.getIcon(_doc, onDiagram(at));
    }

    private static Point onDiagram(Point p) {
        Point origin = WmiViewUtil.getAbsoluteOffset(_doc.getNearestChildView(new Point(1, 1)));
        return new Point(origin.x + p.x, origin.y + p.y);
    }

    private static void mouse(final int id, final Point p) throws Throwable {
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                int button = id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
                int modifiers = id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0;
                _doc.dispatchEvent(new MouseEvent(_doc, id, System.currentTimeMillis(), modifiers, p.x, p.y, 1, false, button));
            }
        });
    }
}
