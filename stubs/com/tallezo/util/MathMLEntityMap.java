// Stand-in for the framework's map of characters to MathML entity names: the Greek letters
// (named from the JDK's Unicode character names) and a few common symbols.
package com.tallezo.util;

import java.util.HashMap;
import java.util.Map;

public class MathMLEntityMap {

    private static final Map<Character, String> NAMES = new HashMap<Character, String>();
    private static final Map<String, Character> CHARACTERS = new HashMap<String, Character>();

    static {
        for (char c = '\u0391'; c <= '\u03C9'; c++) {
            String unicodeName = Character.getName(c);
            if (unicodeName != null && unicodeName.startsWith("GREEK ") && unicodeName.contains(" LETTER ")) {
                String letter = unicodeName.substring(unicodeName.lastIndexOf(' ') + 1).toLowerCase();
                if (unicodeName.contains("CAPITAL")) {
                    letter = Character.toUpperCase(letter.charAt(0)) + letter.substring(1);
                } else if (unicodeName.contains("FINAL")) {
                    letter = "var" + letter;
                }
                add(c, letter);
            }
        }
        add('&', "amp");
        add('<', "lt");
        add('>', "gt");
        add('"', "quot");
        add('\'', "apos");
        add('\u00A0', "nbsp");
        add('\u00B0', "deg");
        add('\u00B1', "plusmn");
        add('\u00B7', "middot");
        add('\u00D7', "times");
        add('\u00F7', "divide");
        add('\u221E', "infin");
    }

    private static void add(char c, String name) {
        NAMES.put(c, name);
        CHARACTERS.put(name, c);
    }

    /** The entity name of the character, or null. */
    public static String getMathMLName(char c) {
        return NAMES.get(c);
    }

    static char getCharacter(String name) {
        Character c = CHARACTERS.get(name);
        return c == null ? (char) 0 : c;
    }
}
