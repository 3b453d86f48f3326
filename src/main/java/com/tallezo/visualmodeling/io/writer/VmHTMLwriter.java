package com.tallezo.visualmodeling.io.writer;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextContainingModel;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the text and math content of a model as XHTML with embedded
 * MathML, in the form read back by VmHTMLReader: paragraphs become
 * "p" blocks, text runs become "font" blocks carrying the attributes
 * that differ from the base attributes, and math becomes "math" blocks.
 */
public class VmHTMLwriter {

    /**
     * Tags missing from this map are written as mrow by saveMath. isMathTag tests only whether the
     * key is present.
     */
    private static final Map<WmiModelTag, String> MATH_TAGS = new HashMap<WmiModelTag, String>();

    static {
        MATH_TAGS.put(WmiModelTag.MATH, "math");
        MATH_TAGS.put(WmiModelTag.MATH_IDENTIFIER, "mi");
        MATH_TAGS.put(WmiModelTag.MATH_NUMERIC, "mn");
        MATH_TAGS.put(WmiModelTag.MATH_OPERATOR, "mo");
        MATH_TAGS.put(WmiModelTag.MATH_TEXT, "mtext");
        MATH_TAGS.put(WmiModelTag.MATH_STRING, "ms");
        MATH_TAGS.put(WmiModelTag.MATH_SPACE, "mspace");
        MATH_TAGS.put(WmiModelTag.MATH_FRAC, "mfrac");
        MATH_TAGS.put(WmiModelTag.MATH_SUBSCRIPT, "msub");
        MATH_TAGS.put(WmiModelTag.MATH_SUPERSCRIPT, "msup");
        MATH_TAGS.put(WmiModelTag.MATH_SUB_SUP, "msubsup");
        MATH_TAGS.put(WmiModelTag.MATH_OVER, "mover");
        MATH_TAGS.put(WmiModelTag.MATH_UNDER, "munder");
        MATH_TAGS.put(WmiModelTag.MATH_UNDER_OVER, "munderover");
        MATH_TAGS.put(WmiModelTag.MATH_NROOT, "mroot");
        MATH_TAGS.put(WmiModelTag.MATH_SQUARE_ROOT, "msqrt");
        MATH_TAGS.put(WmiModelTag.MATH_ROW, "mrow");
        MATH_TAGS.put(WmiModelTag.MATH_STYLE, "mstyle");
        MATH_TAGS.put(WmiModelTag.MATH_FENCED, "mfenced");
        MATH_TAGS.put(WmiModelTag.MATH_TABLE, "mtable");
        MATH_TAGS.put(WmiModelTag.MATH_TABLE_ROW, "mtr");
        MATH_TAGS.put(WmiModelTag.MATH_TABLE_CELL, "mtd");
    }

    /**
     * Whether the tag belongs to a math model.
     */
    public static boolean isMathTag(WmiModelTag tag) {
        return tag != null && MATH_TAGS.containsKey(tag);
    }

    /**
     * Appends "&lt;html&gt;...&lt;/html&gt;" for the children of the model. Attributes equal to the
     * base font attributes are left out of the font blocks.
     */
    public static void saveContent(WmiCompositeModel model, StringBuffer buffer, WmiAttributeSet fontAttrs,
            WmiAttributeSet layoutAttrs) throws WmiNoReadAccessException {
        buffer.append("<html>");
        // A model that is math as a whole becomes a single math block with no paragraph.
        if (isMathTag(model.getTag())) {
            saveMath(model, buffer, fontAttrs);
        } else {
            int childCount = model.getChildCount();
            for (int i = 0; i < childCount; i++) {
                WmiModel child = model.getChild(i);
                // A model tagged PARAGRAPH must be a WmiCompositeModel, or the cast fails.
                if (child instanceof WmiParagraphModel || (child != null && child.getTag() == WmiModelTag.PARAGRAPH)) {
                    saveParagraph((WmiCompositeModel) child, buffer, fontAttrs);
                } else {
                    // Children outside paragraphs are written as runs directly inside html. Null
                    // children write nothing.
                    saveRun(child, buffer, fontAttrs);
                }
            }
        }
        buffer.append("</html>");
    }

