package com.tallezo.visualmodeling.io.modelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.controller.file.VmFileNewModel;
import com.tallezo.visualmodeling.controller.file.VmFileSave;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A model file saved with an earlier Modelica version is read through the version update rules. */
public class VmVersionUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void modelOfAnEarlierVersionIsReadThroughTheUpdate() throws Throwable {
        // The program is started before anything is handed to the event thread.
        RunningProgram.start();
        final File saved = new File(folder.getRoot(), "gain.msim");
        final File old = new File(folder.getRoot(), "old.msim");
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmDocumentModel doc = VmFileNewModel.createNewModel();
                WmiModelLock.writeLock(doc, true);
                try {
                    VmSubmodel gain = new VmSubmodel(doc);
                    gain.setModelName("Gain");
                    // The submodel's own k is 2 and G1 sets it to 5. Reading k=5 back shows the
                    // component's value survived the update and was not replaced by the default.
                    gain.addAttribute("parameters", k(2));
                    doc.appendChild(gain);
                    VmIconModel icon = new VmIconModel(doc);
                    doc.getSubmodel("Main").getDiagramCanvas().appendChild(icon);
                    icon.setModelName("Gain");
                    icon.setComponentName("G1");
                    icon.setParameters(k(5));
                    // The model is updated while the write lock is still held, and saved only
                    // after the lock is released.
                    doc.update(null);
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so they are rethrown as
                    // AssertionError.
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }
                doc.setSavePath(saved.getPath());
                new VmFileSave().doSave(doc);
            }
        });

        // the same file, its manifest naming an earlier Modelica version
        try (ZipFile in = new ZipFile(saved); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(old))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                // Only the name is carried over. ZipOutputStream then computes the sizes and CRC
                // for the new bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(entry.getName().equals("MapleSimVersion.manifest")
                        ? "ModelicaVersion = Modelica 2.2.1\n".getBytes(StandardCharsets.UTF_8) : in.getInputStream(entry).readAllBytes());
                out.closeEntry();
            }
        }

        // A final list lets the anonymous Runnable hand results back to the test method.
        final List<String> read = new ArrayList<String>();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmModelReader reader = new VmModelReader();
                VmDocumentModel back = reader.load(old.getPath());
                // The load result is recorded first, so a failed read shows in the compared list.
                read.add("read " + reader.wasLoadSuccessfull());
                WmiModelLock.readLock(back, true);
                try {
                    VmDiagramModel diagram = back.getSubmodel("Main").getDiagramCanvas();
                    for (int i = 0; i < diagram.getChildCount(); i++) {
                        if (diagram.getChild(i) instanceof VmIconModel) {
                            VmIconModel icon = (VmIconModel) diagram.getChild(i);
                            read.add(icon.getComponentName() + " " + icon.getModelName() + " k=" + icon.getParameterValue("k"));
                        }
                    }
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.readUnlock(back);
                }
            }
        });
        // Exactly one icon is expected, and its k must still be the component's 5, not the
        // submodel's 2.
        assertEquals(Arrays.asList("read true", "G1 Gain k=5"), read);
        // The message is the text of whatever reached the uncaught handler.
        assertTrue(RunningProgram.uncaught.toString(), RunningProgram.uncaught.isEmpty());
    }

    /**
     * Returns a modifiable copy, unlike singletonList itself. The type is "Real" and the
     * description is empty.
     */
    private static List<VmModelParameter> k(int value) {
        return new ArrayList<VmModelParameter>(Collections.singletonList(new VmModelParameter("k", "Real", DagUtil.createIntDag(value), "")));
    }
}
