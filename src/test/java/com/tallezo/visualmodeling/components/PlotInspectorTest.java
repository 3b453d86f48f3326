package com.tallezo.visualmodeling.components;

import static org.junit.Assert.assertEquals;

import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.projectmanager.ProbesPaletteTest;
import com.tallezo.visualmodeling.components.projectmanager.VmProbeInspector;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.plot.PlotConfig;
import com.tallezo.visualmodeling.plot.WindowConfig;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Two probes named "x" and "x2" are plotted in one window of the Plot inspector; deleting probe
 * "x" takes only its own variable out of that plot. Renaming a probe renames it in a plot's x
 * expression as in its variables.
 */
public class PlotInspectorTest {

    private static WmiMathDocumentView _doc;

    @Test
    public void deletingAProbeKeepsTheVariablesOfAProbeWhoseNameContainsItsName() throws Throwable {
        ProbesPaletteTest.startProgram();
        _doc = WmiMathDocumentView.getActiveDocumentView();
        ProbesPaletteTest.probe(ProbesPaletteTest.place("Resistor", new Point(150, 120)), 130, 120);
        ProbesPaletteTest.probe(ProbesPaletteTest.place("Capacitor", new Point(300, 220)), 320, 220);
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

    @Test
    public void renamingAProbeRenamesItInTheXExpressionOfAPlot() throws Throwable {
        ProbesPaletteTest.startProgram();
        _doc = WmiMathDocumentView.getActiveDocumentView();
        final PlotConfig plot = new PlotConfig("Main.xr.v", new ArrayList<String>(Arrays.asList("Main.xr.i")), new ArrayList<String>(), true, new ArrayList<String>());
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmPlotInspector plots = VisualModelerFrameWindow.getDockPanel().getPlotInspector();
                plots.updateActiveDocument((VmDocumentView) _doc);
                WindowConfig window = new WindowConfig((VmDocumentModel) _doc.getModel());
                window.setPlot(plot, 0, 0);
                plots.addWindowConfig(window);
                plots.updatePlotConfigs("xr", "yr");
            }
        });
        assertEquals("Main.yr.v", plot.getXExpression());
        assertEquals("[Main.yr.i]", plot.getY1Vars().toString());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }
}
