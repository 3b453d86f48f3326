package com.tallezo.visualmodeling.io.modelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tallezo.visualmodeling.util.VmRadixSearchTree;

public class VmBuildMsimlibTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The property's value when the test object is made, so clearMaplePath can put it back after a
     * test that clears it.
     */
    private final String maplePath = System.getProperty("maple.bin.path");

    /**
     * Runs after every test. The null case needs clearProperty because System.setProperty throws
     * on a null value.
     */
    @After
    public void clearMaplePath() {
        if (maplePath == null) {
            System.clearProperty("maple.bin.path");
        } else {
            System.setProperty("maple.bin.path", maplePath);
        }
    }

    private void write(String path, String... lines) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Parent folders are made first so nested paths such as
        // lib/resources/Tire/model_name_en.properties can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    // Runs the task on the folder lib with package Tire and returns the library file it wrote.
    private File buildTireLibrary() {
        File target = new File(folder.getRoot(), "Tire.msimlib");
        VmBuildMsimlibTask task = new VmBuildMsimlibTask();
        task.setBuildDir(new File(folder.getRoot(), "lib").getPath());
        task.setTargetFile(target.getPath());
        task.setModelicaPackage("Tire");
        // The maple path is set to the temporary root, so the task never reads a path from the
        // environment.
        task.setMaplepath(folder.getRoot().getPath());
        task.execute();
        return target;
    }

    @Test
    public void buildsLibraryWithIndexedResources() throws Exception {
        write("lib/resources/Tire/model_name_en.properties", "Wheel = Rolling wheel");
        write("lib/resources/palette_hierarchy.properties", "Main.menu = Tire.Wheel");
        write("lib/include/notes.txt", "included as it is");
        // An empty mpl folder. The assertion below expects no model_dependencies.bin to come from
        // it.
        new File(folder.getRoot(), "lib/mpl").mkdirs();
        File target = buildTireLibrary();

        try (ZipFile zip = new ZipFile(target)) {
            Set<String> names = new HashSet<String>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
            // Both property files end up as .bin search trees, and files under include are copied
            // by name.
            assertTrue(names.containsAll(Arrays.asList("model_name_en.bin", "palette_en.bin", "notes.txt")));
            assertFalse(names.contains("model_dependencies.bin"));
            VmRadixSearchTree modelNames = VmRadixSearchTree.load(zip.getInputStream(zip.getEntry("model_name_en.bin")));
            // The key is qualified with the package folder: "Wheel" in
            // resources/Tire/model_name_en.properties is found as "Tire.Wheel".
            assertEquals("Rolling wheel", modelNames.get("Tire.Wheel"));
            VmRadixSearchTree palette = VmRadixSearchTree.load(zip.getInputStream(zip.getEntry("palette_en.bin")));
            // Palette keys and values are kept as written, with no package prefix added.
            assertEquals("Tire.Wheel", palette.get("Main.menu"));
        }
    }

    @Test
    public void modelTheEngineCannotReadDoesNotStopTheBuild() throws Exception {
        write("lib/resources/palette_hierarchy.properties", "Main.menu = Tire.Wheel");
        // Per the test name, the engine cannot read this model. The build must still write the
        // palette.
        write("lib/mpl/Tire/Wheel.mpl", "Wheel := Model(name = \"Wheel\")");
        File target = buildTireLibrary();

        try (ZipFile zip = new ZipFile(target)) {
            assertTrue(zip.getEntry("palette_en.bin") != null);
        }
    }

    @Test
    public void refusesToRunWithoutItsSettings() {
        VmBuildMsimlibTask task = new VmBuildMsimlibTask();
        // The checks come in this order: buildDir, then targetFile, then the maple path. Each
        // message is compared exactly.
        assertBuildFails(task, "buildDir not set.");
        task.setBuildDir(folder.getRoot().getPath());
        assertBuildFails(task, "targetFile not set.");
        task.setTargetFile(new File(folder.getRoot(), "x.msimlib").getPath());
        // Cleared so that a value from the environment cannot satisfy the third check.
        System.clearProperty("maple.bin.path");
        assertBuildFails(task, "maplePath not set.");
        // None of the failed runs may have written the target file or anything else.
        assertEquals(0, folder.getRoot().list().length);
    }

    private static void assertBuildFails(VmBuildMsimlibTask task, String message) {
        try {
            // fail throws AssertionError, not BuildException, so the catch below cannot swallow a
            // run that did not fail.
            task.execute();
            fail("expected: " + message);
        } catch (BuildException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
