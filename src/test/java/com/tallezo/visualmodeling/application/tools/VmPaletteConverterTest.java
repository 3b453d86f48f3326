package com.tallezo.visualmodeling.application.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VmPaletteConverterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesReadableModelNames() throws Exception {
        File palette = folder.newFile("Palette.manifest");
        // The first line is not a class list and yields no entry; the other lines hold
        // space-separated class names.
        Files.write(palette.toPath(), Arrays.asList("Main",
                "Modelica.Electrical.Analog.Basic.Resistor Modelica.Blocks.Sources.SignalPWM2",
                "Modelica.Blocks.Math.Add3 Modelica.Blocks.Math.Real_To_Int",
                "Modelica.Blocks.Routing.Multiplex2 Modelica.Blocks.Routing.ExtractSignal",
                "Modelica.Thermal.HeatTransfer.TSensor"));

        VmPaletteConverter.main(new String[] { palette.getPath() });

        // One line per class, in input order, written beside the manifest. The spacing isn't
        // uniform: Add3 gains a space, but Multiplex2 and the PWM2 of SignalPWM2 don't.
        assertEquals(Arrays.asList(
                "Modelica.Electrical.Analog.Basic.Resistor = Resistor",
                "Modelica.Blocks.Sources.SignalPWM2 = Signal PWM2",
                "Modelica.Blocks.Math.Add3 = Add 3",
                "Modelica.Blocks.Math.Real_To_Int = Real To Int",
                "Modelica.Blocks.Routing.Multiplex2 = Multiplex2",
                "Modelica.Blocks.Routing.ExtractSignal = Extract Signal",
                "Modelica.Thermal.HeatTransfer.TSensor = T Sensor"),
                Files.readAllLines(new File(folder.getRoot(), "Modelname_Localized_en.properties").toPath()));
    }
}
