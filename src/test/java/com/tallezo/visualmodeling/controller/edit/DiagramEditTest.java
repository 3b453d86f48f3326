package com.tallezo.visualmodeling.controller.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.visualmodeling.view.VmProbeView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Editing a diagram as a user does, through the program's commands and mouse input: a drag with
 * Snap to Grid on, Cut with its Undo and Redo, pressing on a subsystem block, and Export as Image
 * of a diagram that holds a probe.
 */
public class DiagramEditTest {

    /**
     * Static so that the helpers and the anonymous Runnables can all reach the one document.
     */
    private static VmDocumentView _doc;

    @Test
    public void snapCutUndoRedoSelectAndExportImage() throws Throwable {
        RunningProgram.start();
        _doc = (VmDocumentView) WmiMathDocumentView.getActiveDocumentView();
        final List<Object> seen = new ArrayList<Object>();
        // The file does not exist until the export writes it, so its length stays 0 until then.
        final File png = new File(Files.createTempDirectory(new File("target").toPath(), "export").toFile(), "diagram.png");
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertTrue(new VmPaletteButtonDnDManager().addComponent(_doc, null, "Modelica.Electrical.Analog.Basic.Capacitor", new Point(150, 120), null, false));
            }
        });
        // getIcon takes document coordinates, so the diagram point is shifted first.
        VmIconView capacitor = VmPaletteButtonDnDManager.getIcon(_doc, onDiagram(new Point(150, 120)));
        final VmDiagramView diagramView = (VmDiagramView) capacitor.getParentView();
        final VmDiagramModel diagram = (VmDiagramModel) diagramView.getModel();
        // A drag by (37, 23) with Snap to Grid on ends on the 10-unit grid.
        mouse(MouseEvent.MOUSE_PRESSED, new Point(150, 120));
        // The drag goes in two steps, (20, 10) and then (17, 13), for a total of (37, 23).
        mouse(MouseEvent.MOUSE_DRAGGED, new Point(170, 130));
        mouse(MouseEvent.MOUSE_DRAGGED, new Point(187, 143));
        mouse(MouseEvent.MOUSE_RELEASED, new Point(187, 143));
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // The entries of seen are added in the order of the expected string below.
                seen.add(UndoTest.icons(diagram));
                seen.add(undoName());
                RunningProgram.command("Edit.Cut");
                seen.add(UndoTest.icons(diagram));
                seen.add(undoName());
                RunningProgram.command("Edit.Undo");
                seen.add(UndoTest.icons(diagram));
                RunningProgram.command("Edit.Redo");
                seen.add(UndoTest.icons(diagram));
                // The last Undo puts C1 back at x 170 to 210, y 130 to 150, where the presses at
                // (190, 140) below must land.
                RunningProgram.command("Edit.Undo");
            }
        });
        // Cut empties the icon list and names the undo "Cut". Undo restores C1 with the same
        // snapped bounds, and Redo removes it again.
        assertEquals("[[C1 0 java.awt.geom.Rectangle2D$Float[x=170.0,y=130.0,w=40.0,h=20.0]], Move, [], Cut, "
                + "[C1 0 java.awt.geom.Rectangle2D$Float[x=170.0,y=130.0,w=40.0,h=20.0]], []]", seen.toString());

        // Export as Image of the diagram once a probe is attached to C1.
        mouse(MouseEvent.MOUSE_PRESSED, new Point(190, 140));
        mouse(MouseEvent.MOUSE_RELEASED, new Point(190, 140));
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertTrue(_doc.getSelection() instanceof WmiDrawingSelection);
                RunningProgram.command("Edit.AttachProbe");
                boolean probe = false;
                for (int i = 0; i < diagramView.getChildCount(); i++) {
                    probe |= diagramView.getChild(i) instanceof VmProbeView;
                }
                assertTrue(probe);
            }
        });
        // File > Export as Image > Diagram..., saved through its file chooser.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                RunningProgram.command("File.ExportAsImage.2D");
            }
        });
        // The Callable returns null while no chooser is showing.
        final JFileChooser chooser = RunningProgram.waitFor(new Callable<JFileChooser>() {
            public JFileChooser call() {
                for (Window w : Window.getWindows()) {
                    // The chooser dialog is recognised by a JFileChooser as the first component of
                    // its content pane.
                    if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                        return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                    }
                }
                return null;
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // The file is chosen and approved on the event thread, as Swing components
                // require.
                chooser.setSelectedFile(png);
                chooser.approveSelection();
            }
        });
        RunningProgram.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A non-empty file only shows that writing has begun. The empty onEdt below waits
                // for it to end.
                return png.length() > 0 ? Boolean.TRUE : null;
            }
        });
        // the export, begun on the event thread, has ended once this runs there
        RunningProgram.onEdt(new Runnable() {
            public void run() {
            }
        });
        BufferedImage image = ImageIO.read(png);
        boolean drawn = false;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // A pixel counts as drawn when it is neither white, with alpha masked off, nor the
                // colour of the top-left corner.
                drawn |= (image.getRGB(x, y) & 0xffffff) != 0xffffff && image.getRGB(x, y) != image.getRGB(0, 0);
            }
        }
        assertTrue(drawn);

        // Pressing a subsystem block lays out its label, whose substitution writes models.
        mouse(MouseEvent.MOUSE_PRESSED, new Point(400, 400));
        mouse(MouseEvent.MOUSE_RELEASED, new Point(400, 400));
        mouse(MouseEvent.MOUSE_PRESSED, new Point(190, 140));
        mouse(MouseEvent.MOUSE_RELEASED, new Point(190, 140));
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                WmiModel model = _doc.getModel();
                // Making the submodel changes the document, so it runs under the document's write
                // lock.
                WmiModelLock.writeLock(model, true);
                try {
                    VmCreateSubmodel create = new VmCreateSubmodel();
                    create.createSubmodel(create.createContext(_doc), _doc, (VmDocumentModel) model, "Sub1");
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.writeUnlock(model);
                }
            }
        });
        // The same presses as above, now made after Sub1 exists.
        mouse(MouseEvent.MOUSE_PRESSED, new Point(400, 400));
        mouse(MouseEvent.MOUSE_RELEASED, new Point(400, 400));
        mouse(MouseEvent.MOUSE_PRESSED, new Point(190, 140));
        mouse(MouseEvent.MOUSE_RELEASED, new Point(190, 140));
        // The log is saved next to the image so it can be read back as a file.
        File log = new File(png.getParentFile(), "error.log");
        WmiErrorLog.saveLog(log);
        String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The log text is the failure message, so a failure shows what was logged.
        assertFalse(logged, logged.contains("WmiNoWriteAccessException"));
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    private static String undoName() {
        return _doc.getModel().getDocument().getUndoManager().getUndoName();
    }

    private static Point onDiagram(Point p) {
        // The child view nearest (1, 1) is the diagram canvas. Its absolute offset is the origin
        // of diagram coordinates.
        Point origin = WmiViewUtil.getAbsoluteOffset(_doc.getNearestChildView(new Point(1, 1)));
        return new Point(origin.x + p.x, origin.y + p.y);
    }

    private static void mouse(final int id, Point at) throws Throwable {
        final Point p = onDiagram(at);
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // Press and drag carry BUTTON1_DOWN_MASK. The release carries none because the
                // button is up by then.
                int modifiers = id == MouseEvent.MOUSE_RELEASED ? 0 : MouseEvent.BUTTON1_DOWN_MASK;
                _doc.dispatchEvent(new MouseEvent(_doc, id, System.currentTimeMillis(), modifiers, p.x, p.y, 1, false, MouseEvent.BUTTON1));
            }
        });
    }
}
