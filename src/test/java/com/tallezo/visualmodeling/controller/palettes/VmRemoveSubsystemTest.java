package com.tallezo.visualmodeling.controller.palettes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tallezo.maplesim.plugin.MapleSimPlugin;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.controller.file.VmFileSaveAsTest;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Remove of a subsystem's button in the Project tab's subsystem palette, with a plug-in loaded
 * that is told of each edit.
 */
public class VmRemoveSubsystemTest {

    private static final List<String> EDITS = Collections.synchronizedList(new ArrayList<String>());

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A plug-in that records the edits it is told of. */
    public static class RecordingPlugin extends MapleSimPlugin {
        public void editNotification(MapleSimEditEvent event) {
            EDITS.add(event.getEventType().toString());
        }
    }

    @Test
    public void cancelledRemovalIsNotReportedToPlugins() throws Throwable {
        Files.write(new File(folder.getRoot(), "recording.xml").toPath(), ("<?xml version=\"1.0\"?>\n<MapleSimPlugin class=\""
                + RecordingPlugin.class.getName() + "\"><name>Recording</name></MapleSimPlugin>").getBytes("UTF-8"));
        System.setProperty(MapleSimPluginFactory.PLUGIN_PATH_PROPERTY, folder.getRoot().getPath());
        RunningProgram.start();
        assertEquals(1, MapleSimPluginFactory.getPluginCount());
        final VmDocumentModel doc = (VmDocumentModel) WmiMathDocumentView.getActiveDocumentView().getModel();
        final VmSubmodel[] sub = new VmSubmodel[1];
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                sub[0] = VmFileSaveAsTest.addSubmodel(doc, "Sub1");
                EDITS.clear();
            }
        });

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                VmButton button = new VmButton(sub[0], "Sub1", new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB),
                        VisualModelerFrameWindow.getDockPanel());
                new VmRemoveSubsystem(VisualModelerFrameWindow.getDockPanel()).removeSubsystem(button);
            }
        });
        final Window confirm = RunningProgram.waitFor(new Callable<Window>() {
            public Window call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof VmMessageDialog && w.isShowing()) {
                        return w;
                    }
                }
                return null;
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                findButton(confirm, "Cancel").doClick();
            }
        });
        // the next edit sends what was queued for plug-ins
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmFileSaveAsTest.addSubmodel(doc, "Sub2");
            }
        });
        assertFalse(EDITS.toString(), EDITS.contains("DeleteSubsystem"));
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    private static AbstractButton findButton(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
            return (AbstractButton) c;
        }
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            AbstractButton found = findButton(((Container) c).getComponent(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
