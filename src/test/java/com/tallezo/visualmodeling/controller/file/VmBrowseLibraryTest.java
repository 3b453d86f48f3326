package com.tallezo.visualmodeling.controller.file;

import static org.junit.Assert.assertEquals;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.controller.VmSubsystemNameDialog;
import com.tallezo.visualmodeling.controller.file.dialog.VmModelBrowserDialog;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * File > Browse Library, run through the program's command runner: a user library made with
 * File > Create Library lists its subsystem, the shipped library's packages open column by column
 * down to a class, and OK returns that class, which the command prints.
 */
public class VmBrowseLibraryTest {

    @Test
    public void browsesThePackagesDownToAClassAndReturnsIt() throws Throwable {
        RunningProgram.start();
        // MyLib: two components made into the subsystem Sub1 (Edit > Create Subsystem), saved and
        // loaded as File > Create Library does.
        final File lib = new File(Files.createTempDirectory(new File("target").toPath(), "lib").toFile(), "MyLib.msimlib");
        final VmDocumentView doc = (VmDocumentView) WmiMathDocumentView.getActiveDocumentView();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                new VmPaletteButtonDnDManager().addComponent(doc, null, "Modelica.Electrical.Analog.Basic.Resistor", new Point(150, 120), null, false);
                new VmPaletteButtonDnDManager().addComponent(doc, null, "Modelica.Electrical.Analog.Basic.Capacitor", new Point(250, 120), null, false);
                // Selecting all puts both components into the subsystem.
                RunningProgram.command("Edit.SelectAll");
            }
        });
        // Run later on the event thread: the command opens a modal dialog, which would block an
        // onEdt call until the dialog closes.
        run("Edit.CreateSubmodel");
        final VmSubsystemNameDialog name = showing(VmSubsystemNameDialog.class);
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                ((JTextField) components(name, JTextField.class).get(0)).setText("Sub1");
                click(name, "OK");
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmDocumentModel model = (VmDocumentModel) doc.getModel();
                WmiModelLock.readLock(model, true);
                try {
                    // Saves the subsystem as the library under the model's read lock, without
                    // going through the Create Library dialog.
                    VmCreateLibrary.doSave(lib.getPath(), null, Collections.singletonList(model.getSubmodel("Sub1")), null);
                } catch (WmiNoReadAccessException e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.readUnlock(model);
                }
            }
        });
        // The command prints the chosen class, so System.out is captured here and restored in
        // finally.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            run("File.BrowseLibrary");
            final VmModelBrowserDialog dialog = showing(VmModelBrowserDialog.class);
            // Column 0 lists the libraries, and column 1 lists the entries of the library chosen
            // there.
            select(dialog, 0, "MyLib");
            select(dialog, 1, "MyLib.Sub1");
            String[] path = { "Modelica", "Modelica.Electrical", "Modelica.Electrical.Analog",
                    "Modelica.Electrical.Analog.Basic", "Modelica.Electrical.Analog.Basic.Resistor" };
            // Choosing "Modelica" in column 0 replaces MyLib, and each later column is filled by
            // the choice before it.
            for (int column = 0; column < path.length; column++) {
                select(dialog, column, path[column]);
            }
            RunningProgram.onEdt(new Runnable() {
                public void run() {
                    click(dialog, "OK");
                }
            });
            // waitFor polls until the callable returns non-null, so it returns null until the
            // print has appeared.
            RunningProgram.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return printed.toString().contains("selection") ? true : null;
                }
            });
        } finally {
            System.setOut(out);
        }
        // Trimmed, so the output must be exactly this one line.
        assertEquals("selection = Modelica.Electrical.Analog.Basic.Resistor", printed.toString().trim());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    /** Runs the command as its menu item does, later on the event thread, as it may open a modal dialog. */
    private static void run(final String command) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                RunningProgram.command(command);
            }
        });
    }

    /**
     * Polls until a window of the type is showing and returns the first one found.
     */
    private static <T extends Window> T showing(final Class<T> type) throws Throwable {
        return RunningProgram.waitFor(new Callable<T>() {
            public T call() {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing()) {
                        return type.cast(w);
                    }
                }
                return null;
            }
        });
    }

    private static void click(Container parent, String label) {
        for (Component c : components(parent, AbstractButton.class)) {
            // Every button with the label is clicked, not just the first.
            if (label.equals(((AbstractButton) c).getText())) {
                ((AbstractButton) c).doClick();
            }
        }
    }

    /** Waits until the column lists the entry (its package was chosen in the column before), then chooses it. */
    private static void select(final VmModelBrowserDialog dialog, final int column, final String entry) throws Throwable {
        final JList list = RunningProgram.waitFor(new Callable<JList>() {
            public JList call() throws Exception {
                final List<Component> lists = new ArrayList<Component>();
                // The dialog's lists are gathered on the event thread. invokeAndWait fails when
                // called from the event thread, so this callable must run off it.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        lists.addAll(components(dialog, JList.class));
                    }
                });
                // Columns are counted in the order components() finds the lists.
                JList list = lists.size() > column ? (JList) lists.get(column) : null;
                return list != null && list.isShowing() && indexOf(list, entry) >= 0 ? list : null;
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                list.setSelectedIndex(indexOf(list, entry));
            }
        });
    }

    private static int indexOf(JList list, String entry) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (entry.equals(list.getModel().getElementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Depth-first, with each component ahead of its own children, nested ones included.
     */
    private static List<Component> components(Container parent, Class<?> type) {
        List<Component> found = new ArrayList<Component>();
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) {
                found.add(c);
            }
            if (c instanceof Container) {
                found.addAll(components((Container) c, type));
            }
        }
        return found;
    }
}
