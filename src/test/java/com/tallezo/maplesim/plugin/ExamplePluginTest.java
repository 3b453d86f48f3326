package com.tallezo.maplesim.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmContextToolBar;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenu;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the example plug-in of examples/plugin apart from the program, as the README says, and
 * starts the program with it on the plug-in path.
 */
public class ExamplePluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exampleCommandIsInToolsMenuAndDiagramToolBarAtStart() throws Throwable {
        File example = new File("examples/plugin");
        Files.copy(new File(example, "example.xml").toPath(), new File(folder.getRoot(), "example.xml").toPath());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes",
                "-d", folder.getRoot().getPath(), "examples/plugin/example/ShowDocumentPlugin.java",
                "examples/plugin/example/ShowDocumentCommand.java"));
        System.setProperty(MapleSimPluginFactory.PLUGIN_PATH_PROPERTY, folder.getRoot().getPath());

        final VisualModelerFrameWindow frame = RunningProgram.start();

        assertEquals(1, MapleSimPluginFactory.getPluginCount());
        final MapleSimCommand[] command = new MapleSimCommand[1];
        MapleSimPluginFactory.visitAll(plugin -> command[0] = plugin.getCommand("show"));
        assertEquals("example.ShowDocumentCommand", command[0].getClass().getName());
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                JMenu tools = frame.getJMenuBar().getMenu(3);
                assertTrue(tools.isVisible());
                assertEquals("Tools", tools.getText());
                assertSame(command[0], ((MapleSimPluginMenuItem) tools.getItem(0))._command);
                VmContextToolBar diagram = find(VisualModelerFrameWindow.getContextToolbar(), VmContextToolBar.VmDiagramToolbar.class);
                MapleSimToolbarButton button = find(diagram, MapleSimToolbarButton.class);
                assertNotNull("no plug-in button on the diagram tool bar", button);
                assertEquals(command[0].getTooltip(), button.getToolTipText());
            }
        });
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    private static <T> T find(Container parent, Class<T> type) {
        for (Component child : parent.getComponents()) {
            T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
