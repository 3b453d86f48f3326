package com.tallezo.visualmodeling.io.modelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tallezo.visualmodeling.util.VmRadixSearchTree;

/**
 * Runs VmBuildModelicaResources on a small source tree and reads back the .bin search trees that
 * it writes.
 */
public class VmBuildModelicaResourcesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void write(String path, String... lines) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Parent directories are created as needed. Each string becomes one UTF-8 line.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    private VmRadixSearchTree built(String name) {
        // Output lands in lib/build, beside the lib/source directory given to main.
        return VmRadixSearchTree.load(new File(folder.getRoot(), "lib/build/" + name).getPath());
    }

    @Test
    public void indexesResourcesByPackageAndLanguage() throws Exception {
        // A key in the root file becomes ".Top". Keys in Modelica/Blocks get the prefix
        // "Modelica.Blocks.".
        write("lib/source/model_name_en.properties", "Top = Top model");
        write("lib/source/Modelica/Blocks/model_name_en.properties", "# comment", "Gain = Gain block", "Sum = Sum block");
        // The Japanese file has only Gain. Sum must fall back to the English text, "Sum block".
        write("lib/source/Modelica/Blocks/model_name_ja.properties", "Gain = \u30b2\u30a4\u30f3");
        // The trailing backslash continues the line, and the continuation's leading spaces are
        // dropped: the result is "Gain value".
        write("lib/source/Modelica/Blocks/parameter_description_en.properties", "Gain.k = Gain \\", "  value");
        // Hierarchy entries appear in each language's palette file, and the per-language names
        // replace "hierarchy". A "#" inside a value is kept, not read as a comment.
        write("lib/resources/palette_hierarchy.properties", "Main.menu = #Blocks", "Blocks.name = hierarchy");
        write("lib/resources/palette_names_en.properties", "Blocks.name = Blocks");
        write("lib/resources/palette_names_ja.properties", "Blocks.name = \u30d6\u30ed\u30c3\u30af");

        VmBuildModelicaResources.main(new String[] { new File(folder.getRoot(), "lib/source").getPath() });

        VmRadixSearchTree en = built("model_name_en.bin");
        assertEquals("Top model", en.get(".Top"));
        assertEquals("Gain block", en.get("Modelica.Blocks.Gain"));
        // Lookups need the full dotted path. A bare key is not found.
        assertNull(en.get("Gain"));
        VmRadixSearchTree ja = built("model_name_ja.bin");
        assertEquals("\u30b2\u30a4\u30f3", ja.get("Modelica.Blocks.Gain"));
        assertEquals("Sum block", ja.get("Modelica.Blocks.Sum"));
        assertEquals("Gain value", built("parameter_description_en.bin").get("Modelica.Blocks.Gain.k"));
        assertEquals("#Blocks", built("palette_en.bin").get("Main.menu"));
        assertEquals("Blocks", built("palette_en.bin").get("Blocks.name"));
        assertEquals("\u30d6\u30ed\u30c3\u30af", built("palette_ja.bin").get("Blocks.name"));
    }
}
