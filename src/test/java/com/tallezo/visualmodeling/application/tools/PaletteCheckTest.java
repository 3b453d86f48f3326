package com.tallezo.visualmodeling.application.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PaletteCheck, run as the README says (a JVM of its own, the shipped [library] Modelica setting),
 * lists the shipped components on no palette menu: none for the shipped palette, and the one left
 * off a palette menu put first on the class path.
 */
public class PaletteCheckTest {

    private static final String PALETTES = "com/tallezo/visualmodeling/components/resources/Palettes.properties";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsTheComponentLeftOffThePalette() throws Exception {
        assertEquals("", run(folder.newFolder("shipped")));

        File edited = folder.newFolder("edited");
        String palettes = new String(Files.readAllBytes(Paths.get("target/classes", PALETTES)), StandardCharsets.UTF_8);
        File copy = new File(edited, PALETTES);
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), palettes.replace(" Modelica.Electrical.Analog.Basic.Capacitor", "").getBytes(StandardCharsets.UTF_8));
        assertEquals("Modelica.Electrical.Analog.Basic.Capacitor\n", run(edited));
    }

    private String run(File first) throws Exception {
        File out = new File(folder.getRoot(), first.getName() + ".out");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports=java.desktop/sun.awt.image=ALL-UNNAMED", "--add-exports=java.desktop/sun.swing=ALL-UNNAMED",
                "-Duser.home=" + folder.getRoot(), "-Dmaple.bin.path=target/classes/maple/bin",
                "-cp", first + File.pathSeparator + System.getProperty("java.class.path"), PaletteCheck.class.getName())
                .redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertEquals(0, p.waitFor());
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }
}
