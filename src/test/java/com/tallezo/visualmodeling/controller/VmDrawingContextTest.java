package com.tallezo.visualmodeling.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.model.VmRectangleModel;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/**
 * The rectangle tool of the diagram's drawing context, picked by its command and used with mouse
 * events dispatched to the document view.
 */
public class VmDrawingContextTest {

    /**
     * Selects the rectangle tool by running its command, then draws with a press, a drag and a
     * release, all on the event thread.
     */
    @Test
    public void draggingWithTheRectangleToolAddsARectangle() throws Throwable {
        RunningProgram.start();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();
                WmiCommand.getCommandInstance("Drawing.RectangleTool").actionPerformed(new ActionEvent(docView, ActionEvent.ACTION_PERFORMED, "Drawing.RectangleTool"));
                Rectangle visible = docView.getVisibleRect();
                // 40 pixels inside the visible area, so the press lands on the part of the
                // document that is shown.
                int x = visible.x + 40, y = visible.y + 40;
                drag(docView, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK);
                drag(docView, MouseEvent.MOUSE_DRAGGED, x + 30, y + 20, InputEvent.BUTTON1_DOWN_MASK);
                // The release ends 60 by 40 from the press, which is the size asserted below. It
                // carries no button mask because the button is up by then.
                drag(docView, MouseEvent.MOUSE_RELEASED, x + 60, y + 40, 0);

                // The model tree is walked under a read lock, which finally releases even when an
                // assertion fails.
                WmiModelLock.readLock(docView.getModel(), true);
                try {
                    VmRectangleModel rectangle = find(docView.getModel());
                    assertNotNull("no rectangle in the document", rectangle);
                    Rectangle2D bounds = rectangle.getBounds2D();
                    // A tolerance of 1 allows for rounding between mouse pixels and model units.
                    assertEquals(60, bounds.getWidth(), 1);
                    assertEquals(40, bounds.getHeight(), 1);
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.readUnlock(docView.getModel());
                }
            }
        });
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    private static void drag(WmiMathDocumentView docView, int id, int x, int y, int modifiers) {
        docView.dispatchEvent(new MouseEvent(docView, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Depth-first. Returns the first rectangle met, or null when the tree holds none.
     */
    private static VmRectangleModel find(WmiModel model) throws Exception {
        if (model instanceof VmRectangleModel) {
            return (VmRectangleModel) model;
        }
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            for (int i = 0; i < composite.getChildCount(); i++) {
                VmRectangleModel found = find(composite.getChild(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
