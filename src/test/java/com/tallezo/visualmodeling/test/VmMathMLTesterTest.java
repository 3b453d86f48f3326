package com.tallezo.visualmodeling.test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VmMathMLTesterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void skipsBlankLineInInputFile() throws Exception {
        File input = folder.newFile("names.txt");
        Files.write(input.toPath(), Arrays.asList("x = <math><mi>x</mi></math>", "", "y = <math><mn>2</mn></math>"));

        new VmMathMLTester(input.getPath()).dispose();

        assertEquals(Arrays.asList("x = <math><mi>x</mi></math>", "y = <math><mn>2</mn></math>"),
                Files.readAllLines(new File(folder.getRoot(), "prevResults.txt").toPath()));
    }
}
