package com.tallezo.visualmodeling.application.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;

public class DotmToMplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void add(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String stored(String name, long value) {
        return DagBuilder.createDotm(DagUtil.createEquationDag(DagUtil.createNameDag(name), DagUtil.createIntDag(value)));
    }

    @Test
    public void writesEachStoredModelAsTextBesideTheZip() throws Exception {
        File dir = folder.newFolder("lib");
        new File(dir, "sub").mkdir();
        File sibling = folder.newFolder("lib2");
        File zipFile = new File(dir, "models.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            add(zip, "Spring.m", stored("k", 10));
            add(zip, "sub/Mass.m", stored("m", 2));
            add(zip, "readme.txt", "not a model");
            add(zip, "../Escape.m", stored("e", 1));
            add(zip, "../lib2/Other.m", stored("o", 1));
        }

        DotmToMpl.main(new String[] { zipFile.getPath() });

        assertEquals("k = 10", new String(Files.readAllBytes(new File(dir, "Spring.mpl").toPath()), StandardCharsets.UTF_8));
        assertEquals("m = 2", new String(Files.readAllBytes(new File(dir, "sub/Mass.mpl").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(dir, "readme.txtpl").exists());
        assertFalse(new File(folder.getRoot(), "Escape.mpl").exists());
        assertFalse(new File(sibling, "Other.mpl").exists());
    }
}
