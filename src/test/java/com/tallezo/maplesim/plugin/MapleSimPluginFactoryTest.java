package com.tallezo.maplesim.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.maplesim.plugin.element.MapleSimComponentHandle;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.maplesim.plugin.event.MapleSimFileEvent;
import com.tallezo.maplesim.plugin.event.MapleSimSelectionEvent;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VmContextToolBar;
import com.tallezo.visualmodeling.controller.tools.VmToolsMenu;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenu;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapleSimPluginFactoryTest {

    private static final String HEAD = "<?xml version=\"1.0\"?>\n";
    private static final String PLUGIN = "com.tallezo.maplesim.plugin.MapleSimPluginFactoryTest$RecordingPlugin";
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A plug-in that records the notifications it gets; one named "Broken" throws on each. */
    public static class RecordingPlugin extends MapleSimPlugin {
        private void record(String what) {
            if ("Broken".equals(getName())) {
                throw new IllegalStateException("plug-in failure " + what);
            }
            EVENTS.add(getName() + ":" + what);
        }

        public void fileNotification(MapleSimFileEvent event) {
            record(event.getEventType() + " " + event.getFilename());
        }

        public void editNotification(MapleSimEditEvent event) {
            record(event.getEventType().toString());
        }

        public void selectionNotification(MapleSimSelectionEvent event) {
            record("selection");
        }

        public void shutdownNotification() {
            record("shutdown");
        }
    }

    public static class RecordingCommand extends MapleSimCommand {
        public void actionPerformed(ActionEvent e) {
            EVENTS.add("run " + getName());
        }
    }

    @Before
    @After
    public void reset() throws Exception {
        Field registered = MapleSimPluginFactory.class.getDeclaredField("_registered");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        Field plugins = MapleSimPluginFactory.class.getDeclaredField("_plugins");
        plugins.setAccessible(true);
        ((List<?>) plugins.get(null)).clear();
        System.clearProperty(MapleSimPluginFactory.PLUGIN_PATH_PROPERTY);
        System.clearProperty("tplugin.hello");
        VmProperties.setProperty(VmProperties.SYSTEM_GROUP, MapleSimPluginFactory.PLUGIN_PATH_SETTING, null);
        EVENTS.clear();
    }

    private File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String plugin(String name, String body) {
        return HEAD + "<MapleSimPlugin class=\"" + PLUGIN + "\"><name>" + name + "</name>" + body + "</MapleSimPlugin>";
    }

    @Test
    public void pluginInFolderAddsCommandToToolsMenuAndRunsIt() throws Exception {
        // The plug-in's command class is compiled into the plug-in's own folder, one level below the path.
        File dir = new File(folder.getRoot(), "hello");
        File source = write(new File(folder.getRoot(), "src/demo"), "HelloCommand.java",
                "package demo;\npublic class HelloCommand extends com.tallezo.maplesim.plugin.MapleSimCommand {\n"
                + "    public void actionPerformed(java.awt.event.ActionEvent e) { System.setProperty(\"tplugin.hello\", getName()); }\n}\n");
        String cp = new File(MapleSimCommand.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", cp, "-d", dir.getPath(), source.getPath()));
        write(dir, "hello.xml", HEAD + "<MapleSimPlugin class=\"com.tallezo.maplesim.plugin.MapleSimPlugin\" namespace=\"demo\">"
                + "<name>Hello</name>"
                + "<command ID=\"hi\" path=\"demo.HelloCommand\"><name>Say Hello</name></command>"
                + "<menu ID=\"main\"><name>Hello Tools</name><insert ID=\"hi\"/></menu>"
                + "</MapleSimPlugin>");
        System.setProperty(MapleSimPluginFactory.PLUGIN_PATH_PROPERTY, folder.getRoot().getPath());

        VmToolsMenu menu = new VmToolsMenu();

        assertTrue(menu.isVisible());
        // The plug-in's only top-level menu is folded into the Tools menu.
        assertEquals("Hello Tools", menu.getText());
        assertEquals(1, menu.getItemCount());
        assertEquals("Say Hello", menu.getItem(0).getText());
        menu.getItem(0).doClick(0);
        assertEquals("Say Hello", System.getProperty("tplugin.hello"));

        // A second Tools menu (another window) does not register the plug-in again.
        new VmToolsMenu();
        assertEquals(1, MapleSimPluginFactory.getPluginCount());
    }

    @Test
    public void noFolderOrNoDescriptorHidesToolsMenu() throws Exception {
        assertFalse(new VmToolsMenu().isVisible());
        reset();
        System.setProperty(MapleSimPluginFactory.PLUGIN_PATH_PROPERTY, new File(folder.getRoot(), "missing").getPath());
        assertFalse(new VmToolsMenu().isVisible());
        reset();
        write(folder.getRoot(), "readme.txt", "not a descriptor");
        System.setProperty(MapleSimPluginFactory.PLUGIN_PATH_PROPERTY, folder.getRoot().getPath());
        assertFalse(new VmToolsMenu().isVisible());
        assertEquals(0, MapleSimPluginFactory.getPluginCount());
    }

    @Test
    public void settingNamesFolderAndMenusNestAndFillToolBar() throws Exception {
        String command = "<command ID=\"c\" path=\"" + RecordingCommand.class.getName() + "\"><name>Run Me</name></command>";
        write(folder.getRoot(), "a.xml", plugin("A", command
                + "<menu ID=\"top\"><name>Top</name></menu>"
                + "<menu ID=\"sub\" parent=\"top\"><name>Sub</name><insert ID=\"c\"/></menu>"
                + "<menu ID=\"ctx\" context=\"component\"><insert ID=\"c\"/></menu>"
                + "<toolbar context=\"diagram\"><insert ID=\"c\"/></toolbar>"));
        write(folder.getRoot(), "b.xml", plugin("B", command + "<menu ID=\"other\"><name>Other</name><insert ID=\"c\"/></menu>"));
        VmProperties.setProperty(VmProperties.SYSTEM_GROUP, MapleSimPluginFactory.PLUGIN_PATH_SETTING, folder.getRoot().getPath());

        VmToolsMenu menu = new VmToolsMenu();

        // Two top-level menus stay as submenus; a parented menu nests; a context menu is not in Tools.
        assertEquals(2, menu.getItemCount());
        JMenu top = (JMenu) menu.getItem(0);
        assertEquals("Top", top.getText());
        JMenu sub = (JMenu) top.getItem(0);
        assertEquals("Sub", sub.getText());
        assertEquals("Run Me", sub.getItem(0).getText());
        assertEquals("Other", menu.getItem(1).getText());

        VmContextToolBar toolbar = new VmContextToolBar.VmDiagramToolbar(null);
        MapleSimToolbarButton button = find(toolbar, MapleSimToolbarButton.class);
        assertEquals("Run Me", button.getToolTipText());
        button.doClick(0);
        assertEquals(Collections.singletonList("run Run Me"), EVENTS);
    }

    @Test
    public void namesWithEntityReferencesAreReadWhole() throws Exception {
        write(folder.getRoot(), "a.xml", plugin("A", "<menu ID=\"m\"><name>Load &amp; Save</name></menu>"));
        System.setProperty(MapleSimPluginFactory.PLUGIN_PATH_PROPERTY, folder.getRoot().getPath());

        assertEquals("Load & Save", new VmToolsMenu().getText());
    }

    @Test
    public void badDescriptorsAndFailingPluginAreLoggedAndOthersStillWork() throws Exception {
        write(folder.getRoot(), "1-bad.xml", HEAD + "<MapleSimPlugin class=\"" + PLUGIN + "\"><name>Bad</name>");
        write(folder.getRoot(), "2-missing.xml", HEAD + "<MapleSimPlugin class=\"no.such.Plugin\"><name>Missing</name></MapleSimPlugin>");
        write(folder.getRoot(), "3-broken.xml", plugin("Broken", ""));
        write(folder.getRoot(), "4-good.xml", plugin("Good", ""));
        System.setProperty(MapleSimPluginFactory.PLUGIN_PATH_PROPERTY, folder.getRoot().getPath());

        // Made while no plug-in is listening, this event reports no change and is not handed on.
        MapleSimSelectionEvent unchanged = new MapleSimSelectionEvent(MapleSimSelectionEvent.EventType.SelectionChange);
        new VmToolsMenu();
        assertEquals(2, MapleSimPluginFactory.getPluginCount());

        MapleSimFileEvent load = new MapleSimFileEvent(null, MapleSimFileEvent.Event.PostLoad);
        load.setFilename("model.msim");
        MapleSimPluginFactory.fileNotification(load);
        MapleSimPluginFactory.editNotification(new MapleSimEditEvent((MapleSimComponentHandle) null, MapleSimEditEvent.EventType.AddComponent));
        MapleSimPluginFactory.selectionNotification(new MapleSimSelectionEvent(MapleSimSelectionEvent.EventType.SelectionChange));
        MapleSimPluginFactory.selectionNotification(unchanged);
        MapleSimPluginFactory.shutdownNotification();

        assertEquals(Arrays.asList("Good:PostLoad model.msim", "Good:AddComponent", "Good:selection", "Good:shutdown"), EVENTS);
        File log = folder.newFile("error.log");
        WmiErrorLog.saveLog(log);
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.contains("SAXParseException"));
        assertTrue(text, text.contains("no.such.Plugin"));
        assertTrue(text, text.contains("plug-in failure shutdown"));
    }

    private static <T> T find(Container parent, Class<T> type) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
