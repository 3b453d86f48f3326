package com.tallezo.visualmodeling.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.activation.WmiActivationManager;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.controller.file.VmFileMRU;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the program through VisualModeler.main and checks the main window it opens: its menus and
 * their commands, and that closing the window and Exit of the licence dialog go through
 * VisualModeler.shutdown. There is one window per JVM, so the tests share it and run in name order,
 * the closing tests last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisualModelerFrameWindowTest {

    // Index of the menu item label among a command's strings (WmiCommand.MENU_ITEM).
    private static final int MENU_ITEM = 0;

    private static VisualModelerFrameWindow _frame;

    @BeforeClass
    public static void startProgram() throws Throwable {
        // The program is started once for the whole class; every test uses this one window.
        _frame = RunningProgram.start();
    }

    @Test
    public void test1MenusHoldTheProgramsCommands() throws Throwable {
        // uncaught collects exceptions thrown while the program started.
        assertEquals("errors while the window opened", "[]", RunningProgram.uncaught.toString());
        assertEquals("no plug-in registered", 0, MapleSimPluginFactory.getPluginCount());
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                JMenuBar bar = _frame.getJMenuBar();
                assertTrue(bar instanceof VmMenuBar);
                List<String> titles = new ArrayList<String>();
                for (int i = 0; i < bar.getMenuCount(); i++) {
                    titles.add(bar.getMenu(i).getText());
                    // Every menu is visible except Tools.
                    assertEquals(titles.toString(), !"Tools".equals(bar.getMenu(i).getText()), bar.getMenu(i).isVisible());
                }
                assertEquals("[File, Edit, View, Tools, Help]", titles.toString());
                // Tools, at index 3, has no items.
                assertEquals(0, bar.getMenu(3).getItemCount());

                // Every item runs a command of the program's own, registered under its name, and is
                // labelled from the command's bundle.
                Map<String, JMenuItem> items = new HashMap<String, JMenuItem>();
                Map<String, String> menuOf = new HashMap<String, String>();
                for (int i = 0; i < bar.getMenuCount(); i++) {
                    Map<String, JMenuItem> menuItems = items(bar.getMenu(i));
                    for (String name : menuItems.keySet()) {
                        menuOf.put(name, bar.getMenu(i).getText());
                    }
                    items.putAll(menuItems);
                }
                // Items in sub menus are included; items sharing a command name count once.
                assertTrue(items.size() > 50);
                for (Map.Entry<String, JMenuItem> e : items.entrySet()) {
                    WmiCommand command = WmiCommand.getCommandInstance(e.getKey());
                    // The command must be the program's own, not one from the shared document
                    // framework.
                    assertTrue(e.getKey(), command.getClass().getName().startsWith("com.tallezo.visualmodeling."));
                    String label = command.getResource(MENU_ITEM);
                    assertNotNull(e.getKey() + " has no label", label);
                    // The label's ~ characters must not appear in the item text.
                    assertEquals(label.replace("~", ""), e.getValue().getText());
                }

                // Each row gives the menu title, command name, item text and accelerator in
                // KeyStroke.getKeyStroke form, or null for none. "edit.delete" is the registered
                // spelling.
                String[][] expected = {
                    { "File", "File.NewModel", "New", "ctrl N" }, { "File", "File.Open", "Open...", "ctrl O" },
                    { "File", "File.Save", "Save", "ctrl S" }, { "File", "File.SaveAs", "Save As...", null },
                    { "File", "File.Close", "Close", "ctrl W" }, { "File", "File.Exit", "Exit", "ctrl Q" },
                    { "Edit", "Edit.Undo", "Undo", "ctrl Z" }, { "Edit", "Edit.Redo", "Redo", "ctrl Y" },
                    { "Edit", "Edit.Cut", "Cut", "ctrl X" }, { "Edit", "Edit.Copy", "Copy", "ctrl C" },
                    { "Edit", "Edit.Paste", "Paste", "ctrl V" }, { "Edit", "edit.delete", "Delete", "DELETE" },
                    { "View", "View.VmZoomIn", "Zoom In", "ctrl EQUALS" }, { "View", "View.VmZoomOut", "Zoom Out", "ctrl MINUS" },
                    { "Help", "Help.Launch", "Help Contents", "F1" }, { "Help", "Help.About", "About", null },
                };
                for (String[] x : expected) {
                    JMenuItem item = items.get(x[1]);
                    assertNotNull(x[1] + " missing", item);
                    assertEquals(x[1], x[0], menuOf.get(x[1]));
                    assertEquals(x[2], item.getText());
                    // getKeyStroke gives null for a string it can't parse, so a misspelt
                    // accelerator would expect none.
                    assertEquals(x[1], x[3] == null ? null : KeyStroke.getKeyStroke(x[3]), item.getAccelerator());
                }
            }
        });
    }

    @Test
    public void test2OpeningAMenuUpdatesItsItems() throws Throwable {
        // The file need not exist; it is only listed.
        final File recent = new File(System.getProperty("user.home"), "recent.msim");
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                JMenuBar bar = _frame.getJMenuBar();
                // The new, empty model has nothing to undo or to cut, but a diagram to zoom.
                Map<String, JMenuItem> edit = items(bar.getMenu(1));
                openMenu(bar.getMenu(1));
                assertFalse(edit.get("Edit.Undo").isEnabled());
                assertEquals("Undo", edit.get("Edit.Undo").getText());
                assertFalse(edit.get("Edit.Redo").isEnabled());
                assertFalse(edit.get("Edit.Cut").isEnabled());
                assertFalse(edit.get("edit.delete").isEnabled());
                assertTrue(edit.get("Edit.SelectAll").isEnabled());
                Map<String, JMenuItem> view = items(bar.getMenu(2));
                openMenu(bar.getMenu(2));
                assertTrue(view.get("View.VmZoomIn").isEnabled());

                // Open Recent lists the remembered files only.
                JMenuItem first = items(bar.getMenu(0)).get("File.Open_Recent.MRU0");
                // The Open Recent sub menu is reached through the popup that holds its first item.
                JMenu openRecent = (JMenu) ((JPopupMenu) first.getParent()).getInvoker();
                // Only MRU0 is set and the rest are cleared. The user's list is saved here and put
                // back in finally, before the assertions.
                String[] remembered = new String[VmFileMRU.MAX_MRU_COUNT];
                for (int i = 0; i < remembered.length; i++) {
                    remembered[i] = VmProperties.getProperty("file", "MRU" + i);
                    VmProperties.setProperty("file", "MRU" + i, i == 0 ? recent.getPath() : null);
                }
                try {
                    openMenu(openRecent);
                } finally {
                    for (int i = 0; i < remembered.length; i++) {
                        VmProperties.setProperty("file", "MRU" + i, remembered[i]);
                    }
                }
                assertEquals(1, openRecent.getItemCount());
                // Entries are numbered from 1.
                assertEquals("1 " + recent.getPath(), openRecent.getItem(0).getText());
            }
        });
    }

    @Test
    public void test3ChoosingAnItemRunsItsCommand() throws Throwable {
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                Map<String, JMenuItem> view = items(_frame.getJMenuBar().getMenu(2));
                WmiMathDocumentView document = WmiMathDocumentView.getActiveDocumentView();
                // Zoom starts at 100; one Zoom In gives 125, and Zoom Out returns to 100.
                assertEquals(100, document.getZoomFactor());
                view.get("View.VmZoomIn").doClick(0);
                assertEquals(125, document.getZoomFactor());
                view.get("View.VmZoomOut").doClick(0);
                assertEquals(100, document.getZoomFactor());
            }
        });
    }

    @Test
    public void test4ClosingTheWindowGoesThroughShutdown() throws Throwable {
        int errorsBefore = RunningProgram.uncaught.size();
        // The close event is posted without waiting; the test then polls for the exit request.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _frame.dispatchEvent(new WindowEvent(_frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        // Shutdown hides the window (its own close action does nothing) and at its end asks the
        // exit manager to end the program.
        RunningProgram.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Null is returned until the exit manager has been asked to end the program.
                return RunningProgram.askedToExit.get() ? Boolean.TRUE : null;
            }
        });
        assertFalse(_frame.isVisible());
        assertEquals(null, WmiMathDocumentView.getActiveDocumentView());
        // Only errors raised after the close are counted.
        assertEquals("[]", RunningProgram.uncaught.subList(errorsBefore, RunningProgram.uncaught.size()).toString());
    }

    @Test
    public void test5ExitOfTheLicenceDialogEndsTheProgram() throws Throwable {
        // The flag is still set by the close test, which runs first by name order, so it is reset
        // here.
        RunningProgram.askedToExit.set(false);
        // The licence dialogs hidden at the start keep their buttons; Exit goes through shutdown.
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // A hidden dialog is still listed by Window.getWindows.
                for (Window w : Window.getWindows()) {
                    if (w instanceof WmiActivationManager.ActivationInvalidLicenseDialog) {
                        button((Container) w, "Exit").doClick(0);
                        return;
                    }
                }
            }
        });
        assertTrue(RunningProgram.askedToExit.get());
    }

    /**
     * This searches depth first for a button with exactly this text and returns null if there is
     * none.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            AbstractButton b = child instanceof Container ? button((Container) child, text) : null;
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    // Maps the command name of each item of the menu and its sub menus to the item.
    private static Map<String, JMenuItem> items(JMenu menu) {
        // Each item must carry a WmiCommand listener that is the instance registered under its
        // name; if an item has several, the last one wins.
        Map<String, JMenuItem> items = new HashMap<String, JMenuItem>();
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu) {
                items.putAll(items((JMenu) c));
            } else if (c instanceof JMenuItem) {
                WmiCommand command = null;
                for (ActionListener l : ((JMenuItem) c).getActionListeners()) {
                    if (l instanceof WmiCommand) {
                        command = (WmiCommand) l;
                    }
                }
                assertNotNull(((JMenuItem) c).getText() + " runs no command", command);
                assertSame(command, WmiCommand.getCommandInstance(command.getName()));
                items.put(command.getName(), (JMenuItem) c);
            }
        }
        return items;
    }

    /**
     * Selecting and then deselecting fires the menu's selected and deselected events, which update
     * its items without leaving it open.
     */
    private static void openMenu(JMenu menu) {
        menu.setSelected(true);
        menu.setSelected(false);
    }
}
