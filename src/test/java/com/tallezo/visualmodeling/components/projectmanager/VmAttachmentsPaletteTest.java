package com.tallezo.visualmodeling.components.projectmanager;

import static com.tallezo.visualmodeling.controller.palettes.VmAttachFileTest.find;
import static org.junit.Assert.assertEquals;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * Rename in the Project tab's Attachments palette, with the new name typed and the questions
 * answered as a user would.
 */
public class VmAttachmentsPaletteTest {

    @Test
    public void renamingWithAnotherExtensionChangesNameAndExtension() throws Throwable {
        RunningProgram.start();
        final VmDocumentModel doc = (VmDocumentModel) WmiMathDocumentView.getActiveDocumentView().getModel();
        final VmAttachment attachment = new VmAttachment("data", "csv", "x,y\n".getBytes(), doc);
        final VmAttachmentsPalette palette = (VmAttachmentsPalette) VisualModelerFrameWindow.getDockPanel()
                .getProjectPaletteStackPanel().getPaletteOfType(VmAttachmentsPalette.class);
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                palette.setExpanded(true);
                doc.attachDocument(attachment);
            }
        });
        // The tree is rebuilt in an event queued by the attach, so this runs on the rebuilt tree.
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                DefaultMutableTreeNode documents = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) find(palette, JTree.class, null)
                        .getModel().getRoot()).getChildAt(0);
                final TreePath path = new TreePath(((DefaultMutableTreeNode) documents.getChildAt(0)).getPath());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        palette.renameAttachmentAtTreePath(VisualModelerFrameWindow.getActiveDocument(), path);
                    }
                });
            }
        });
        final Window name = answer(null, "notes.txt");
        answer(name, null);

        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertEquals("notes.txt", attachment.getName() + "." + attachment.getExtension());
            }
        });
    }

    // Waits for a shown dialog other than the one given, types the text in its field if one is
    // given, and presses its OK button.
    private static Window answer(final Window previous, final String text) throws Throwable {
        final Window dialog = RunningProgram.waitFor(new Callable<Window>() {
            public Window call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w != previous && w.isShowing()) {
                        return w;
                    }
                }
                return null;
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                if (text != null) {
                    find(dialog, JTextField.class, null).setText(text);
                }
                find(dialog, AbstractButton.class, "OK").doClick();
            }
        });
        return dialog;
    }
}
