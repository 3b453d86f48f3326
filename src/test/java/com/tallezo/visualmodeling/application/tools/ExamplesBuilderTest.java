package com.tallezo.visualmodeling.application.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.io.writer.ZipWriter;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

public class ExamplesBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The builder turns end-point validation off for the whole program; other tests expect it on. */
    @After
    public void restoreEndPointValidation() {
        VmConnectionModel.enableEndPointValidation(true);
    }

    /** Saves a new document (one submodel, "Main") the way the program saves a model. */
    static void saveNewModel(File file) throws Exception {
        VmDocumentModel doc = new VmDocumentModel();
        WmiModelLock.writeLock(doc, true);
        try {
            new VmModelFormatter().format(new ZipWriter(file.getPath()), doc);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    @Test
    public void prefixesModelsAndTheIconsThatUseThem() throws Exception {
        File models = folder.newFolder("models");
        VmDocumentModel doc = new VmDocumentModel();
        WmiModelLock.writeLock(doc, true);
        try {
            VmSubmodel main = (VmSubmodel) doc.getChild(0);
            VmSubmodel arm = new VmSubmodel(doc);
            arm.setModelName("Arm");
            doc.appendChild(arm);
            VmIconModel icon = new VmIconModel(doc, main.getDiagramCanvas());
            icon.setModelName("Arm");
            main.getDiagramCanvas().appendChild(icon);
            new VmModelFormatter().format(new ZipWriter(new File(models, "Crane.msim").getPath()), doc);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        File manifest = new File(models, "examples.txt");
        Files.write(manifest.toPath(), Arrays.asList("Crane = Crane"), StandardCharsets.UTF_8);

        ExamplesBuilder.main(new String[] { manifest.getPath(), new File(folder.getRoot(), "Demos").getPath() });

        try (ZipFile zip = new ZipFile(new File(folder.getRoot(), "Demos.msimlib"))) {
            assertNotNull(zip.getEntry("Crane.Arm.m"));
            String main = new String(zip.getInputStream(zip.getEntry("Crane.Main.m")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(main.contains("Crane.Arm"));
        }
    }

    @Test
    public void buildsLocalizedLibraryFromManifest() throws Exception {
        File models = folder.newFolder("models");
        new File(models, "mech").mkdir();
        saveNewModel(new File(models, "mech/Pendulum.msim"));
        File manifest = new File(models, "examples_fr.txt");
        Files.write(manifest.toPath(), Arrays.asList("# Pendulum = commented out", "__title = Demos",
                "Pendulum = Swinging", "Missing = no such file"), StandardCharsets.UTF_8);

        ExamplesBuilder.main(new String[] { manifest.getPath(), new File(folder.getRoot(), "Demos").getPath() });

        try (ZipFile zip = new ZipFile(new File(folder.getRoot(), "Demos_fr.msimlib"))) {
            Set<String> names = new TreeSet<String>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
            assertEquals(new TreeSet<String>(Arrays.asList("Palette.manifest", "Pendulum.Main.m",
                    "Pendulum_3DViewSettings.xml")), names);
            String palette = new String(zip.getInputStream(zip.getEntry("Palette.manifest")).readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(Arrays.asList("__title =  Demos", "Pendulum =  Swinging"), Arrays.asList(palette.split("\\R")));
        }
    }
}
