package com.tallezo.visualmodeling;

import static org.junit.Assert.assertNotNull;

import com.tallezo.mathdoc.activation.WmiActivationManager;
import com.tallezo.mathdoc.application.ManagedApplication;
import com.tallezo.mathdoc.application.SystemExitManager;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.visualmodeling.application.VisualModeler;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.controller.file.VmFileSave;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Starts the program through VisualModeler.main, as the README's start command does, and lets a
 * test begin behind the licence check: the two startup dialogs (no math engine, licence refused)
 * are hidden as the host hides them once a licence is granted, never exited. The exit manager is
 * kept from ending the test JVM and records that it was asked. Each test class runs in a JVM of
 * its own (pom.xml), so the program starts once per class.
 */
public final class RunningProgram {

    /** Set when the program asked the exit manager to end it. */
    public static final AtomicBoolean askedToExit = new AtomicBoolean();

    /** What escaped uncaught, on the event thread or elsewhere, while the program ran. */
    public static final List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();

    private static final ManagedApplication KEEP_ALIVE = new ManagedApplication() {
        public boolean isOkToExit() {
            askedToExit.set(true);
            return false;
        }

        public void shutdownNow() {
        }

        public String getApplicationName() {
            return "test";
        }
    };

    private static VisualModelerFrameWindow _frame;

    private RunningProgram() {
    }

    /** Starts the program (once), with its settings under a new home, and returns its main window. */
    public static synchronized VisualModelerFrameWindow start() throws Throwable {
        if (_frame != null) {
            return _frame;
        }
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("maple.bin.path", "src/main/resources/maple/bin");
        System.setProperty("nosplash", "true");
        SystemExitManager.getInstance().registerApplication(KEEP_ALIVE);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                uncaught.add(e);
            }
        });

        VisualModeler.main(new String[0]);

        _frame = waitFor(new Callable<VisualModelerFrameWindow>() {
            public VisualModelerFrameWindow call() {
                VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
                return frame != null && frame.isShowing() ? frame : null;
            }
        });
        Window startupError = hideLicenceDialog(null);
        hideLicenceDialog(startupError);
        return _frame;
    }

    /** Waits for a shown licence dialog other than the one given, hides it and returns it. */
    public static Window hideLicenceDialog(final Window previous) throws Throwable {
        final Window licence = waitFor(new Callable<Window>() {
            public Window call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof WmiActivationManager.ActivationInvalidLicenseDialog && w != previous && w.isShowing()) {
                        return w;
                    }
                }
                return null;
            }
        });
        onEdt(new Runnable() {
            public void run() {
                licence.setVisible(false);
            }
        });
        return licence;
    }

    /** Runs the named command as its menu item does. */
    public static void command(String command) {
        WmiCommand.getCommandInstance(command).actionPerformed(new ActionEvent(new Object(), ActionEvent.ACTION_PERFORMED, command));
    }

    /** Runs File > Save As, as its menu item does, and names the file in its chooser. */
    public static void saveAs(final File file) throws Throwable {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                command("File.SaveAs");
            }
        });
        final JFileChooser chooser = waitFor(new Callable<JFileChooser>() {
            public JFileChooser call() {
                JFileChooser c = VmFileSave.getFileChooser();
                return c != null && c.isShowing() ? c : null;
            }
        });
        onEdt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    /** Runs on the event thread; a failed assertion there fails the test with its own message. */
    public static void onEdt(Runnable r) throws Throwable {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Waits up to ten seconds for the condition to give a value other than null. */
    public static <T> T waitFor(Callable<T> condition) throws Throwable {
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = condition.call()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("timed out", value);
        return value;
    }
}
