package com.tallezo.visualmodeling.application.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tallezo.visualmodeling.model.VmConnectionModel;

public class VmBuildExamplesTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String maplePath = System.getProperty("maple.bin.path");

    @After
    public void restoreGlobalSettings() {
        if (maplePath == null) {
            System.clearProperty("maple.bin.path");
        } else {
            System.setProperty("maple.bin.path", maplePath);
        }
        // End-point validation is a global switch; it is turned back on after each test so later
        // tests never start with it off.
        VmConnectionModel.enableEndPointValidation(true);
    }

    @Test
    public void buildsExamplesLibrary() throws Exception {
        ExamplesBuilderTest.saveNewModel(new File(folder.getRoot(), "Crane.msim"));
        File manifest = new File(folder.getRoot(), "palette.txt");
        // The line maps the model file's base name to its palette name.
        Files.write(manifest.toPath(), Arrays.asList("Crane = Crane"), StandardCharsets.UTF_8);

        VmBuildExamplesTask task = new VmBuildExamplesTask();
        task.setPaletteManifest(manifest.getPath());
        task.setTargetFile(new File(folder.getRoot(), "Examples").getPath());
        task.setMaplepath(folder.getRoot().getPath());
        task.execute();

        // The task adds the .msimlib extension to the target name. The archive must hold the
        // model's Main entry and the palette manifest.
        try (ZipFile zip = new ZipFile(new File(folder.getRoot(), "Examples.msimlib"))) {
            assertNotNull(zip.getEntry("Crane.Main.m"));
            assertNotNull(zip.getEntry("Palette.manifest"));
        }
    }

    @Test
    public void refusesToRunWithoutItsSettings() {
        VmBuildExamplesTask task = new VmBuildExamplesTask();
        // Settings are checked in this order, each with its own message. The last check reads the
        // system property, which is why it is cleared first.
        assertBuildFails(task, "paletteManifest not set.");
        task.setPaletteManifest(new File(folder.getRoot(), "palette.txt").getPath());
        assertBuildFails(task, "targetFile not set.");
        task.setTargetFile(new File(folder.getRoot(), "Examples").getPath());
        System.clearProperty("maple.bin.path");
        assertBuildFails(task, "maplePath not set.");
        // A failed run must write nothing into the folder.
        assertEquals(0, folder.getRoot().list().length);
    }

    private static void assertBuildFails(VmBuildExamplesTask task, String message) {
        try {
            task.execute();
            fail("expected: " + message);
        } catch (BuildException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
