package com.tallezo.visualmodeling.controller.palettes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Attach File of the Project tab's Attachments palette, with the file named in its chooser and
 * the questions answered as a user would.
 */
public class VmAttachFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void replacingAnAttachmentWithAFileThatCannotBeReadKeepsTheOldOne() throws Throwable {
        RunningProgram.start();
        final VmDocumentModel doc = (VmDocumentModel) WmiMathDocumentView.getActiveDocumentView().getModel();
        final byte[] original = "x,y\n1,2\n".getBytes("UTF-8");
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                doc.attachDocument("data", "csv", original);
            }
        });
        // A file of the same name too large to attach (sparse, so it takes no room on disk).
        final File big = new File(folder.newFolder("big"), "data.csv");
        RandomAccessFile raf = new RandomAccessFile(big, "rw");
        raf.setLength(3L << 30);
        raf.close();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                VmAttachFile.attachFile();
            }
        });
        final JFileChooser chooser = RunningProgram.waitFor(new Callable<JFileChooser>() {
            public JFileChooser call() {
                for (Window w : Window.getWindows()) {
                    JFileChooser c = w.isShowing() ? find(w, JFileChooser.class, null) : null;
                    if (c != null) {
                        return c;
                    }
                }
                return null;
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(big);
                chooser.approveSelection();
            }
        });
        Window replace = answer(null, "Yes");
        answer(replace, "OK");

        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmAttachment kept = doc.getAttachment("data.csv");
                assertNotNull("the attachment was lost", kept);
                assertEquals(new String(original), new String(kept.getData()));
            }
        });
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    // Waits for a shown message dialog other than the one given and presses its button of the text.
    private static Window answer(final Window previous, final String button) throws Throwable {
        final Window dialog = RunningProgram.waitFor(new Callable<Window>() {
            public Window call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof VmMessageDialog && w != previous && w.isShowing()) {
                        return w;
                    }
                }
                return null;
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                find(dialog, AbstractButton.class, button).doClick();
            }
        });
        return dialog;
    }

    /** Finds the component of the type, and of the button text if one is given, inside c. */
    public static <T extends Component> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
            return type.cast(c);
        }
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            T found = find(((Container) c).getComponent(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
