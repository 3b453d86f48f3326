package com.tallezo.visualmodeling.connection;

import java.util.HashSet;
import java.util.Set;

/**
 * Contains a function that escapes Modelica names.
 */
public class VmModelicaNameFormatter {

    /**
     * Names in this set are always quoted by formatName, even if they are otherwise valid
     * identifiers.
     */
    private static Set<String> _keywords;
    static {
        _keywords = new HashSet<String>();
        _keywords.add("algorithm");
        _keywords.add("and");
        _keywords.add("annotation");
        _keywords.add("assert");
        _keywords.add("block");
        _keywords.add("break");
        _keywords.add("class");
        _keywords.add("connect");
        _keywords.add("connector");
        _keywords.add("constant");
        _keywords.add("constrainedby");
        _keywords.add("der");
        _keywords.add("discrete");
        _keywords.add("else");
        _keywords.add("elseif");
        _keywords.add("elsewhen");
        _keywords.add("encapsulated");
        _keywords.add("end");
        _keywords.add("enumeration");
        _keywords.add("equation");
        _keywords.add("expandable");
        _keywords.add("extends");
        _keywords.add("external");
        _keywords.add("final");
        _keywords.add("flow");
        _keywords.add("for");
        _keywords.add("function");
        _keywords.add("if");
        _keywords.add("in");
        _keywords.add("initial");
        _keywords.add("inner");
        _keywords.add("input");
        _keywords.add("loop");
        _keywords.add("model");
        _keywords.add("not");
        _keywords.add("or");
        _keywords.add("outer");
        _keywords.add("output");
        _keywords.add("package");
        _keywords.add("parameter");
        _keywords.add("partial");
        _keywords.add("protected");
        _keywords.add("public");
        _keywords.add("record");
        _keywords.add("redeclare");
        _keywords.add("replaceable");
        _keywords.add("return");
        _keywords.add("then");
        _keywords.add("type");
        _keywords.add("when");
        _keywords.add("while");
        _keywords.add("within");
    }

    /**
     * <p>
     * This method handles converting a Maple name into a Modelica name.
     * </p>
     * <p>
     * Modelica requires all of it's names be composed of the letters a-z, A-Z, underscore and the digits 0-9,
     * but numeric digits cannot be the first character of an identifier.
     * </p>
     * <p>
     * We handle this by enclosing each dot or bracket separated part of a name in single quotes ' according to the
     * following rules:
     * </p>
     * <ul>
     * <li>Any part that is a Modelica keyword will be enclosed in single quotes</li>
     * <li>Any part that has a character other than a-z, A-Z, _ and 0-9 in it will be enclosed in single quotes</li>
     * <li>Any part that is empty or starts with a digit (0-9) will be enclosed in single quotes</li>
     * <li>A part that already starts and ends with a single quote is left as-is</li>
     * <li>A numeric part directly following a '[' is left as-is</li>
     * <li>If none of the above are true, the part will be returned as-is
     * </ul>
     * 
     * @param name
     *          A Maple name which is to be converted to Modelica.
     * @return The Modelica name.
     */
    public static String formatName(String name) {
        // Splits the name at '.', '[' and ']', formats each part, and keeps each separator in the
        // output.
        StringBuffer buf = new StringBuffer();
        int idx = 0;
        boolean needsArraySub = false;
        if (name == null) {
            name = "";
        }
        int len = name.length();
        while (idx < len) {
            char ch;
            int dot = name.indexOf('.', idx);
            int end;
            if (dot < 0) {
                end = len;
            } else {
                end = dot;
            }
            for (int i = idx; i < end; i++) {
                ch = name.charAt(i);
                if (ch == '[' || ch == ']') {
                    end = i;
                    break;
                }
            }
            if (end < len) {
                ch = name.charAt(end);
            } else {
                // A zero char marks the end of the name, so no separator is appended after the
                // last part.
                ch = 0;
            }
            String subName = resolveHighUnicode(name.substring(idx, end));
            // A numeric part right after '[' is an array index and is never quoted, e.g. "x[1]"
            // stays "x[1]".
            if (needsArraySub && isNumeric(subName)) { // array index
                buf.append(subName);
            } else {
                if (needsQuotes(subName) && !hasQuotes(subName)
                    && !(subName.length() == 0 && ch == '.' && idx > 0 && name.charAt(idx - 1) == ']')) {
                    buf.append("'");
                    buf.append(subName);
                    buf.append("'");
                } else {
                    buf.append(subName);
                }
            }
            if (ch != 0) {
                buf.append(ch);
            }
            // The empty part between "]" and "." is left unquoted, so "a[1].b" stays "a[1].b".
            idx = end + 1;
            needsArraySub = (ch == '[');
        }
        // An empty or null name becomes "''", never an empty string.
        if (buf.length() == 0) {
            buf.append("''");
        }
        String lp = buf.toString();
        // Compares against the already quoted entity form that resolveHighUnicode produces for
        // these two characters.
        if (lp.equals("'&#960;'")) {
            lp = "Modelica.Constants.pi";
            // this is a pi constant name from maple
        } else if (lp.equals("'&#8734;'")) {
            lp = "Modelica.Constants.inf";
        }

        return lp;
    }

