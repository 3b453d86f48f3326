package com.tallezo.visualmodeling.controller.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiTextContainingModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmParameterInspector;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.view.ProbeDirection;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mouse and key input on the diagram and the Inspector, dispatched as AWT events to the program's
 * own components so that they go through its listeners: selecting a component, connecting two
 * pins by click, move and click, and typing a parameter value into the Inspector. Wires drawn so
 * give a probe at their start their direction, and let go of a renamed component's old name.
 */
public class DiagramInputTest {

    /**
     * Prefix of the library paths of the components placed by these tests.
     */
    private static final String BASIC = "Modelica.Electrical.Analog.Basic.";

    private static WmiMathDocumentView _doc;

    /**
     * All tests share one program and one document, and JUnit may run them in any order.
     * Components placed by one test stay in place, so each test works in its own area: (150, 120),
     * (150, 300) and (300, 400), (150, 200), (450, 120) and (600, 220), (450, 300) to (600, 300),
     * and (450, 420).
     */
    @BeforeClass
    public static void startProgram() throws Throwable {
        RunningProgram.start();
        _doc = WmiMathDocumentView.getActiveDocumentView();
    }

    @Test
    public void pressOnAComponentSelectsIt() throws Throwable {
        final VmIconView resistor = place("Resistor", new Point(150, 120));
        // A click on empty canvas at (400, 500) first clears any selection left by an earlier
        // step.
        click(_doc, onDiagram(new Point(400, 500)));
        click(_doc, onDiagram(new Point(150, 120)));
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertTrue(_doc.getSelection() instanceof WmiDrawingSelection);
                assertSame(resistor, ((WmiDrawingSelection) _doc.getSelection()).getFirstSelectedView());
            }
        });
        // The Inspector follows the selection later than the click, so this polls until it shows
        // the resistor.
        RunningProgram.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return inspector().getActiveIcon() == resistor.getModel() ? Boolean.TRUE : null;
            }
        });
        click(_doc, onDiagram(new Point(400, 500)));
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertNull(_doc.getSelection());
            }
        });
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    @Test
    public void clickMoveClickConnectsTwoPins() throws Throwable {
        final VmIconView resistor = place("Resistor", new Point(150, 300));
        final VmIconView ground = place("Ground", new Point(300, 400));
        click(_doc, onDiagram(new Point(400, 500)));
        // The resistor is centred at (150, 300), so its pin nearest (170, 300) is the right one,
        // asserted below as ".n". The ground's pin nearest (300, 390) is asserted as ".p".
        Point from = onDiagram(pin(resistor, 170, 300));
        Point to = onDiagram(pin(ground, 300, 390));
        click(_doc, from);
        // A move to the midpoint between the two clicks, as a user's pointer would make.
        mouse(_doc, MouseEvent.MOUSE_MOVED, new Point((from.x + to.x) / 2, (from.y + to.y) / 2));
        click(_doc, to);
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                WmiModel diagram = resistor.getParentView().getModel();
                WmiModelLock.readLock(diagram, true);
                try {
                    // The last connection child is taken as the one just drawn.
                    VmConnectionModel connection = null;
                    for (int i = 0; i < ((VmDiagramModel) diagram).getChildCount(); i++) {
                        if (((VmDiagramModel) diagram).getChild(i) instanceof VmConnectionModel) {
                            connection = (VmConnectionModel) ((VmDiagramModel) diagram).getChild(i);
                        }
                    }
                    assertEquals(resistor.getComponentName() + ".n", connection.getStartPinName());
                    assertEquals(ground.getComponentName() + ".p", connection.getEndPinName());
                    assertEquals("connection1", connection.getConnectionName());
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.readUnlock(diagram);
                }
            }
        });
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    @Test
    public void typingInRsFieldChangesItsValueAndEnterEndsTheEdit() throws Throwable {
        final VmIconView resistor = place("Resistor", new Point(150, 200));
        click(_doc, onDiagram(new Point(150, 200)));
        // The Inspector's document is read only once it shows the resistor. Until then the
        // Callable returns null and is retried.
        final WmiMathDocumentView inspector = RunningProgram.waitFor(new Callable<WmiMathDocumentView>() {
            public WmiMathDocumentView call() {
                return inspector().getActiveIcon() == resistor.getModel() ? inspector().getInspectorDocument() : null;
            }
        });
        final VmInspectorEditFieldView field = RunningProgram.waitFor(new Callable<VmInspectorEditFieldView>() {
            public VmInspectorEditFieldView call() throws Exception {
                // The Inspector's view tree is walked under its model's read lock. Returning null
                // while R's row is not yet built lets waitFor retry.
                WmiModelLock.readLock(inspector.getModel(), true);
                try {
                    // R's row: its name in a read-only field, then the value field.
                    WmiTextView name = find(inspector, WmiTextView.class, "R");
                    // The name view's grandparent is the row, and the row's child 1 is the value
                    // field.
                    return name != null ? (VmInspectorEditFieldView) name.getParentView().getParentView().getChild(1) : null;
                } finally {
                    WmiModelLock.readUnlock(inspector.getModel());
                }
            }
        });
        // The placed resistor shows "1" before the edit.
        assertEquals("1", text(field));
        // The first click frames the field, the second puts the caret at the end of "1".
        Point p = WmiViewUtil.getAbsoluteOffset(field);
        // 5 pixels in from the field's right edge, at half its height, which lies after the last
        // character.
        p.translate(field.getWidth() - 5, field.getHeight() / 2);
        click(inspector, p);
        click(inspector, p);
        // Backspace removes the "1" and '5' is typed in its place, which gives "5".
        key(inspector, KeyEvent.VK_BACK_SPACE, '\b');
        key(inspector, KeyEvent.VK_5, '5');
        assertEquals("5", text(field));
        assertSame(field, VmInspectorEditFieldView.getActive());
        // Enter ends the edit: the field hands its value to the parameter update (whose parse
        // needs the math engine) and the next field of the Inspector takes the input.
        key(inspector, KeyEvent.VK_ENTER, '\n');
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertTrue(VmInspectorEditFieldView.getActive() != field);
            }
        });
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    @Test
    public void aProbeAtTheStartOfAWireTakesTheDirectionOfItsFirstSection() throws Throwable {
        VmIconView resistor = place("Resistor", new Point(450, 120));
        VmIconView ground = place("Ground", new Point(600, 220));
        final VmConnectionView wire = connect(resistor, 470, 120, ground, 600, 210);
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // The wire leaves R.n to the right; a probe left of its start attaches at the start.
                Point2D start = wire.getConnectionStartPosition();
                // The probe point is 20 units left of the wire's start.
                Point2D at = wire.getProbeConnectionPoint(new Point2D.Double(start.getX() - 20, start.getY()));
                // The line runs from the probe point to its attach point, and the direction
                // asserted is that of the wire's first section.
                assertEquals(ProbeDirection.RIGHT, wire.getArrowDirection(new Line2D.Double(start.getX() - 20, start.getY(), at.getX(), at.getY()), false));
            }
        });
    }

    @Test
    public void aComponentThatTookARenamedOnesNameCanBeReplaced() throws Throwable {
        final VmIconView resistor = place("Resistor", new Point(450, 300));
        VmIconView other = place("Resistor", new Point(600, 300));
        connect(resistor, 470, 300, other, 580, 300);
        final String name = resistor.getComponentName();
        // Renamed as the Inspector's name field does it.
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                VmDocumentModel document = (VmDocumentModel) _doc.getModel();
                WmiModelLock.writeLock(document, true);
                try {
                    // The new name is registered before it is set and the old one unregistered
                    // after. Only then is the old name free for the next component.
                    document.registerComponentName("Rwired");
                    ((VmIconModel) resistor.getModel()).setComponentName("Rwired");
                    document.unregisterComponentName(name);
                    document.update("Rename");
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.writeUnlock(document);
                }
            }
        });
        // (525, 300) is midway between the pins at x 470 and 580, so the click selects the wire
        // that edit.delete then removes.
        click(_doc, onDiagram(new Point(525, 300)));
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                RunningProgram.command("edit.delete");
            }
        });
        // A resistor placed next takes the freed name; a capacitor dropped on it replaces it and
        // renames its pins, which the deleted wire no longer listens to.
        assertEquals(name, place("Resistor", new Point(450, 420)).getComponentName());
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // The capacitor is dropped at the same point, (450, 420), as the resistor that
                // took the freed name.
                assertTrue(new VmPaletteButtonDnDManager().addComponent(_doc, null, BASIC + "Capacitor", new Point(450, 420), null, true));
            }
        });
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    // Connects the pins nearest to the two points by click, move and click; returns the new wire.
    private static VmConnectionView connect(VmIconView a, double ax, double ay, VmIconView b, double bx, double by) throws Throwable {
        // Clearing the selection first makes the click on the first pin start a wire.
        click(_doc, onDiagram(new Point(400, 500)));
        Point from = onDiagram(pin(a, ax, ay));
        Point to = onDiagram(pin(b, bx, by));
        click(_doc, from);
        mouse(_doc, MouseEvent.MOUSE_MOVED, new Point((from.x + to.x) / 2, (from.y + to.y) / 2));
        click(_doc, to);
        VmDiagramView diagram = (VmDiagramView) a.getParentView();
        // The new wire is taken to be the diagram view's last child, and the assertion checks that
        // it is a wire.
        WmiView wire = diagram.getChild(diagram.getChildCount() - 1);
        assertTrue(wire instanceof VmConnectionView);
        return (VmConnectionView) wire;
    }

    // The text of the math token a field shows.
    private static String text(final VmInspectorEditFieldView field) throws Throwable {
        // A one-element array carries the result out of the Runnable, since the local must be
        // final.
        final String[] text = new String[1];
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // The field's first child holds the token view as its own first child.
                WmiModel token = ((WmiCompositeView) field.getChild(0)).getChild(0).getModel();
                WmiModelLock.readLock(token, true);
                try {
                    text[0] = ((WmiTextContainingModel) token).getAllText();
                } catch (Exception e) {
                    throw new AssertionError(e);
                } finally {
                    WmiModelLock.readUnlock(token);
                }
            }
        });
        return text[0];
    }

    private static VmParameterInspector inspector() {
        return VisualModelerFrameWindow.getDockPanel().getParameterInspector();
    }

    // Places a component from the library the way a drop from the palette does and returns its view.
    static VmIconView place(final String component, final Point at) throws Throwable {
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertTrue(new VmPaletteButtonDnDManager().addComponent(_doc, null, BASIC + component, at, null, false));
            }
        });
        // Polls until an icon view exists at the placed point.
        return RunningProgram.waitFor(new Callable<VmIconView>() {
            public VmIconView call() {
                return VmPaletteButtonDnDManager.getIcon(_doc, onDiagram(at));
            }
        });
    }

    // The centre of the pin nearest to a point of the diagram, found as the connect tool finds it.
    static Point pin(VmIconView icon, double x, double y) {
        Rectangle2D bounds = ((VmDiagramView) icon.getParentView()).getNearestConnector(new Point2D.Double(x, y), 400).getBounds2D();
        // The pin centre is truncated to whole pixels.
        return new Point((int) bounds.getCenterX(), (int) bounds.getCenterY());
    }

    // A point of the diagram canvas as a point of the document component.
    static Point onDiagram(Point p) {
        Point origin = WmiViewUtil.getAbsoluteOffset(_doc.getNearestChildView(new Point(1, 1)));
        return new Point(origin.x + p.x, origin.y + p.y);
    }

    // The first view of the class in the view's tree whose model is a text of that value, or null.
    private static <T> T find(WmiView view, Class<T> type, String text) throws Exception {
        WmiModel model = view.getModel();
        // Matches only a view of the given class whose model is a text model with exactly this
        // text. Views are checked before their children.
        if (type.isInstance(view) && model instanceof WmiTextModel && ((WmiTextModel) model).getText().equals(text)) {
            return type.cast(view);
        }
        // The loop condition also stops the search at views that are not composite, which have no
        // children to look at.
        for (int i = 0; view instanceof WmiCompositeView && i < ((WmiCompositeView) view).getChildCount(); i++) {
            T found = find(((WmiCompositeView) view).getChild(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The move comes first so the component sees the pointer arrive before the press.
     */
    static void click(Component c, Point p) throws Throwable {
        mouse(c, MouseEvent.MOUSE_MOVED, p);
        mouse(c, MouseEvent.MOUSE_PRESSED, p);
        mouse(c, MouseEvent.MOUSE_RELEASED, p);
        mouse(c, MouseEvent.MOUSE_CLICKED, p);
    }

    static void mouse(final Component c, final int id, final Point p) throws Throwable {
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                // Moves carry no button. Only the press carries BUTTON1_DOWN_MASK, because the
                // button is up again at the release and the click.
                int button = id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
                int modifiers = id == MouseEvent.MOUSE_PRESSED ? MouseEvent.BUTTON1_DOWN_MASK : 0;
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, p.x, p.y, 1, false, button));
            }
        });
    }

    private static void key(final Component c, final int code, final char ch) throws Throwable {
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                long when = System.currentTimeMillis();
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, when, 0, code, ch));
                // AWT requires VK_UNDEFINED as the key code of a KEY_TYPED event. The character is
                // carried by keyChar alone.
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, ch));
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, when, 0, code, ch));
            }
        });
    }
}
