package com.tallezo.visualmodeling.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shipped base library loads through the program's loader; its Electrical palette lists the
 * four components, each with its parameter and its Pin ports.
 */
public class LibraryLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void libraryNamedByItsFileIsLoadedOnce() {
        // A second call with the same name returns the same instance, so loaded libraries are
        // cached by name.
        VmModelicaLibrary lib = VmModelicaLibrary.createLibrary(null, "Modelica.msimlib");
        assertSame(lib, VmModelicaLibrary.createLibrary(null, "Modelica.msimlib"));
    }

    @Test
    public void paletteManifestKeepsItsLastLine() throws Exception {
        File file = folder.newFile("Circuits.msimlib");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("Palette.manifest"));
            // There is no trailing newline; the last line must still be read.
            zip.write("Circuits.Divider\nCircuits.Filter".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // VmProperties is global, so the entry is removed in finally to keep it from other tests.
        VmProperties.setProperty("Modelica import library", "Circuits", file.getPath());
        List<String> entries = new ArrayList<String>();
        try {
            VmModelicaLibrary.createLibrary("Modelica import library", "Circuits").getPaletteManifest()
                    .forEachRemaining(entries::add);
        } finally {
            VmProperties.setProperty("Modelica import library", "Circuits", null);
        }
        assertTrue(entries.toString(), entries.contains("Circuits.Filter"));
    }

    @Test
    public void electricalPaletteListsTheComponents() throws Exception {
        LibraryLoader.loadLibrary(false);
        VmModelicaLibrary lib = VmModelicaLibrary.getLibrary("Modelica");
        // Main.menu names the Electrical menu with a leading #; Electrical.menu lists full class
        // names, space-separated, in palette order.
        assertEquals("#Electrical", lib.getPaletteEntry("Main.menu"));
        String[] classes = lib.getPaletteEntry("Electrical.menu").split(" ");
        String basic = "Modelica.Electrical.Analog.Basic.";
        assertEquals(Arrays.asList(basic + "Ground", basic + "Resistor", basic + "Capacitor",
                "Modelica.Electrical.Analog.Sources.ConstantVoltage"), Arrays.asList(classes));

        // Each row holds a class's parameter names and its port names, each space-joined; Ground
        // declares no parameter, so its first string is empty.
        String[][] expected = { { "", "p" }, { "R", "p n" }, { "C", "p n" }, { "V", "p n" } };
        VmDocumentModel document = new VmDocumentModel();
        // Library models are inserted under the document's write lock, which is released in
        // finally even when an assertion fails.
        WmiModelLock.writeLock(document, true);
        try {
            for (int i = 0; i < expected.length; i++) {
                String className = classes[i];
                VmSubmodel model = VmModelicaLibrary.findLibrary(className).insertLibraryModel(document, className, false);
                List<String> parameters = new ArrayList<String>();
                List<VmSubmodel.VmModelParameter> declared =
                        ((VmSubmodel.VmSubmodelAttributeSet) model.getAttributesForRead()).getParameters();
                // getParameters may give null for a class without parameters, which counts as an
                // empty list.
                for (int p = 0; declared != null && p < declared.size(); p++) {
                    parameters.add(declared.get(p).getName());
                }
                assertEquals(className, expected[i][0], String.join(" ", parameters));

                List<String> ports = new ArrayList<String>();
                VmDiagramModel diagram = model.getDiagramCanvas();
                for (int c = 0; c < diagram.getChildCount(); c++) {
                    WmiModel child = diagram.getChild(c);
                    if (child instanceof VmIconModel) {
                        VmIconModel port = (VmIconModel) child;
                        // Every icon on the class diagram must be a connector.
                        assertTrue(className, document.getSubmodel(port.getModelName()).isConnector());
                        ports.add(port.getComponentName());
                    }
                }
                assertEquals(className, expected[i][1], String.join(" ", ports));
            }
        } finally {
            WmiModelLock.writeUnlock(document);
        }
    }
}