    /**
     * Requires at least two characters, so a single "'" does not count as quoted.
     */
    private static boolean hasQuotes(String name) {
        boolean quoted = false;
        if (name != null && name.length() > 1) {
            quoted = (name.startsWith("\'") && name.endsWith("\'"));
        }
        return quoted;
    }

    /**
     * Strips the Maple backquotes from a name.
     *
     * @param id
     *          The id to convert.
     * @return The name without any of the backquotes included.
     */
    public static String dropMapleNameQuotes(String id) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < id.length();) {
            int quote = id.indexOf('`', i);
            // Copies the text up to the next backquote and skips it; -1 means no backquotes
            // remain, so the rest is copied.
            if (quote > i) {
                sb.append(id.substring(i, quote));
                i = quote + 1;
            } else if (quote != i) {
                sb.append(id.substring(i));
                break;
            } else {
                ++i;
            }
        }
        return sb.toString();
    }

    /**
     * Replaces each char above 0x7f with an HTML numeric entity, which then forces quoting; the
     * original string is returned when nothing changed.
     */
    private static String resolveHighUnicode(String name) {
        StringBuffer buf = null;
        int length = name.length();
        for (int i = 0; i < length; i++) {
            char ch = name.charAt(i);
            if (ch > 0x7f) { // high ascii
                if (buf == null) {
                    buf = new StringBuffer();
                    if (i > 0) { // copy all prior characters
                        buf.append(name.substring(0, i));
                    }
                }
                buf.append("&#");
                // Works per UTF-16 char, so a surrogate pair becomes two entities.
                buf.append((int)ch);
                buf.append(";");
            } else if (buf != null) {
                buf.append(ch);
            }
        }
        return ((buf != null) ? buf.toString() : name);
    }

    /**
     * True for an empty string, since no char fails the digit test.
     */
    private static boolean isNumeric(String name) {
        boolean numeric = true;
        int end = name.length();
        for (int i = 0; i < end; i++) {
            char ch = name.charAt(i);
            if (ch < '0' || ch > '9') {
                numeric = false;
                break;
            }
        }
        return numeric;
    }

    private static boolean needsQuotes(String name) {

        if (_keywords.contains(name)) {
            return true; // keywords always require quotes
        }
        boolean needsQuoting = false;
        int prime = 0;
        int end = name.length();
        for (int i = 0; i < end; i++) {
            char ch = name.charAt(i);
            if (ch == '\'') {
                // A leading quote is allowed, and a trailing one only when there is also a leading
                // one; a quote anywhere else forces quoting.
                if (i == 0) {
                    prime = 1; // we can support having ' at the beginning
                } else if (i == end - 1 && prime == 1) {
                    // we can also support having ' at the end if we already have it at the beginning
                    continue;
                } else {
                    // a quote anywhere else needs quoting
                    needsQuoting = true;
                    break;
                }
            } else if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                || (ch == '_')) {
                // we have valid characters so continue
            } else {
                needsQuoting = true;
                break;
            }
        }
        if (!needsQuoting) {
            // Checked last so that empty parts and parts starting with a digit are quoted even if
            // all chars are valid.
            if (name.length() == 0 || Character.isDigit(name.charAt(0))) {
                needsQuoting = true;
            }
        }
        return needsQuoting;
    }
}
