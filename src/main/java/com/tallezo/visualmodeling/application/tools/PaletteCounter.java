/*
 * Prints every distinct model name reachable from the Modelica library's Main palette menu,
 * sorted, followed by their count. collectPaletteEntries walks the menu tokens recursively,
 * descending into sub-palettes and adding plain names to one shared sorted set.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.visualmodeling.components.LibraryLoader;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Class for counting icons mppearing on any Modelica pallete.  This excludes
 * icons that are not Modelica.
 */
public class PaletteCounter {
    public static void main(String[] args) {
        LibraryLoader.loadLibrary(false);
        Set<String> entries = new TreeSet<String>();
        collectPaletteEntries("Modelica", "Main", entries);
        for (String entry : entries) {
            System.out.println(entry);
        }
        // The total counts distinct names, because the set drops names listed on several palettes.
        System.out.println("Grand total: " + entries.size());
    }

    private static void collectPaletteEntries(String library, String palette, Set<String> entries) {
        VmModelicaLibrary lib = VmModelicaLibrary.getLibrary(library);
        if (lib == null) {
            return;
        }
        // Sub-palette paths are relative to Main, so from Main "#Blocks" becomes "Blocks", and
        // from Blocks "#Math" becomes "Blocks.Math".
        String prefix = palette.equals("Main") ? "" : palette;
        String menu = lib.getPaletteEntry(palette + ".menu");
        if (menu == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(menu);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // we need to ignore Annotations (start with *) as that's not really a class
            if (token.startsWith("#")) {
                String newPalette = token.substring(1);
                // Tokens of the form "#*..." are skipped entirely rather than recursed into.
                if (newPalette.startsWith("*")) {
                    continue;
                }
                if (prefix.length() > 0) {
                    newPalette = prefix + "." + newPalette;
                }
                collectPaletteEntries(library, newPalette, entries);
            } else if (token.startsWith("*")) {
                continue;
            } else {
                entries.add(token);
            }
        }
    }

}
