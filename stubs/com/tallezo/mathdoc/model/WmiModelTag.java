// Stand-in for the framework's model tags: one shared instance per name, compared by identity.
package com.tallezo.mathdoc.model;

import java.util.HashMap;
import java.util.Map;

public class WmiModelTag {
    private static final Map<String, WmiModelTag> _tags = new HashMap<String, WmiModelTag>();

    public static final WmiModelTag MATH = new WmiModelTag("math");
    public static final WmiModelTag MATH_ACTION = new WmiModelTag("maction");
    public static final WmiModelTag MATH_AMBIGUOUS = new WmiModelTag("mambiguous");
    public static final WmiModelTag MATH_ERROR = new WmiModelTag("merror");
    public static final WmiModelTag MATH_FENCED = new WmiModelTag("mfenced");
    public static final WmiModelTag MATH_FRAC = new WmiModelTag("mfrac");
    public static final WmiModelTag MATH_IDENTIFIER = new WmiModelTag("mi");
    public static final WmiModelTag MATH_MULTISCRIPTS = new WmiModelTag("mmultiscripts");
    public static final WmiModelTag MATH_NONE = new WmiModelTag("none");
    public static final WmiModelTag MATH_NROOT = new WmiModelTag("mroot");
    public static final WmiModelTag MATH_NUMERIC = new WmiModelTag("mn");
    public static final WmiModelTag MATH_OPERATOR = new WmiModelTag("mo");
    public static final WmiModelTag MATH_OVER = new WmiModelTag("mover");
    public static final WmiModelTag MATH_PHANTOM = new WmiModelTag("mphantom");
    public static final WmiModelTag MATH_PRESCRIPTS = new WmiModelTag("mprescripts");
    public static final WmiModelTag MATH_PROXY_LABEL = new WmiModelTag("mlabel");
    public static final WmiModelTag MATH_ROW = new WmiModelTag("mrow");
    public static final WmiModelTag MATH_SPACE = new WmiModelTag("mspace");
    public static final WmiModelTag MATH_SQUARE_ROOT = new WmiModelTag("msqrt");
    public static final WmiModelTag MATH_STRING = new WmiModelTag("ms");
    public static final WmiModelTag MATH_STYLE = new WmiModelTag("mstyle");
    public static final WmiModelTag MATH_SUBSCRIPT = new WmiModelTag("msub");
    public static final WmiModelTag MATH_SUB_SUP = new WmiModelTag("msubsup");
    public static final WmiModelTag MATH_SUPERSCRIPT = new WmiModelTag("msup");
    public static final WmiModelTag MATH_TABLE = new WmiModelTag("mtable");
    public static final WmiModelTag MATH_TABLE_CELL = new WmiModelTag("mtd");
    public static final WmiModelTag MATH_TABLE_ROW = new WmiModelTag("mtr");
    public static final WmiModelTag MATH_TEXT = new WmiModelTag("mtext");
    public static final WmiModelTag MATH_UNDER = new WmiModelTag("munder");
    public static final WmiModelTag MATH_UNDER_OVER = new WmiModelTag("munderover");
    public static final WmiModelTag MATH_ALIGN_GROUP = new WmiModelTag("maligngroup");
    public static final WmiModelTag MATH_ALIGN_MARK = new WmiModelTag("malignmark");
    public static final WmiModelTag MATH_LABELED_ROW = new WmiModelTag("mlabeledtr");
    public static final WmiModelTag PARAGRAPH = new WmiModelTag("Paragraph");
    public static final WmiModelTag TABLE = new WmiModelTag("Table");
    public static final WmiModelTag TABLE_COLUMN = new WmiModelTag("Table-Column");
    public static final WmiModelTag TABLE_ROW = new WmiModelTag("Table-Row");
    public static final WmiModelTag TABLE_CELL = new WmiModelTag("Table-Cell");
    public static final WmiModelTag TEXT = new WmiModelTag("Text");
    public static final WmiModelTag TEXT_CONTAINER = new WmiModelTag("Text-Container");
    public static final WmiModelTag G2D_LINE = new WmiModelTag("G2D-Line");
    public static final WmiModelTag G2D_SHAPE = new WmiModelTag("G2D-Shape");
    public static final WmiModelTag DOCUMENT = new WmiModelTag("Document");
    public static final WmiModelTag TRANSFER = new WmiModelTag("Transfer");

    private final String _name;

    protected WmiModelTag(String name) {
        _name = name;
        synchronized (_tags) {
            _tags.put(name, this);
        }
    }

    public static WmiModelTag getTag(String name) {
        synchronized (_tags) {
            return _tags.get(name);
        }
    }

    public String toString() {
        return _name;
    }
}
