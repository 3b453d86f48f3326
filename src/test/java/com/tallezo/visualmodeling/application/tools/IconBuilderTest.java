package com.tallezo.visualmodeling.application.tools;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IconBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void returnsToTheBuildAfterWritingIcons() {
        IconBuilder task = new IconBuilder();
        task.setOutputDirectory(folder.getRoot().getPath());
        task.setModelicaPackage("Modelica");
        task.execute();

        assertTrue(new File(folder.getRoot(), "Modelica.Electrical.Analog.Basic.Resistor.png").isFile());
        assertTrue(new File(folder.getRoot(), "Modelica.Electrical.Analog.Basic.Resistor[2]_button.png").isFile());
    }
}
