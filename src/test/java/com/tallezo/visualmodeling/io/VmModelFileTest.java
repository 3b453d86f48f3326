package com.tallezo.visualmodeling.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmDocumentPanel;
import com.tallezo.visualmodeling.components.VmModelTray;
import com.tallezo.visualmodeling.controller.file.VmFileNewModel;
import com.tallezo.visualmodeling.controller.file.VmFileOpen;
import com.tallezo.visualmodeling.controller.file.VmFileSave;
import com.tallezo.visualmodeling.io.reader.VmDagReader;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;

/**
 * The model file job: File > New, File > Save (zip archive written by VmModelFormatter) and
 * File > Open (VmModelReader with the VmDagReader registry).
 */
public class VmModelFileTest {

    /**
     * Each test gets a fresh folder, so listing it shows only the files that this test wrote.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * File > New opens its document in the main window's document panel and activates it in the
     * dock panel. A run of the program has one main window (createInstance makes only the first),
     * and the window test starts the whole program in the same JVM, so here only the two panels
     * are put in place as the window's constructor does.
     */
    @BeforeClass
    public static void installWindowPanels() throws Exception {
        // The panels are built on the event thread. The values they replace are kept in
        // _savedPanels so that restoreWindowPanels can put them back.
        onEdt(new EdtStep() {
            public void run() throws Exception {
                _savedPanels[0] = setWindowField("_documentPanel", new VmDocumentPanel(new VmModelTray(), VisualModelerFrameWindow.getPaletteManager()));
                _savedPanels[1] = setWindowField("_dockPanel", new VmDockPanel(VisualModelerFrameWindow.getPaletteManager()));
            }
        });
    }

    /**
     * Index 0 holds the former document panel, and index 1 holds the former dock panel.
     */
    private static final Object[] _savedPanels = new Object[2];

    @AfterClass
    public static void restoreWindowPanels() throws Exception {
        // The active view is cleared first, so no document from these tests stays active after the
        // panels are swapped back.
        WmiMathDocumentView.setActiveDocumentView(null);
        setWindowField("_documentPanel", _savedPanels[0]);
        setWindowField("_dockPanel", _savedPanels[1]);
    }

