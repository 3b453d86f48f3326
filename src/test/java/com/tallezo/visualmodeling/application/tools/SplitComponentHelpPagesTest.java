package com.tallezo.visualmodeling.application.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplitComponentHelpPagesTest {

    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String path, String... lines) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void assertInOrder(String text, String... parts) {
        int from = 0;
        for (String part : parts) {
            int at = text.indexOf(part, from);
            assertTrue(part + " in order in " + text, at >= 0);
            from = at + part.length();
        }
    }

    @Test
    public void splitsComponentTableIntoLinkedPages() throws Exception {
        write("componentLibrary/Electrical.i", "\\TOPIC{Electrical}", "\\TOC{Electrical}");
        write("componentLibrary/Electrical/Overview.i", "\\TOPIC{Electrical/Overview}", "\\TOC{Electrical/Overview}");
        File page = write("componentLibrary/Electrical/Overview.mw", XML, "<Worksheet>",
                "<Text-field><Text>Components</Text></Text-field>",
                "<Table><Table-Column/><Table-Column/><Table-Row>",
                "<Table-Cell><Text-field><Image src=\"diode.png\"/></Text-field></Table-Cell>",
                "<Table-Cell><Section><Text-field><Text>Ideal Diode - ideal switch</Text></Text-field>",
                "<Text-field><Text>Diode body</Text></Text-field></Section></Table-Cell>",
                "</Table-Row><Table-Row>",
                "<Table-Cell><Text-field><Image src=\"resistor.png\"/></Text-field></Table-Cell>",
                "<Table-Cell><Section><Text-field><Text>Resistor</Text></Text-field>",
                "<Text-field><Text>Resistor body</Text></Text-field></Section></Table-Cell>",
                "</Table-Row></Table>",
                "<Text-field><Text>See also</Text></Text-field>", "</Worksheet>");

        SplitComponentHelpPages.main(new String[] { new File(folder.getRoot(), "componentLibrary").getPath() });

        File split = new File(folder.getRoot(), "componentLibrary/Electrical/Overview/IdealDiode.mw");
        assertInOrder(read(split), ">Ideal Diode<", ">Ideal switch<", "diode.png", ">Diode body<", ">See also<");
        String original = read(page);
        assertInOrder(original, "<Hyperlink linktarget=\"Help:componentLibrary/Electrical/Overview/IdealDiode\">",
                ">Ideal Diode - ideal switch<", "resistor.png", ">Resistor body<", ">See also<");
        assertFalse(original.contains("Diode body"));
        assertFalse(new File(split.getParentFile(), "Resistor.mw").exists());
        assertEquals(Arrays.asList("\\TOPIC{Electrical/Overview/IdealDiode}", "\\TOC{Electrical/Overview/Ideal Diode}"),
                Files.readAllLines(new File(split.getParentFile(), "IdealDiode.i").toPath()));
    }

    @Test
    public void leavesWorksheetThatFailsToParseUntouched() throws Exception {
        File page = write("Electrical/Overview.mw", XML, "<Worksheet>",
                "<Table><Table-Column/><Table-Column/><Table-Row>",
                "<Table-Cell><Text-field><Image src=\"diode.png\"/></Text-field></Table-Cell>",
                "<Table-Cell><Section><Text-field><Text>Ideal Diode - ideal switch</Text></Text-field>",
                "<Text-field><Text>Diode body</Text></Text-field></Section></Table-Cell>",
                "</Table-Row></Table>",
                "<Text-field><Text>See also</Text></Text-field>");
        String before = read(page);

        SplitComponentHelpPages.main(new String[] { folder.getRoot().getPath() });

        assertEquals(before, read(page));
        assertFalse(new File(folder.getRoot(), "Electrical/Overview/IdealDiode.mw").exists());
    }

    @Test
    public void namesTableOfContentsEntriesAfterThePage() throws Exception {
        write("Electrical.i", "\\TOPIC{Modelica/Electrical}", "\\TOC{Modelica/Electrical}");
        Files.write(new File(folder.getRoot(), "Electrical_ja.i").toPath(),
                Arrays.asList("\\TOPIC{Modelica/Electrical}", "\\TOC{Modelica/\u96fb\u6c17}"), SHIFT_JIS);
        write("Electrical/DCMotor.mw", XML, "<Worksheet></Worksheet>");
        write("Electrical/IdealDiode_ja.mw", XML, "<Worksheet></Worksheet>");

        SplitComponentHelpPages.main(new String[] { folder.getRoot().getPath() });

        assertEquals(Arrays.asList("\\TOPIC{Modelica/Electrical/DCMotor}", "\\TOC{Modelica/Electrical/DCMotor}"),
                Files.readAllLines(new File(folder.getRoot(), "Electrical/DCMotor.i").toPath()));
        assertEquals(Arrays.asList("\\TOPIC{Modelica/Electrical/IdealDiode}", "\\TOC{Modelica/\u96fb\u6c17/Ideal Diode}"),
                Files.readAllLines(new File(folder.getRoot(), "Electrical/IdealDiode_ja.i").toPath(), SHIFT_JIS));
    }

    @Test
    public void readsDoubleByteCharacterSplitAcrossReadBlocks() throws Exception {
        String head = "\\TOPIC{Modelica/Electrical}\n\\KEYWORDS{";
        String tail = "}\n\\TOC{Modelica/";
        char[] padding = new char[1023 - head.length() - tail.length()];
        Arrays.fill(padding, 'a');
        // the first byte of the first Japanese character is the file's 1024th byte
        Files.write(new File(folder.getRoot(), "Electrical_ja.i").toPath(),
                (head + new String(padding) + tail + "\u96fb\u6c17}\n").getBytes(SHIFT_JIS));
        write("Electrical/IdealDiode_ja.mw", XML, "<Worksheet></Worksheet>");

        SplitComponentHelpPages.main(new String[] { folder.getRoot().getPath() });

        assertEquals(Arrays.asList("\\TOPIC{Modelica/Electrical/IdealDiode}", "\\TOC{Modelica/\u96fb\u6c17/Ideal Diode}"),
                Files.readAllLines(new File(folder.getRoot(), "Electrical/IdealDiode_ja.i").toPath(), SHIFT_JIS));
    }

    @Test
    public void tocBuilderStoresLeafRenamedToSiblingLabel() throws Exception {
        Files.write(new File(folder.getRoot(), "A_ja.i").toPath(), Arrays.asList("\\TOPIC{A}", "\\TOC{P/A}"), SHIFT_JIS);
        Files.write(new File(folder.getRoot(), "B_ja.i").toPath(), Arrays.asList("\\TOPIC{B}", "\\TOC{P/B}"), SHIFT_JIS);
        Constructor<TOCbuilder> constructor = TOCbuilder.class.getDeclaredConstructor(File.class);
        constructor.setAccessible(true);
        TOCbuilder builder = constructor.newInstance(folder.getRoot());
        Field treeField = TOCbuilder.class.getDeclaredField("_japaneseTOC");
        Field editField = TOCbuilder.class.getDeclaredField("_editField");
        treeField.setAccessible(true);
        editField.setAccessible(true);
        JTree tree = (JTree) treeField.get(builder);
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        TreeNode p = root.getChildAt(0);
        String label = p.getChildAt(0).toString();

        // the second leaf takes the first one's label; selecting another node applies the edit
        tree.setSelectionPath(new TreePath(new Object[] { root, p, p.getChildAt(1) }));
        ((JTextField) editField.get(builder)).setText(label);
        tree.clearSelection();
        builder.windowClosing(null);
        builder.removeWindowListener(builder);
        builder.dispose();

        for (String name : new String[] { "A_ja.i", "B_ja.i" }) {
            assertTrue(name, Files.readAllLines(new File(folder.getRoot(), name).toPath(), SHIFT_JIS)
                    .contains("\\TOC{P/" + label + "}"));
        }
    }
}
