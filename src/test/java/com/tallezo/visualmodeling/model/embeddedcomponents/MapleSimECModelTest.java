package com.tallezo.visualmodeling.model.embeddedcomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.controller.file.VmFileNewModel;
import com.tallezo.visualmodeling.controller.file.VmFileSave;
import com.tallezo.visualmodeling.io.MapleSimECImporter;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.worksheet.model.WmiWorksheetModel;
import com.tallezo.worksheet.model.embeddedcomponents.WmiEmbeddedComponentModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The embedded component reads a model saved by the program from the file its host names. */
public class MapleSimECModelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedModelIsReadThroughTheComponent() throws Throwable {
        RunningProgram.start();
        final String file = new File(folder.getRoot(), "gains.msim").getPath();
        final Object[] read = new Object[3];
        RunningProgram.onEdt(() -> {
            try {
                saveModelWithGain(file, "Main");

                WmiWorksheetModel worksheet = new WmiWorksheetModel();
                WmiEmbeddedComponentModel component = (WmiEmbeddedComponentModel) new MapleSimECImporter().createModel(worksheet);
                WmiModelLock.writeLock(worksheet, true);
                try {
                    component.setProperty("filename", file);
                    read[0] = component.getProperty("system");
                    read[1] = component.getProperty("subsystem");
                    read[2] = component.getProperty("connected");
                } finally {
                    WmiModelLock.writeUnlock(worksheet);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String system = ((Dag) read[0]).getData();
        assertTrue(system, system.startsWith("model Main") && system.contains("parameter Real k = 5;"));
        assertEquals(DagUtil.createListDag(new Dag[] { DagUtil.createStringDag("Gain") }), read[1]);
        assertEquals(DagUtil.createNameDag("true"), read[2]);
    }

    @Test
    public void keyThroughAnUnknownComponentReachesNoOtherComponent() throws Throwable {
        RunningProgram.start();
        final String file = new File(folder.getRoot(), "gain.msim").getPath();
        final Object[] read = new Object[3];
        RunningProgram.onEdt(() -> {
            try {
                saveModelWithGain(file, "Gain");

                WmiWorksheetModel worksheet = new WmiWorksheetModel();
                WmiEmbeddedComponentModel component = (WmiEmbeddedComponentModel) new MapleSimECImporter().createModel(worksheet);
                WmiModelLock.writeLock(worksheet, true);
                try {
                    component.setProperty("filename", file);
                    // "X" names no component of Main, so neither key may reach G1's parameter
                    read[0] = component.getProperty("X.G1.k#value");
                    read[1] = component.setProperty("X.G1.k", DagUtil.createIntDag(7));
                    read[2] = component.getProperty("G1.k#value");
                } finally {
                    WmiModelLock.writeUnlock(worksheet);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(read[0]);
        assertFalse((Boolean) read[1]);
        assertEquals(DagUtil.createIntDag(5), read[2]);
    }

    @Test
    public void componentWithoutModelFileReadsNoParametersAndTakesNoAttachment() throws Throwable {
        RunningProgram.start();
        final Object[] read = new Object[2];
        RunningProgram.onEdt(() -> {
            try {
                WmiWorksheetModel worksheet = new WmiWorksheetModel();
                WmiEmbeddedComponentModel component = (WmiEmbeddedComponentModel) new MapleSimECImporter().createModel(worksheet);
                WmiModelLock.writeLock(worksheet, true);
                try {
                    read[0] = component.getProperty("parameters");
                    read[1] = component.setProperty("attachment", DagUtil.createListDag(new Dag[] {
                        DagUtil.createStringDag("notes.txt"), DagUtil.createStringDag("text") }));
                } finally {
                    WmiModelLock.writeUnlock(worksheet);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(null, read[0]);
        assertEquals(false, read[1]);
    }

    @Test
    public void contentOfAComponentWhoseClassIsNotYetInTheModelHasAnEmptyPortsList() throws Throwable {
        RunningProgram.start();
        final Object[] read = new Object[2];
        RunningProgram.onEdt(() -> {
            try {
                VmDocumentModel doc = VmFileNewModel.createNewModel();
                VmIconModel icon = new VmIconModel(doc);
                // named under a read lock, the library class is not yet inserted into the model
                WmiModelLock.readLock(doc, true);
                try {
                    icon.setModelName("Modelica.Electrical.Analog.Basic.Resistor");
                    icon.setComponentName("R1");
                } finally {
                    WmiModelLock.readUnlock(doc);
                }
                WmiModelLock.writeLock(doc, true);
                try {
                    doc.getSubmodel("Main").getDiagramCanvas().appendChild(icon);
                    doc.update(null);
                    read[0] = doc.getSubmodel("Modelica.Electrical.Analog.Basic.Resistor");
                    read[1] = VmComponentContentAccessor.getContents(icon, "R1");
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNull(read[0]);
        Dag[] fields = DagUtil.getFunctionArguments((Dag) read[1]);
        assertEquals(DagUtil.createEquationDag(DagUtil.createNameDag("ports"), DagUtil.createListDag(new Dag[0])), fields[3]);
    }

    // Saves to the file a new model whose Main holds G1, a component of its submodel Gain, with a
    // parameter k = 5 given to the submodel named (Main or Gain).
    private static void saveModelWithGain(String file, String submodelWithParameter) throws Exception {
        VmDocumentModel doc = VmFileNewModel.createNewModel();
        WmiModelLock.writeLock(doc, true);
        try {
            VmSubmodel gain = new VmSubmodel(doc);
            gain.setModelName("Gain");
            doc.appendChild(gain);
            doc.getSubmodel(submodelWithParameter).addAttribute("parameters", new ArrayList<>(Arrays.asList(new VmModelParameter("k", "Real", DagUtil.createIntDag(5), "gain"))));
            VmIconModel icon = new VmIconModel(doc);
            doc.getSubmodel("Main").getDiagramCanvas().appendChild(icon);
            icon.setModelName("Gain");
            icon.setComponentName("G1");
            doc.update(null);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        doc.setSavePath(file);
        new VmFileSave().doSave(doc);
    }
}
