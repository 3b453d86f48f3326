package com.tallezo.visualmodeling.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VmRadixSearchTreeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesPropertiesAsSearchableTree() throws Exception {
        File input = folder.newFile("names.properties");
        // The input covers a comment, a key starting with "_", a backslash continuation, a line
        // without "=", an empty key, and a key that is a prefix of another.
        Files.write(input.toPath(), Arrays.asList("# comment", "_hidden = 1", "Gain = Gain block",
                "Gain.k = Gain \\", "   factor", "no equals sign", "= no key", "Ga = Short"));
        File saved = new File(folder.getRoot(), "names.bin");

        VmRadixSearchTree.main(new String[] { input.getPath(), saved.getPath() });

        VmRadixSearchTree tree = VmRadixSearchTree.load(saved.getPath());
        assertEquals("Gain block", tree.get("Gain"));
        // The continuation drops the next line's leading spaces: "Gain \" plus "   factor" gives
        // "Gain factor".
        assertEquals("Gain factor", tree.get("Gain.k"));
        // "Ga" is a prefix of "Gain" and is still stored and found on its own.
        assertEquals("Short", tree.get("Ga"));
        assertNull(tree.get("_hidden"));
        assertNull(tree.get("no equals sign"));
    }

    @Test
    public void findsOnlyExactKeysAmongSharedPrefixes() {
        Map<String, String> map = new HashMap<String, String>();
        String[] keys = { "a", "ab", "abc", "abd", "b", "Modelica.Blocks", "Modelica.Blocks.Math", "\u00e9t\u00e9" };
        for (String key : keys) {
            map.put(key, "v:" + key);
        }
        VmRadixSearchTree tree = new VmRadixSearchTree(map);

        for (String key : keys) {
            assertEquals("v:" + key, tree.get(key));
        }
        // "abcd" extends a stored key and "Modelica" is only a prefix, so neither is found.
        assertNull(tree.get("abcd"));
        assertNull(tree.get("Modelica"));
        assertNull(tree.get("c"));
        assertNull(VmRadixSearchTree.EMPTY.get("a"));

        Set<String> iterated = new HashSet<String>();
        for (Iterator<String> it = tree.iterator(); it.hasNext();) {
            iterated.add(it.next());
        }
        Set<String> expected = new HashSet<String>(Arrays.asList(keys));
        // Iteration also yields the empty string besides every key that was put in.
        expected.add("");
        assertEquals(expected, iterated);
    }
}