    /** Sets a static field of the main window and returns its former value. */
    private static Object setWindowField(String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on VisualModelerFrameWindow itself.
        // get(null) and set(null, ...) work only because the field is static, and setAccessible
        // allows access to a private field.
        Field field = VisualModelerFrameWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    @After
    public void closeDialogs() throws Exception {
        // Dialogs left open by one test are closed here, so the next test's count starts at zero.
        takeShownDialogs();
    }

    @Test
    public void savedModelOpensWithWhatWasWritten() throws Exception {
        // The test opens a copy, so the opened model takes its name from the copy ("pump2") and is
        // a separate document from the one saved.
        final File file = new File(folder.getRoot(), "pump.msim");
        final File copy = new File(folder.getRoot(), "pump2.msim");
        onEdt(new EdtStep() {
            public void run() throws Exception {
                VmDocumentModel doc = VmFileNewModel.createNewModel();
                WmiModelLock.writeLock(doc, true);
                try {
                    VmSubmodel gain = new VmSubmodel(doc);
                    gain.setModelName("Gain");
                    gain.addAttribute(VmSubmodel.TYPE_KEY, "block");
                    // The submodel's parameter k is 2, while the icon below overrides it with 5.
                    // Reading back checks that both values are kept apart.
                    gain.addAttribute("parameters", parameters("k", "Real", 2, "gain factor"));
                    doc.appendChild(gain);

                    VmIconModel icon = new VmIconModel(doc);
                    // Relies on a new model already holding a submodel named "Main".
                    doc.getSubmodel("Main").getDiagramCanvas().appendChild(icon);
                    icon.setModelName("Gain");
                    icon.setComponentName("G1");
                    // The bounds are x 10, y 20, width 40, height 30, and must read back exactly.
                    icon.setBounds2D(new Rectangle2D.Float(10, 20, 40, 30));
                    icon.setParameters(parameters("k", "Real", 5, "gain factor"));
                    VmIconAttributeSet attrs = (VmIconAttributeSet) icon.getAttributes();
                    attrs.setVerticalFlip(true);
                    // Only the vertical flip is set. The horizontal flip must therefore read back
                    // false.
                    attrs.setVisible(DagUtil.createNameDag("showGain"));
                    icon.setAttributes(attrs);

                    VmProbeModel probe = new VmProbeModel(doc, null);
                    probe.setProbeName("P1");
                    probe.setProbeVariable("G1.y");
                    probe.setContext("");
                    probe.addAttribute(VmProbeModel.CONNECTION_NAME_KEY, "c1");
                    doc.addProbe("", probe);
                    doc.update(null);
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }

                // File > Save on a document whose file was chosen before
                doc.setSavePath(file.getPath());
                // A save path is already set, so the save writes straight to it. The model is
                // renamed to the file's base name "pump" and is no longer dirty.
                new VmFileSave().doSave(doc);
                assertEquals("pump", doc.getModelName());
                assertFalse(doc.isDirty());

                Files.copy(file.toPath(), copy.toPath());
                VmDocumentModel back = VmFileOpen.openFile(copy.getPath());
                assertNotSame(doc, back);
                // Null means the reader recorded no load errors.
                assertNull(VmDagReader.getLoadErrors(back));
                WmiModelLock.readLock(back, true);
                try {
                    assertEquals("pump2", back.getModelName());
                    VmSubmodel gain = back.getSubmodel("Gain");
                    assertEquals("block", gain.getAttributesForRead().getAttribute(VmSubmodel.TYPE_KEY));
                    // Values are read back as text: the integer 2 reads as "2".
                    assertParameter(((VmSubmodelAttributeSet) gain.getAttributesForRead()).getParameters(), "k", "Real", "2", "gain factor");

                    VmDiagramModel diagram = back.getSubmodel("Main").getDiagramCanvas();
                    List<VmIconModel> icons = new ArrayList<>();
                    for (int i = 0; i < diagram.getChildCount(); i++) {
                        WmiModel child = diagram.getChild(i);
                        if (child instanceof VmIconModel) {
                            icons.add((VmIconModel) child);
                        }
                    }
                    // Only icon children of the diagram are counted. Exactly one must be there.
                    assertEquals(1, icons.size());
                    VmIconModel icon = icons.get(0);
                    assertEquals("Gain", icon.getModelName());
                    assertEquals("G1", icon.getComponentName());
                    assertEquals(new Rectangle2D.Float(10, 20, 40, 30), icon.getBounds2D());
                    VmIconAttributeSet attrs = (VmIconAttributeSet) icon.getAttributesForRead();
                    assertTrue(attrs.getVerticalFlip());
                    assertFalse(attrs.getHorizontalFlip());
                    assertEquals(DagUtil.createNameDag("showGain"), attrs.getVisible());
                    assertParameter(icon.getParameters(), "k", "Real", "5", "gain factor");

                    Iterator<VmProbeModel> probes = back.getProbes();
                    VmProbeModel probe = probes.next();
                    assertFalse(probes.hasNext());
                    assertEquals("P1", probe.getProbeName());
                    assertEquals("G1.y", probe.getProbeVariable());
                } finally {
                    WmiModelLock.readUnlock(back);
                }
            }
        });
        // A clean save and open must show no message dialog.
        assertEquals(0, takeShownDialogs());
    }

    @Test
    public void savingOverAFileReplacesItAndDropsTheBackup() throws Exception {
        final File file = new File(folder.getRoot(), "tank.msim");
        final File copy = new File(folder.getRoot(), "tank2.msim");
        onEdt(new EdtStep() {
            public void run() throws Exception {
                VmDocumentModel doc = VmFileNewModel.createNewModel();
                // The first save creates the file, and the second one writes over it.
                doc.setSavePath(file.getPath());
                new VmFileSave().doSave(doc);

                WmiModelLock.writeLock(doc, true);
                try {
                    VmSubmodel later = new VmSubmodel(doc);
                    later.setModelName("Later");
                    doc.appendChild(later);
                    doc.update(null);
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }
                new VmFileSave().doSave(doc);

                // After the overwrite, only the model file may remain in the folder, with no
                // backup or temporary file beside it.
                assertArrayEquals(new String[] { "tank.msim" }, folder.getRoot().list());
                Files.copy(file.toPath(), copy.toPath());
                VmDocumentModel back = VmFileOpen.openFile(copy.getPath());
                WmiModelLock.readLock(back, true);
                try {
                    assertNotNull(back.getSubmodel("Later"));
                } finally {
                    WmiModelLock.readUnlock(back);
                }
            }
        });
    }

    @Test
    public void metaDataWithQuotesAndAmpersandOpensAsWritten() throws Exception {
        final File file = new File(folder.getRoot(), "notes.msim");
        final File copy = new File(folder.getRoot(), "notes2.msim");
        onEdt(new EdtStep() {
            public void run() throws Exception {
                VmDocumentModel doc = VmFileNewModel.createNewModel();
                WmiModelLock.writeLock(doc, true);
                try {
                    // The value holds &, double quotes, < and >, which markup formats escape. It
                    // must read back unchanged.
                    doc.addMetaData("notes/owner", "Smith & Sons \"R&D\" <lab>");
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }
                doc.setSavePath(file.getPath());
                new VmFileSave().doSave(doc);

                Files.copy(file.toPath(), copy.toPath());
                VmDocumentModel back = VmFileOpen.openFile(copy.getPath());
                WmiModelLock.readLock(back, true);
                try {
                    assertEquals("Smith & Sons \"R&D\" <lab>", back.getMetaData("notes/owner"));
                } finally {
                    WmiModelLock.readUnlock(back);
                }
            }
        });
    }

    @Test
    public void damagedOrMissingFileIsReportedNotThrown() throws Exception {
        final File damaged = folder.newFile("damaged.msim");
        // The file exists but is plain text, not a zip archive.
        Files.write(damaged.toPath(), "not a zip archive".getBytes(StandardCharsets.UTF_8));
        onEdt(new EdtStep() {
            public void run() throws Exception {
                VmModelReader reader = new VmModelReader();
                reader.load(damaged.getPath());
                // Failure is reported through the reader's flag and one dialog, not by an
                // exception.
                assertFalse(reader.wasLoadSuccessfull());
            }
        });
        assertEquals(1, takeShownDialogs());

        onEdt(new EdtStep() {
            public void run() throws Exception {
                // A file that does not exist gives null from openFile and one dialog.
                assertNull(VmFileOpen.openFile(new File(folder.getRoot(), "missing.msim").getPath()));
            }
        });
        // The count is 1 again because takeShownDialogs closed the earlier dialog.
        assertEquals(1, takeShownDialogs());
    }

    @Test
    public void unknownEntryIsReportedAndTheRestIsRead() throws Exception {
        // model(type = block, frobnicate = 1, fontsize = 12, parameters = [[name = k, value = 3]])
        Dag model = DagUtil.createFunctionDag("model", new Dag[] {
                equation("type", DagUtil.createNameDag("block")),
                equation("frobnicate", DagUtil.createIntDag(1)),
                equation("fontsize", DagUtil.createIntDag(12)),
                equation("parameters", DagUtil.createListDag(new Dag[] { DagUtil.createListDag(new Dag[] {
                        equation("name", DagUtil.createNameDag("k")), equation("value", DagUtil.createIntDag(3)) }) })) });
        // The archive holds only one entry, Main.m, containing the model as .m text.
        final File file = new File(folder.getRoot(), "odd.msim");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("Main.m"));
            zip.write(DagBuilder.createDotm(model).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        onEdt(new EdtStep() {
            public void run() throws Exception {
                VmModelReader reader = new VmModelReader();
                VmDocumentModel back = reader.load(file.getPath());
                // One unknown key marks the load as unsuccessful and records exactly one error
                // naming that key. The other keys are still read.
                assertFalse(reader.wasLoadSuccessfull());
                assertEquals(Arrays.asList("Unexpected tag encounter during load: frobnicate"), VmDagReader.getLoadErrors(back));
                WmiModelLock.readLock(back, true);
                try {
                    VmSubmodel main = back.getSubmodel("Main");
                    assertEquals("block", main.getAttributesForRead().getAttribute(VmSubmodel.TYPE_KEY));
                    // A parameter written without a type or comment reads back with empty strings
                    // for both. Its value is "3".
                    assertParameter(((VmSubmodelAttributeSet) main.getAttributesForRead()).getParameters(), "k", "", "3", "");
                } finally {
                    WmiModelLock.readUnlock(back);
                }
            }
        });
        // The load error is shown in one dialog.
        assertEquals(1, takeShownDialogs());
    }

    /**
     * Builds a one-element list, with the value stored as an integer dag.
     */
    private static List<VmModelParameter> parameters(String name, String type, int value, String comment) {
        return new ArrayList<>(Arrays.asList(new VmModelParameter(name, type, DagUtil.createIntDag(value), comment)));
    }

    /**
     * If several parameters share the name, the last one wins. The message "parameter <name>"
     * marks a missing parameter.
     */
    private static void assertParameter(List<VmModelParameter> params, String name, String type, String value, String comment) {
        VmModelParameter found = null;
        for (VmModelParameter p : params) {
            if (name.equals(p.getName())) {
                found = p;
            }
        }
        assertNotNull("parameter " + name, found);
        assertEquals(type, found.getType());
        // An integer dag's data is its text, so 5 compares as "5".
        assertEquals(value, found.getValue().getData());
        assertEquals(comment, found.getComment());
    }

    /**
     * Builds key = value, with the key as a name dag on the left.
     */
    private static Dag equation(String key, Dag value) {
        return DagUtil.createEquationDag(DagUtil.createNameDag(key), value);
    }

    /**
     * A Runnable that may throw checked exceptions.
     */
    private interface EdtStep {
        void run() throws Exception;
    }

    /** Runs a step on the event thread, where the program runs its file commands. */
    private static void onEdt(final EdtStep step) throws Exception {
        // The array carries the step's throwable out of the event thread, so the caller rethrows
        // it as it is, not wrapped by invokeAndWait.
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        // Errors are rethrown first, so assertion failures reach JUnit unchanged.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw (Exception) failure[0];
        }
    }

    /** Lets queued dialogs appear, then closes every shown message dialog and returns how many there were. */
    private static int takeShownDialogs() throws Exception {
        final int[] count = new int[1];
        // Each invokeAndWait runs after the events already queued. A dialog posted by an earlier
        // event may therefore appear only in a later round, and three rounds allow for that.
        for (int round = 0; round < 3; round++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window window : Window.getWindows()) {
                        // Only visible message dialogs count. A disposed dialog is no longer
                        // visible, so later rounds do not count it twice.
                        if (window instanceof WmiMessageDialog && window.isVisible()) {
                            count[0]++;
                            window.dispose();
                        }
                    }
                }
            });
        }
        return count[0];
    }
}
