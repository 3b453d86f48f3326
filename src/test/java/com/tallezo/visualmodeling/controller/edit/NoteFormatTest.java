package com.tallezo.visualmodeling.controller.edit;

import static org.junit.Assert.assertEquals;

import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiDataActionEvent;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.RunningProgram;
import com.tallezo.visualmodeling.io.reader.VmHTMLReader;
import com.tallezo.visualmodeling.io.writer.VmHTMLwriter;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * Formatting the text of a diagram note: a note made with the Text tool, typed into with key
 * events on the document, formatted by the Format commands at the caret and on a Shift+Left
 * selection, and the format undone.
 */
public class NoteFormatTest {

    @Test
    public void typedTextTakesTheFormatAndShiftLeftSelectsTextToFormat() throws Throwable {
        RunningProgram.start();
        final WmiMathDocumentView doc = WmiMathDocumentView.getActiveDocumentView();
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                command("Drawing.TextTool", new ActionEvent(doc, ActionEvent.ACTION_PERFORMED, "Drawing.TextTool"));
                Rectangle visible = doc.getVisibleRect();
                mouse(doc, MouseEvent.MOUSE_PRESSED, visible.x + 40, visible.y + 40, InputEvent.BUTTON1_DOWN_MASK);
                mouse(doc, MouseEvent.MOUSE_RELEASED, visible.x + 200, visible.y + 80, 0);
                type(doc, "ab");
                command("Format.Character.Bold", new ActionEvent(doc, ActionEvent.ACTION_PERFORMED, "Format.Character.Bold"));
                type(doc, "cd");
                command("Format.FontSize", new WmiDataActionEvent(doc, ActionEvent.ACTION_PERFORMED, "Format.FontSize", "18"));
                type(doc, "ef");
                key(doc, KeyEvent.VK_HOME, 0);
                key(doc, KeyEvent.VK_RIGHT, 0);
                key(doc, KeyEvent.VK_RIGHT, 0);
                key(doc, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
                key(doc, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
                command("Format.Character.Italic", new ActionEvent(doc, ActionEvent.ACTION_PERFORMED, "Format.Character.Italic"));
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                assertEquals("[ab 12 italic, cd 12 bold, ef 18 bold]", noteRuns(doc));
            }
        });
        RunningProgram.onEdt(new Runnable() {
            public void run() {
                command("Edit.Undo", new ActionEvent(doc, ActionEvent.ACTION_PERFORMED, "Edit.Undo"));
                assertEquals("[ab 12, cd 12 bold, ef 18 bold]", noteRuns(doc));
            }
        });
        assertEquals("[]", RunningProgram.uncaught.toString());
    }

    /** A saved note's runs are read back with the attributes of their font tags. */
    @Test
    public void fontTagAttributesAreReadBack() throws Exception {
        readNote("<html><p><font>ab</font><font size=\"18\" bold=\"true\">cd</font></p></html>",
                note -> assertEquals("[ab 12, cd 18 bold]", runs(note)));
    }

    /** A saved note's text after a closed paragraph is read into a paragraph of its own. */
    @Test
    public void textAfterAParagraphIsReadBack() throws Exception {
        readNote("<html><p><font>ab</font></p><font>cd</font></html>", note -> {
            assertEquals(2, note.getChildCount());
            assertEquals("cd", ((WmiTextModel) ((WmiCompositeModel) note.getChild(1)).getChild(0)).getText().toString());
        });
    }

    /** A line break with no close tag in a saved note is passed over and the text after it kept. */
    @Test
    public void textAfterALineBreakIsReadBack() throws Exception {
        readNote("<html><p><font>ab</font><br><font>cd</font></p></html>", note -> assertEquals("[ab 12, cd 12]", runs(note)));
    }

    /** A saved note's math laid out on indented lines keeps its children. */
    @Test
    public void indentedMathIsReadBack() throws Exception {
        readNote("<html><p><math>\n  <mi>x</mi>\n  <mo>+</mo>\n</math></p></html>",
                note -> assertEquals("<math><mi>x</mi><mo>+</mo></math>", math(note)));
    }

    /** A saved note's square root of several children has them all under the root sign. */
    @Test
    public void squareRootOfSeveralChildrenIsReadBack() throws Exception {
        readNote("<html><p><math><msqrt><mi>x</mi><mo>+</mo><mn>1</mn></msqrt></math></p></html>",
                note -> assertEquals("<math><msqrt><mrow><mi>x</mi><mo>+</mo><mn>1</mn></mrow></msqrt></math>", math(note)));
    }

    /** A saved note's empty paragraph written as a self-closing tag is read as an empty paragraph. */
    @Test
    public void selfClosingParagraphIsReadBack() throws Exception {
        readNote("<html><p/><p><font>ab</font></p></html>", note -> {
            assertEquals(2, note.getChildCount());
            assertEquals(0, ((WmiCompositeModel) note.getChild(0)).getChildCount());
            assertEquals("ab", ((WmiTextModel) ((WmiCompositeModel) note.getChild(1)).getChild(0)).getText().toString());
        });
    }

    interface NoteCheck {
        void run(WmiDrawingContainerModel note) throws Exception;
    }

    // Reads the saved note text into a note of a new document and runs the check on it while the
    // document is locked.
    private static void readNote(String html, NoteCheck check) throws Exception {
        WmiMathDocumentModel document = new WmiMathDocumentModel();
        WmiModelLock.writeLock(document, true);
        try {
            WmiDrawingContainerModel note = new WmiDrawingContainerModel(document);
            document.appendChild(note);
            VmHTMLReader.loadContent(DagUtil.createStringDag(html), note, new WmiGenericAttributeSet(), new WmiGenericAttributeSet());
            check.run(note);
        } finally {
            WmiModelLock.writeUnlock(document);
        }
    }

    // The MathML written back for the math at the start of the note's first paragraph.
    private static String math(WmiDrawingContainerModel note) throws Exception {
        StringBuffer buffer = new StringBuffer();
        VmHTMLwriter.saveMath(((WmiCompositeModel) note.getChild(0)).getChild(0), buffer, null);
        return buffer.toString();
    }

    // The runs of the document's first note, read under the document's read lock.
    private static String noteRuns(WmiMathDocumentView doc) {
        WmiModelLock.readLock(doc.getModel(), true);
        try {
            return runs(note(doc.getModel()));
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            WmiModelLock.readUnlock(doc.getModel());
        }
    }

    // The note's runs: text, size and styles.
    private static String runs(WmiModel note) throws Exception {
        WmiParagraphModel paragraph = (WmiParagraphModel) ((WmiCompositeModel) note).getChild(0);
        StringBuilder runs = new StringBuilder("[");
        for (int i = 0; i < paragraph.getChildCount(); i++) {
            WmiTextModel run = (WmiTextModel) paragraph.getChild(i);
            WmiFontAttributeSet font = (WmiFontAttributeSet) run.getAttributesForRead();
            runs.append(i > 0 ? ", " : "").append(run.getText()).append(' ').append(font.getSize())
                    .append(font.hasStyle(java.awt.Font.ITALIC) ? " italic" : "").append(font.hasStyle(java.awt.Font.BOLD) ? " bold" : "");
        }
        return runs.append(']').toString();
    }

    // The first note of the model's tree, or null.
    private static WmiModel note(WmiModel model) throws Exception {
        if (model instanceof WmiDrawingContainerModel) {
            return model;
        }
        for (int i = 0; model instanceof WmiCompositeModel && i < ((WmiCompositeModel) model).getChildCount(); i++) {
            WmiModel found = note(((WmiCompositeModel) model).getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void command(String name, ActionEvent e) {
        WmiCommand.getCommandInstance(name).actionPerformed(e);
    }

    private static void mouse(WmiMathDocumentView doc, int id, int x, int y, int modifiers) {
        doc.dispatchEvent(new MouseEvent(doc, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static void type(WmiMathDocumentView doc, String text) {
        for (char c : text.toCharArray()) {
            doc.dispatchEvent(new KeyEvent(doc, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
        }
    }

    private static void key(WmiMathDocumentView doc, int code, int modifiers) {
        doc.dispatchEvent(new KeyEvent(doc, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
    }
}
