package com.tallezo.visualmodeling.controller.file;

import static org.junit.Assert.assertEquals;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.controller.file.dialog.VmModelBrowserDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * File > Browse Library, run through the program's command runner: the shipped library's
 * packages open column by column down to a class, and OK returns that class, which the command
 * prints.
 */
public class VmBrowseLibraryTest {

    @Test
    public void browsesThePackagesDownToAClassAndReturnsIt() throws Throwable {
        RunningProgram.start();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    WmiCommand.getCommandInstance("File.BrowseLibrary").actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "File.BrowseLibrary"));
                }
            });
            final VmModelBrowserDialog dialog = RunningProgram.waitFor(new Callable<VmModelBrowserDialog>() {
                public VmModelBrowserDialog call() {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof VmModelBrowserDialog && w.isShowing()) {
                            return (VmModelBrowserDialog) w;
                        }
                    }
                    return null;
                }
            });
            String[] path = { "Modelica", "Modelica.Electrical", "Modelica.Electrical.Analog",
                    "Modelica.Electrical.Analog.Basic", "Modelica.Electrical.Analog.Basic.Resistor" };
            for (int column = 0; column < path.length; column++) {
                select(dialog, column, path[column]);
            }
            RunningProgram.onEdt(new Runnable() {
                public void run() {
                    for (Component c : components(dialog, AbstractButton.class)) {
                        if ("OK".equals(((AbstractButton) c).getText())) {
                            ((AbstractButton) c).doClick();
                        }
                    }
                }
            });
            RunningProgram.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return printed.toString().contains("selection") ? true : null;
                }
            });
        } finally {
            System.setOut(out);
        }
        assertEquals("selection = Modelica.Electrical.Analog.Basic.Resistor", printed.toString().trim());
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    /** Waits until the column lists the entry (its package was chosen in the column before), then chooses it. */
    private static void select(final VmModelBrowserDialog dialog, final int column, final String entry) throws Throwable {
        final JList list = RunningProgram.waitFor(new Callable<JList>() {
            public JList call() throws Exception {
                final List<Component> lists = new ArrayList<Component>();
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        lists.addAll(components(dialog, JList.class));
                    }
                });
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