    private static void saveParagraph(WmiCompositeModel paragraph, StringBuffer buffer, WmiAttributeSet fontAttrs)
            throws WmiNoReadAccessException {
        buffer.append("<p>");
        int childCount = paragraph.getChildCount();
        for (int i = 0; i < childCount; i++) {
            saveRun(paragraph.getChild(i), buffer, fontAttrs);
        }
        buffer.append("</p>");
    }

    private static void saveRun(WmiModel child, StringBuffer buffer, WmiAttributeSet fontAttrs) throws WmiNoReadAccessException {
        // Only text and math children are written. Any other model, or null, adds nothing.
        if (child instanceof WmiTextModel) {
            buffer.append("<font");
            appendAttributes(child.getAttributesForRead(), fontAttrs, buffer);
            buffer.append(">");
            buffer.append(toXMLSafe(((WmiTextModel) child).getText().toString()));
            buffer.append("</font>");
        } else if (child != null && isMathTag(child.getTag())) {
            // A MATH model writes its own math element. Any other math part is wrapped so that
            // each run forms a complete math block.
            if (child.getTag() == WmiModelTag.MATH) {
                saveMath(child, buffer, fontAttrs);
            } else {
                buffer.append("<math>");
                saveMath(child, buffer, fontAttrs);
                buffer.append("</math>");
            }
        }
    }

    /**
     * Appends the MathML for a math model and its descendants.
     */
    public static void saveMath(WmiModel model, StringBuffer buffer, WmiAttributeSet attributes) throws WmiNoReadAccessException {
        // Unmapped math tags fall back to mrow, so their children are still nested in a valid
        // element.
        String element = MATH_TAGS.get(model.getTag());
        if (element == null) {
            element = "mrow";
        }
        buffer.append('<').append(element);
        WmiAttributeSet attrs = model.getAttributesForRead();
        // Only fenced elements carry attributes, namely open and close. Null values are left out.
        if (model.getTag() == WmiModelTag.MATH_FENCED && attrs != null) {
            appendAttribute(buffer, "open", attrs.getAttribute("open"));
            appendAttribute(buffer, "close", attrs.getAttribute("close"));
        }
        buffer.append('>');
        // Composite is tested first, so a model that is both composite and text-containing writes
        // only its children.
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            int childCount = composite.getChildCount();
            for (int i = 0; i < childCount; i++) {
                saveMath(composite.getChild(i), buffer, attributes);
            }
        } else if (model instanceof WmiTextContainingModel) {
            buffer.append(toXMLSafe(((WmiTextContainingModel) model).getAllText()));
        }
        buffer.append("</").append(element).append('>');
    }

    private static void appendAttributes(WmiAttributeSet attrs, WmiAttributeSet base, StringBuffer buffer) {
        if (attrs == null) {
            return;
        }
        // When the base is null, every non-null attribute is written.
        Enumeration names = attrs.getAttributeNames();
        while (names != null && names.hasMoreElements()) {
            Object name = names.nextElement();
            Object value = attrs.getAttribute(name);
            Object baseValue = (base != null) ? base.getAttribute(name) : null;
            // Compared with equals, so a distinct object with an equal value counts as unchanged
            // and is left out.
            if (value != null && !value.equals(baseValue)) {
                appendAttribute(buffer, name.toString(), value);
            }
        }
    }

    private static void appendAttribute(StringBuffer buffer, String name, Object value) {
        if (value != null) {
            buffer.append(' ').append(name).append("=\"").append(toXMLSafe(value.toString())).append('"');
        }
    }

    /**
     * The text must not be null. The & is escaped too, so existing entities are doubled, for
     * example "&lt;" becomes "&amp;lt;". Apostrophes are kept as they are, since attributes use
     * double quotes.
     */
    static String toXMLSafe(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                default: result.append(ch);
            }
        }
        return result.toString();
    }
}
