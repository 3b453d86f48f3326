// Stand-in for the framework's string helpers.
package com.tallezo.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

public class StringTools {

    /** Splits on white space. */
    public static StringTokenizer createStringTokenizer(String text) {
        return new StringTokenizer(text == null ? "" : text);
    }

    /** Replaces each backslash-u escape (four hex digits) by its character. */
    public static String decodeEscapedUnicode(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2, i + 6)) {
                out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isHex(String text, int from, int to) {
        if (to > text.length()) {
            return false;
        }
        for (int i = from; i < to; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Decodes a file name given as a URL-encoded text or a file: URL; other names are kept. */
    public static String decodeFilename(String name) {
        if (name == null) {
            return null;
        }
        String result = name.startsWith("file:") ? name.substring("file:".length()).replaceFirst("^//(?=/)", "") : name;
        if (result.indexOf('%') >= 0) {
            try {
                result = URLDecoder.decode(result.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return name;
            }
        }
        return result;
    }

    public static boolean isCJKCharacter(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HIRAGANA
                || block == Character.UnicodeBlock.KATAKANA
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.HANGUL_SYLLABLES
                || block == Character.UnicodeBlock.HANGUL_JAMO;
    }

    /** Whether the text holds any Japanese kana or CJK ideograph. */
    public static boolean isJapaneseText(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
            if (block == Character.UnicodeBlock.HIRAGANA || block == Character.UnicodeBlock.KATAKANA
                    || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                return true;
            }
        }
        return false;
    }

    /** White space and punctuation end a word; letters, digits and '_' do not. */
    public static boolean isWordDelimiter(char c) {
        return !(Character.isLetterOrDigit(c) || c == '_');
    }

    /** Removes the '~' that marks a menu mnemonic; "~~" stands for one '~'. */
    public static String removeTilde(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '~' && i + 1 < text.length() && text.charAt(i + 1) == '~') {
                out.append('~');
                i++;
            } else if (c != '~') {
                out.append(c);
            }
        }
        return out.toString();
    }
}
